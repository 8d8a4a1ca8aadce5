/*
 * Routes review-progress links to a profile page in the in-app web view. canHandle reports a
 * match, and handlePath repeats the same path test, then opens the page and returns true, or
 * returns false for any other link.
 */
package com.solvilix.biz.account.user;

import android.content.Intent;
import android.net.Uri;

import deeplink.PathUrlHandler;

import com.solvilix.biz.web.WebViewIntentBuilder;
import com.solvilix.biz.web.handler.DefaultWebViewListener;
import com.solvilix.lib.runtime.ui.Renderable;

import java.util.regex.Pattern;

public class ReviewProgressWebHandler extends PathUrlHandler {
  @Override public boolean canHandle(Renderable renderable, String link) {
    // find() matches the link's path only, on any host; the id must be its last segment.
    return progressPattern.matcher(String.valueOf(Uri.parse(link).getPath())).find();
  }

  @Override public boolean handlePath(Renderable renderable, String link) {
    if (progressPattern.matcher(String.valueOf(Uri.parse(link).getPath())).find()) {
      Uri uri = Uri.parse(link);
      // For "/bdc/review/progress/123" the id is "123", which opens
      // .../homepage/123?from=EXCEPTION&solvilix_immersive_mode=true.
      String id = uri.getLastPathSegment();
      Intent intent = new WebViewIntentBuilder(renderable.getContext()).setUrl(
          "https://web.solvilix.com/opp/users/homepage/"
              + id
              + "?from=EXCEPTION&solvilix_immersive_mode=true").setListener(DefaultWebViewListener.class).build();
      renderable.startActivity(intent);
      return true;
    }
    return false;
  }

  /**
   * Anchored only at the end and used with find(), so a longer path such as
   * "/x/bdc/review/progress/9" matches too; a missing path becomes "null", which never matches.
   */
  private static final Pattern progressPattern =
      Pattern.compile("/bdc/review/progress/[^/]+/?$");
}
