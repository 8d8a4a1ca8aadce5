/*
 * Wraps one KibLogApi, built from SBClient's v3 client on the first getInstance call. The class
 * lock makes that build happen once, and contexts passed later are ignored. send hands back the
 * API's Observable unchanged.
 */
package kiblog;

import android.content.Context;

import com.google.gson.JsonElement;
import com.solvilix.base.http.SBClient;
import com.solvilix.tools.logger.common.api.KibLogApi;

import rx.Observable;

/**
 * Sends business log records to Kibbeat through the app's v3 API client.
 */
public final class KibLogClient {

    private static KibLogClient instance;

    private final KibLogApi api;

    private KibLogClient(KibLogApi api) {
        this.api = api;
    }

    public static synchronized KibLogClient getInstance(Context context) {
        if (instance == null) {
            instance = new KibLogClient(SBClient.getInstanceV3(context).getClient().create(KibLogApi.class));
        }
        return instance;
    }

    public Observable<JsonElement> send(KibLogApi.LogData logData) {
        return api.send(logData);
    }
}
