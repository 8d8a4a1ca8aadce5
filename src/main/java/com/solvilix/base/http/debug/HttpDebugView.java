/*
 * Builds a settings panel that switches HTTP debug mode on or off and saves two API base URLs
 * through HttpDebugUtil. The switch starts from the stored state, and each toggle stores the new
 * state at once and shows or hides the option container. The confirm button stores both text
 * fields as typed, empty text included.
 */
package com.solvilix.base.http.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.solvilix.base.http.HttpDebugUtil;

import app.res3.IdRes2;
import app.res3.LayoutIds;

@Deprecated
public class HttpDebugView {

  public static View getDebugView(final Context context) {
    // Inflated with no parent, so the caller must attach the returned view itself.
    View view = LayoutInflater.from(context).inflate(LayoutIds.biz_http_debug_view, null, false);

    boolean swtichOpen = HttpDebugUtil.isOn(context);

    final View httpContainer = view.findViewById(IdRes2.http_debug_option_container);
    final EditText etApiBaseUrl = (EditText) view.findViewById(IdRes2.api_base_url);
    final EditText etApiV3BaseUrl = (EditText) view.findViewById(IdRes2.apiv3_base_url);
    SwitchCompat swtich = (SwitchCompat) view.findViewById(IdRes2.http_debug_switch);
    // The state is restored before the listener is attached, so this neither stores the state
    // again nor changes the container's visibility.
    swtich.setChecked(swtichOpen);
    swtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          HttpDebugUtil.setDebugStatus(context, true);
          httpContainer.setVisibility(View.VISIBLE);
        } else {
          HttpDebugUtil.setDebugStatus(context, false);
          httpContainer.setVisibility(View.GONE);
        }
      }
    });

    View btn = view.findViewById(IdRes2.http_confirm);
    // Nothing is checked before saving; per BayInterceptor, an empty base URL makes requests fall
    // back to the default API URL.
    btn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        String apiUrl = etApiBaseUrl.getText().toString();
        String apiV3Url = etApiV3BaseUrl.getText().toString();
        HttpDebugUtil.setApiBaseUrl(context, apiUrl);
        HttpDebugUtil.setApiV3BaseUrl(context, apiV3Url);
        Toast.makeText(context, " 设置成功", Toast.LENGTH_SHORT).show();
      }
    });

    return view;
  }
}
