package com.velrator.goods.common;

import android.content.Context;
import android.content.Intent;

import account.AccountNavigator;
import service.ServiceLocator;

/**
 * Sends the user to the login screen, e.g. when the server answers 401 or 427 to any request.
 */
public final class LoginHelper {

    private LoginHelper() {
    }

    /** Opens the login screen in a new task, so it also works from a non-activity context. */
    public static void login(Context context) {
        Intent intent = ServiceLocator.getInstance().getService(AccountNavigator.class)
                .getSingleLoginIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
