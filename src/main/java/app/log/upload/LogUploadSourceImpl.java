/*
 * Implements LogUploadSource with the app's services. It zips logs while fetching an upload token,
 * uploads the zip with that token, and reads and clears the server-side upload option. It also
 * sends result events through KibLogClient. prepareLogZip and uploadLog share the preparedUpload
 * field: preparing stores the token and file, and uploading reads them back, so uploadLog must
 * follow a prepareLogZip for the same path. Every Observable is subscribed on the io scheduler.
 * Fetch, delete and send failures are logged here and still passed on.
 */
package app.log.upload;

import android.content.Context;
import android.os.Build;

import logging.Logger;

import com.google.gson.JsonObject;
import com.solvilix.biz.common.model.MediaToken;
import com.solvilix.biz.common.utils.AliYunClientUtil;
import com.solvilix.biz.log.LogUploadOption;
import com.solvilix.tools.logger.common.api.KibLogApi;

import kiblog.KibLogClient;
import api.LogFileProvider;
import service.ServiceLocator;
import logfile.LogFileService;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import rx.functions.Func1;

import rx.Observable;
import rx.schedulers.Schedulers;

final class LogUploadSourceImpl implements LogUploadSource {

    private static final String TAG = "LogAutoUploadManager";

    private final Context appContext;
    /**
     * Latest prepared pair. Each prepareLogZip overwrites it and nothing clears it, so upload
     * retries reuse the same token and file.
     */
    private final AtomicReference<PreparedUpload> preparedUpload = new AtomicReference<>();

    LogUploadSourceImpl(Context context) {
        // Keeps the application context because this object lives in a static controller.
        appContext = context.getApplicationContext();
    }

    @Override
    public Observable<String> prepareLogZip() {
        // zip waits for both the token and the zip file. If either one fails, the whole prepare
        // step fails.
        return Observable.zip(
                        LogFileProvider.getInstance(appContext).fetchMediaToken("feedback-log", "zip"),
                        ServiceLocator.getInstance().get(LogFileService.class).zipLogs(appContext),
                        PreparedUpload::newPreparedUpload)
                .map(this::storePreparedUpload)
                .subscribeOn(Schedulers.io());
    }

    /**
     * The path serves as the handle that uploadLog checks against the stored pair.
     */
    private String storePreparedUpload(PreparedUpload upload) {
        preparedUpload.set(upload);
        return upload.file.getAbsolutePath();
    }

    @Override
    public Observable<String> uploadLog(String logFile) {
        // defer moves the lookup and the upload to subscription time on io, so each controller
        // retry runs them again.
        return Observable.defer(() -> uploadToAliyun(logFile)).subscribeOn(Schedulers.io());
    }

    private Observable uploadToAliyun(String logFile) {
        PreparedUpload preparedUpload = this.preparedUpload.get();
        // A missing pair or a different path gives an error. The controller retries it and then
        // reports it with stage UPLOAD.
        if (preparedUpload == null || !preparedUpload.file.getAbsolutePath().equals(logFile)) {
            return Observable.error(new IllegalStateException("Missing prepared log upload"));
        }
        // Any exception from the upload becomes an error item instead of being thrown to the
        // subscriber chain.
        try {
            Logger.debug(TAG, "upload log to aliyun, key is " + preparedUpload.token.key);
            AliYunClientUtil.uploadFile(appContext, preparedUpload.token, logFile);
            // The token key is what the controller later reports as oss_url.
            return Observable.just(preparedUpload.token.key);
        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    @Override
    public Observable<Boolean> fetchUploadOption() {
        return LogUploadOptionRepository.getInstance(appContext)
                .fetchOption()
                .map(
                        new Func1<LogUploadOption, Boolean>() {
                            @Override
                            public Boolean call(LogUploadOption option) {
                                // Only the response's uploadOption value decides whether the
                                // controller continues.
                                return option.uploadOption;
                            }
                        })
                .doOnError(LogUploadSourceImpl::logFetchFailure)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Void> deleteUploadOption() {
        // The response body is discarded; only completion or error matters. Because no items
        // remain, the cast to Void never sees a value.
        return LogUploadOptionRepository.getInstance(appContext)
                .deleteOption()
                .doOnError(LogUploadSourceImpl::logDeleteFailure)
                .ignoreElements()
                .cast(Void.class)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Void> sendUploadResult(Map<String, String> values) {
        // Each map entry becomes a string property of the event data, in the map's iteration
        // order.
        KibLogApi.LogData logData = new KibLogApi.LogData();
        logData.biz = "arch";
        logData.action = "auto_upload_log";
        logData.data = new JsonObject();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            logData.data.addProperty(entry.getKey(), entry.getValue());
        }
        return KibLogClient.getInstance(appContext)
                .send(logData)
                .doOnError(LogUploadSourceImpl::logSendFailure)
                .ignoreElements()
                .cast(Void.class)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Map<String, String> buildCommonParams() {
        Map<String, String> params = new LinkedHashMap<>();
        // The common fields that every report starts with.
        params.put("app_name", appContext.getPackageName());
        params.put("app_version", getAppVersion(appContext));
        params.put("os_version", Build.VERSION.RELEASE);
        return params;
    }

    private static void logFetchFailure(Throwable error) {
        Logger.error(TAG, "fetch upload option failed: " + getErrorMessage(error));
    }

    private static void logDeleteFailure(Throwable error) {
        Logger.error(TAG, "delete upload option failed: " + getErrorMessage(error));
    }

    private static void logSendFailure(Throwable error) {
        Logger.error(TAG, "send auto upload result failed: " + getErrorMessage(error));
    }

    /**
     * Any exception, such as an unknown package, is logged and reported as "unknown".
     */
    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {
            Logger.error(TAG, "get app version failed: " + getErrorMessage(e));
            return "unknown";
        }
    }

    private static String getErrorMessage(Throwable error) {
        String message = error.getMessage();
        return message == null ? "unknown" : message;
    }

    /**
     * The token and file produced by one prepare step, kept together so the upload uses matching
     * values.
     */
    private static final class PreparedUpload {
        private final File file;
        private final MediaToken token;

        private PreparedUpload(MediaToken token, File file) {
            this.token = token;
            this.file = file;
        }

        private static PreparedUpload newPreparedUpload(MediaToken token, File file) {
            return new PreparedUpload(token, file);
        }
    }
}
