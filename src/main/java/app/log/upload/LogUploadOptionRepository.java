/*
 * Thin wrapper over LogUploadOptionApi, which reads and clears the server-side log upload option.
 * getInstance is a synchronized lazy singleton built from the SBClient client of the first
 * context. The public constructor lets another API object be supplied.
 */
package app.log.upload;

import android.content.Context;

import com.google.gson.JsonElement;
import com.solvilix.base.http.SBClient;
import com.solvilix.biz.log.LogUploadOption;
import com.solvilix.biz.log.LogUploadOptionApi;

import rx.Observable;

public class LogUploadOptionRepository {
    /**
     * Accessed only inside the synchronized getInstance.
     */
    private static LogUploadOptionRepository instance;

    private final LogUploadOptionApi api;

    public LogUploadOptionRepository(LogUploadOptionApi api) {
        this.api = api;
    }

    public static synchronized LogUploadOptionRepository getInstance(Context context) {
        if (instance == null) {
            instance =
                    new LogUploadOptionRepository(
                            SBClient.getInstanceV3(context)
                                    .getClient()
                                    .create(LogUploadOptionApi.class));
        }
        return instance;
    }

    /**
     * Returns the API's Observable as is; callers choose the scheduler.
     */
    public Observable<LogUploadOption> fetchOption() {
        return api.fetchUploadOption();
    }

    public Observable<JsonElement> deleteOption() {
        return api.deleteUploadOption();
    }
}
