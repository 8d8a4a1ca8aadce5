/*
 * Turns native-scheme PDF preview links into a launch of PdfPreviewActivity, passing the link's
 * title, url and file_name query values. A link without url only logs an error and shows a failure
 * toast.
 */
package com.solvilix.biz.web.handler.pdf;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;

import logging.Logger;

import com.solvilix.biz.web.handler.WebViewListenerAdapter;

import java.util.regex.Pattern;

public class PdfListener extends WebViewListenerAdapter {

  private static final Pattern previewPattern = Pattern.compile("^solvilix.native.app://pdf/preview");

  protected PdfListener(ActivityHost activityHost) {
    super(activityHost);
  }


  /**
   * Returns the decoded value from Uri when that call succeeds. Otherwise it scans the raw query
   * by hand, skips pieces with no "=" or an empty key, and returns the first raw, undecoded value.
   * Example: "...?title=A&file_name=b.pdf" with key file_name gives "b.pdf".
   */
  private static String getQueryParam(Uri uri, String url, String key) {
    try {
      return uri.getQueryParameter(key);
    } catch (Exception e) {
      // uri有可能出错，改为手动解析
    }
    int queryStart = url.indexOf('?');
    if (queryStart < 0) return null;
    String query = url.substring(queryStart + 1);
    String[] parts = query.split("&");
    for (String part : parts) {
      int eqIndex = part.indexOf('=');
      if (eqIndex <= 0) continue;
      String k = part.substring(0, eqIndex);
      if (k.equals(key)) {
        return part.substring(eqIndex + 1);
      }
    }
    return null;
  }

  // 格式为 ...://pdf/preview?title=xxx&url=xxx&file_name=xxx
  @Override
  public boolean canHandleUrl(String url) {
    return previewPattern.matcher(url).find();
  }

  @Override
  public boolean handleUrl(@Nullable String rawUrl) {
    // Checking again here means a direct call with any other URL returns false without being
    // parsed.
    if (!canHandleUrl(rawUrl)) return false;
    Uri url = Uri.parse(rawUrl);
    String title = getQueryParam(url, rawUrl, "title");
    String pdfUrl = url.getQueryParameter("url");
    String fileName = getQueryParam(url, rawUrl, "file_name");
    if (TextUtils.isEmpty(pdfUrl)) {
      Logger.error("PdfListener", "error: url is empty");
      Toast.makeText(page.getActivity(), "下载失败，请反馈", Toast.LENGTH_SHORT).show();
      // The link counts as handled even though nothing opens.
      return true;
    }
    Intent intent = PdfPreviewActivity.createIntent(page.getActivity(), title, pdfUrl, fileName);
    page.getActivity().startActivity(intent);
    return true;
  }
}
