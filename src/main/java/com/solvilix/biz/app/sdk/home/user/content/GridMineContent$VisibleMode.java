/*
 * Declares an empty marker annotation with no elements and default retention.
 */
package com.solvilix.biz.app.sdk.home.user.content;

public @interface GridMineContent$VisibleMode {
}
