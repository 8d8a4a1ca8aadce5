package com.solvilix.biz.common.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Where and how to upload one file to object storage: the bucket and key, the upload callback the
 * storage calls when done, and short-lived STS credentials (keys as the STS service names them).
 */
public class MediaToken {
    public String endpoint;
    public String bucketName;
    public String key;
    public String callbackUrl;
    public String callbackBody;
    public String callbackContentType;
    public Map<String, String> callbackVars;
    @SerializedName("Credentials")
    public Credentials Credentials;

    public static class Credentials {
        @SerializedName("AccessKeyId")
        public String AccessKeyId;
        @SerializedName("AccessKeySecret")
        public String AccessKeySecret;
        @SerializedName("SecurityToken")
        public String SecurityToken;
    }
}
