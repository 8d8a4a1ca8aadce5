package abtest;

import android.content.Context;

import com.solvilix.base.http.SBClient;
import com.solvilix.biz.account.user.http.abtest.model.WordsAbTestPlan;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The plan an A/B test of the server assigns to the user.
 */
public final class AbTestService {

    interface Api {
        @GET("api/v3/abtest/plan")
        Observable<WordsAbTestPlan> fetchPlan(@Query("code") String code);
    }

    private final Api api;

    private AbTestService(Api api) {
        this.api = api;
    }

    public static AbTestService from(Context context) {
        return new AbTestService(SBClient.getInstanceV3(context).getClient().create(Api.class));
    }

    public Observable<WordsAbTestPlan> fetchPlan(String code) {
        return api.fetchPlan(code);
    }
}
