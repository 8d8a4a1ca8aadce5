package api;

import android.content.Context;

import com.solvilix.base.http.SBClient;
import com.solvilix.biz.common.model.MediaToken;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/**
 * Media tokens for uploads to object storage: where one file of a type ("feedback-log",
 * "goods_media_image", ...) with an extension ("zip", "jpg", "png") goes, with short-lived
 * credentials for it.
 */
public class LogFileProvider extends ApiService {

    interface MediaTokenService {
        @GET("api/v3/media/token")
        Observable<MediaToken> token(@Query("type") String type, @Query("ext") String ext);
    }

    private static volatile LogFileProvider instance;

    private final Context context;

    private LogFileProvider(Context context) {
        super();
        this.context = context;
    }

    public static synchronized LogFileProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LogFileProvider(context.getApplicationContext());
        }
        return instance;
    }

    public Observable<MediaToken> fetchMediaToken(String type, String ext) {
        return Observable.defer(() -> SBClient.getInstanceV3(context).getClient()
                .create(MediaTokenService.class).token(type, ext));
    }
}
