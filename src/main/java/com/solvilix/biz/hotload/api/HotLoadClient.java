/*
 * Wraps the hot-load HTTP service in a process-wide singleton and exposes its three calls as
 * RxJava observables. getInstance builds the Retrofit service once from an isolated SBClient.
 * download streams a response body into a newly named file in the destination directory, upload
 * sends a client spec and returns the server's Result, and log reports an install outcome. Network
 * work runs only on subscribe, but download checks the directory and file name when it is called.
 */
package com.solvilix.biz.hotload.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.solvilix.base.http.Model;
import com.solvilix.base.http.SBClient;
import com.solvilix.biz.hotload.spec.ClientSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import rx.functions.Func1;

import rx.Observable;

import ioutils.CloseUtils;

import hotpatch.HotLoadUtils;

import apibase.BaseClient;

public class HotLoadClient extends BaseClient {

    /**
     * Created lazily under the class lock in getInstance; only the first Context passed is used to
     * build the client.
     */
    private static HotLoadClient instance;
    private final HotLoadServiceApi service;

    private HotLoadClient(HotLoadServiceApi service) {
        this.service = service;
    }

    @SuppressLint("RestrictedApi")
    public static synchronized HotLoadClient getInstance(Context context) {
        if (instance == null) {
            SBClient client = SBClient.createIsolateClient(context);
            instance = new HotLoadClient(client.getClient().create(HotLoadServiceApi.class));
        }
        return instance;
    }

    /**
     * Tries up to three names built from the current time and a random number and returns the
     * first that does not yet exist. It only picks a name and creates nothing, so null means all
     * three names were taken.
     */
    @Nullable
    private static File createTempFile(File destDir) {
        for (int i = 0; i < 3; ++i) {
            File file = new File(destDir, "hotload-v1-" + System.currentTimeMillis() + "-" + Math.random());
            if (!file.exists()) {
                return file;
            }
        }
        return null;
    }

    public Observable<File> download(Uri fileUri, final File destDir) {
        // mkdirs runs only when the directory is missing. Its failure is returned as an error
        // observable rather than thrown, so callers see it when they subscribe.
        if (!destDir.exists() && !destDir.mkdirs()) {
            return Observable.error(new IOException("create dest dir failed, dest: " + destDir.getAbsolutePath()));
        }
        final File tempFile = createTempFile(destDir);
        if (tempFile == null) {
            return Observable.error(new IOException("create temp file failed, dest: " + destDir.getAbsolutePath()));
        }
        // Runs once the response arrives. The body is copied in 1024-byte chunks until read
        // returns -1, and any failure while writing is emitted as an error instead of thrown.
        return this.service.download(fileUri).flatMap(new Func1<ResponseBody, Observable<File>>() {
            @Override
            public Observable<File> call(ResponseBody responseBody) {
                InputStream is = responseBody.byteStream();
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(tempFile);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                    os.flush();
                    return Observable.just(tempFile);
                } catch (Throwable t) {
                    return Observable.error(t);
                } finally {
                    // Both the output file and the body stream are closed whether the copy
                    // succeeds or fails.
                    CloseUtils.closeQuietly(os);
                    CloseUtils.closeQuietly(is);
                }
            }
        });
    }

    public Observable<HotLoadServiceApi.Result> upload(final ClientSpec clientSpec) {
        // Wrapping the spec in just() defers the log line and the service call until subscription,
        // so calling upload alone sends nothing.
        return Observable.just(clientSpec)
                .flatMap(new Func1<ClientSpec, Observable<HotLoadServiceApi.Result>>() {
                    @Override
                    public Observable<HotLoadServiceApi.Result> call(ClientSpec spec) {
                        HotLoadUtils.log("spec: " + Model.toJson(clientSpec));
                        return service.uploadHotLoadSpec(clientSpec);
                    }
                });
    }

    /**
     * Reports how installing the patch ended.
     */
    public Observable<JsonElement> log(HotLoadUtils.PatchInfo patchInfo, boolean success) {
        return service.trace(new HotLoadServiceApi.Trace(patchInfo, success));
    }
}
