package account;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.solvilix.biz.account.user.sdk.login.LoginConfig;
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail;
import com.solvilix.biz.model.User;

import rx.Observable;

/**
 * The account module's entry points for the rest of the app, registered in
 * {@code service.ServiceLocator} by the account initializer.
 */
public interface AccountNavigator {

    /** The current user's detail from the account server. */
    Observable<UserDetail> getUserDetail(Context context);

    LoginConfig getLoginConfig();

    /** The web page where the user edits the profile. */
    Intent getProfileSettingsIntent(Context context);

    /** Logs out on the server and clears the local session. */
    Observable<JsonElement> logout(Context context);

    /** Sends an SMS code to the user; a negative code type sends the untyped code. */
    Observable<JsonElement> requestSmsCode(Context context, String userName, int codeType);

    String getAgreementUrl(Context context);

    /** The login screen. */
    Intent getSingleLoginIntent(Context context);

    Observable<JsonElement> bindPhone(Context context, String code);

    Observable<JsonElement> getUserInfo(Context context);

    User toUser(UserDetail detail);

    /** Reloads the current user's detail into the session. */
    void refresh(Context context);
}
