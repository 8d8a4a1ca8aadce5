package api;

import android.content.Context;

import com.solvilix.api.track.TrackApi;
import com.solvilix.base.http.SBClient;

import okhttp3.HttpUrl;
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
        // the link is only asked where it leads; its target is not fetched
        SBClient client = SBClient.getInstance(context);
        this.trackApi = client.getClient().newBuilder()
                .client(client.getHttpClient().newBuilder().followRedirects(false).followSslRedirects(false).build())
                .build()
                .create(TrackApi.class);
    }

    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The link's target: the Location its redirect names (relative ones against the link). A link
     * that does not redirect fails with its HTTP status.
     */
    public Observable<String> resolveLink(String url) {
        return trackApi.track(url).map(response -> {
            String location = response.headers().get("Location");
            if (!response.raw().isRedirect() || location == null) {
                throw new HttpException(response);
            }
            HttpUrl target = response.raw().request().url().resolve(location);
            return target != null ? target.toString() : location;
        });
    }
}
