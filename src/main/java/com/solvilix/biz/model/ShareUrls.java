package com.solvilix.biz.model;

import com.solvilix.base.http.Model;

/**
 * The short (tracked) links the server makes for a shared page; no caller reads its fields yet.
 */
public class ShareUrls extends Model {
}
