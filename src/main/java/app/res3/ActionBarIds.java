/*
 * Holds fixed int constants under names in a final class that cannot be instantiated, and javac
 * copies each value into every class that reads it.
 */
package app.res3;

public final class ActionBarIds
{
    public static final int biz_actionbar_coins_detail = 2131623936;

    public static final int biz_actionbar_debug_webview = 2131623937;

    public static final int biz_actionbar_preview_picture = 2131623938;

    public static final int biz_actionbar_vocabulary_book_detail = 2131623939;

    public static final int biz_actionbar_webview_share = 2131623940;

    public static final int biz_sharing_actionbar_weibo_web_share = 2131623942;

    private ActionBarIds() {
    }
}
