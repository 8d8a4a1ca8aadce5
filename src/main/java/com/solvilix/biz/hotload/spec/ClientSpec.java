package com.solvilix.biz.hotload.spec;

import androidx.annotation.Keep;

/**
 * What the patch check tells the server about this install: the app, its flavor and version, and
 * the patch it already has.
 */
@Keep
public class ClientSpec {
    public String app;
    public String flavor;
    public String version;
    public int versionCode;
    public String patchId;
}
