/*
 * Uploads one local file to Alibaba Cloud OSS using temporary STS credentials carried in a
 * MediaToken, asks OSS to post an upload callback, and logs the outcome with the elapsed time. A
 * new OSSClient is built on each call, and putObject runs synchronously, so the caller's thread
 * blocks until OSS replies. Both failure types are logged and then rethrown unchanged.
 */
package com.solvilix.biz.common.utils;

import android.content.Context;
import android.os.SystemClock;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.solvilix.biz.common.model.MediaToken;

import logging.Logger;

import java.util.HashMap;

public class AliYunClientUtil {

    /**
     * 阿里云上传文件
     * @param context 上下文对象
     * @param token Model对象
     * @param filePath 文件存储路径
     * @return 返回阿里云响应
     * @throws ServiceException 服务端异常
     * @throws ClientException 客户端异常
     */
    public static PutObjectResult uploadFile(
            Context context, final MediaToken token, String filePath) throws ServiceException, ClientException {
        String endpoint = token.endpoint;
        String accessKeyId = token.Credentials.AccessKeyId;
        String accessKeySecret = token.Credentials.AccessKeySecret;
        String securityToken = token.Credentials.SecurityToken;
        // Credentials come only from the token; nothing here refreshes them.
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);

        OSSClient oss = new OSSClient(context, endpoint, credentialProvider);
        // The bucket and object key are chosen by the token, not derived from filePath.
        PutObjectRequest request = new PutObjectRequest(token.bucketName, token.key, filePath);
        // These parameters make OSS call the token's callback URL after storing the object; token
        // is final so this anonymous initializer can read it.
        request.setCallbackParam(new HashMap<String, String>() {
            {
                put("callbackUrl", token.callbackUrl);
                put("callbackBody", token.callbackBody);
                put("callbackBodyType", token.callbackContentType);
            }
        });
        // Custom variables that OSS substitutes into the callback body.
        request.setCallbackVars(token.callbackVars);

        // elapsedRealtime is monotonic, so elapsed_ms is not affected by wall-clock changes.
        long start = SystemClock.elapsedRealtime();
        Logger.info("OSSUpload", "put start source=file");
        try {
            PutObjectResult result = oss.putObject(request);
            Logger.info(
                    "OSSUpload",
                    "put success status="
                            + result.getStatusCode()
                            + " request_id="
                            + result.getRequestId()
                            + " elapsed_ms="
                            + (SystemClock.elapsedRealtime() - start));
            return result;
        } catch (ServiceException e) {
            Logger.error(
                    "OSSUpload",
                    "put failed status="
                            + e.getStatusCode()
                            + " oss_code="
                            + e.getErrorCode()
                            + " request_id="
                            + e.getRequestId()
                            + " elapsed_ms="
                            + (SystemClock.elapsedRealtime() - start));
            throw e;
        } catch (ClientException e) {
            // Only class names are logged; "unknown" is written when the exception carries no
            // cause.
            Throwable cause = e.getCause();
            Logger.error(
                    "OSSUpload",
                    "put failed type="
                            + e.getClass().getSimpleName()
                            + " cause="
                            + ((cause == null) ? "unknown" : cause.getClass().getSimpleName())
                            + " elapsed_ms="
                            + (SystemClock.elapsedRealtime() - start));
            throw e;
        }
    }
}
