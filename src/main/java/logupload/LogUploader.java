package logupload;

import android.content.Context;

import com.solvilix.biz.common.model.MediaToken;
import com.solvilix.biz.common.utils.AliYunClientUtil;

import java.io.File;

import api.LogFileProvider;
import logfile.LogFileService;
import rx.Observable;
import service.ServiceLocator;

/**
 * Uploads the app's local logs now, whatever the server's upload option says: zip them, get an
 * upload token and put the zip to the object store. Emits the stored object's key.
 */
public final class LogUploader {

    private LogUploader() {
    }

    public static Observable<String> upload(Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.zip(
                        LogFileProvider.getInstance(appContext).fetchMediaToken("feedback-log", "zip"),
                        ServiceLocator.getInstance().get(LogFileService.class).zipLogs(appContext),
                        (MediaToken token, File zip) -> {
                            try {
                                AliYunClientUtil.uploadFile(appContext, token, zip.getAbsolutePath());
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                            return token.key;
                        });
    }
}
