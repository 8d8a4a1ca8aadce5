package com.solvilix.biz.common.model;

/**
 * The body the upload callback answers an object-storage upload with: the uploaded file's URL.
 */
public class AliYunOSS {
    public Data data;

    public static class Data {
        public String url;
    }
}
