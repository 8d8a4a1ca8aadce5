/*
 * Holds the SplashApi used to fetch today's splash advert and returns its Observable unchanged.
 * getInstance builds one shared instance lazily from the SBClient V3 client on the first call.
 * Later calls return that instance whatever context is passed. The public constructor still allows
 * separate instances with any SplashApi.
 */
package app.splash;

import android.content.Context;

import com.solvilix.base.http.SBClient;
import com.solvilix.biz.advert.splash.api.SplashApi;
import com.solvilix.biz.advert.splash.model.AdvertSplash;

import rx.Observable;

public class AdvertSplashRepository {

    private SplashApi api;

    public AdvertSplashRepository(SplashApi api) {
        this.api = api;
    }

    private static volatile AdvertSplashRepository instance;

    public static synchronized AdvertSplashRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (AdvertSplashRepository.class) {
                if (instance == null) {
                    SplashApi api = SBClient.getInstanceV3(context).getClient()
                            .create(SplashApi.class);
                    instance = new AdvertSplashRepository(api);
                }
            }
        }
        return instance;
    }

    public Observable<AdvertSplash> fetchTodayAdvertSplash() {
        return api.fetchTodayAdvertSplash();
    }
}
