package api;

import android.content.Context;

import com.solvilix.api.track.TrackApi;
import com.solvilix.base.http.SBClient;

import retrofit2.HttpException;
import rx.Observable;

/**
 * Resolves tracked and short links: the link answers with a redirect to where it leads.
 */
public class ApiClient extends ApiService {

    private static volatile ApiClient instance;

    private final TrackApi trackApi;

    private ApiClient(Context context) {
        super();
        this.trackApi = SBClient.getInstance(context).getClient().create(TrackApi.class);
    }

    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The link's target: the Location of a redirect the client cannot follow (e.g. to an app
     * scheme), else the URL the followed redirects ended at. A link that does not redirect fails
     * with its HTTP status.
     */
    public Observable<String> resolveLink(String url) {
        return trackApi.track(url).map(response -> {
            okhttp3.Response raw = response.raw();
            String location = raw.header("Location");
            if (raw.isRedirect() && location != null) {
                return location;
            }
            if (response.isSuccessful() && raw.priorResponse() != null) {
                return raw.request().url().toString();
            }
            throw new HttpException(response);
        });
    }
}
