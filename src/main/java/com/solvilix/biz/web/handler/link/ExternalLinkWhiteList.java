package com.solvilix.biz.web.handler.link;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's list of hosts (host or host/path) a page may open without the leave dialog.
 */
public class ExternalLinkWhiteList {

    public List<String> objects = new ArrayList<>();
}
