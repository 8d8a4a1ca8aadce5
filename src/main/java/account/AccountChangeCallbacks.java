package account;

import android.content.Context;

import java.util.List;

/**
 * The default bodies of {@link AccountListener}'s methods, for implementers that forward to them
 * explicitly.
 */
public final class AccountChangeCallbacks {

    private AccountChangeCallbacks() {
    }

    public static void onAccountChanged(AccountListener listener, Context context, String userId) {
    }

    public static void onAccountsChanged(AccountListener listener, Context context, List list, String name) {
    }
}
