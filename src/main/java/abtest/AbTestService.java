package abtest;

import android.content.Context;

import com.solvilix.base.http.SBClient;
import com.solvilix.biz.account.user.http.abtest.model.WordsAbTestPlan;

import rx.Observable;

/**
 * The plan an A/B experiment of the server assigns to the user, as the account screens read it:
 * the experiment's group is the plan ("visible", "invisible").
 */
public final class AbTestService {

    private final AbTestClient.AbTestApi api;

    private AbTestService(AbTestClient.AbTestApi api) {
        this.api = api;
    }

    public static AbTestService from(Context context) {
        return new AbTestService(SBClient.getInstanceV3(context).getClient().create(AbTestClient.AbTestApi.class));
    }

    public Observable<WordsAbTestPlan> fetchPlan(String code) {
        return api.fetchPlan(code).map(plan -> {
            WordsAbTestPlan result = new WordsAbTestPlan();
            result.userTestPlan = plan == null ? null : plan.group;
            return result;
        });
    }
}
