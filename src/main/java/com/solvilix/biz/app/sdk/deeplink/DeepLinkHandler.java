package com.solvilix.biz.app.sdk.deeplink;

import android.net.Uri;

import com.solvilix.biz.common.BizActivity;

/**
 * One kind of deep link the app opens. handle returns false for a link it does not take.
 */
public interface DeepLinkHandler {

    boolean handle(BizActivity activity, Uri uri);
}
