package navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Intents for the app's top-level screens: home, entrance (the launcher) and login. Screens are
 * named by class, so this package does not depend on the modules that hold them.
 */
public final class IntentFactory {

    private static final String HOME = "com.velrator.goods.home.GoodsHomeActivity";
    private static final String LOGIN = "com.solvilix.biz.account.user.single.SingleLoginActivity";

    private IntentFactory() {
    }

    public static Intent createHomeIntent(Context context) {
        return new Intent().setClassName(context, HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * The home screen as a fresh start; the caller resets account state before starting it.
     */
    public static Intent createResetHomeIntent(Context context) {
        return createHomeIntent(context);
    }

    /**
     * The app's launcher entry, as the system resolves it.
     */
    public static Intent createEntranceIntent(Context context) {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
    }

    public static Intent createLoginIntent(Context context) {
        return new Intent().setClassName(context, LOGIN)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
