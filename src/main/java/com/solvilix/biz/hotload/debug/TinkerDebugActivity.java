/*
 * Debug screen for exercising hot patches by hand. onCreate sets a layout with a text input and
 * four buttons: load a patch from the typed URI, clean patches, kill the app's own process, or
 * show patch debug info. The actual work is done by HotLoadUtils; the activity keeps no state of
 * its own.
 */
package com.solvilix.biz.hotload.debug;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvilix.biz.common.BizActivity;

import hotpatch.HotLoadUtils;
import hotpatch.IdRes;
import hotpatch.LayoutRes;

public class TinkerDebugActivity extends BizActivity {

    /**
     * Shows the debug text in a cancelable dialog as black monospace text at 10dp with 16 pixels
     * of padding, since setPadding takes raw pixels rather than dp. It always returns true.
     */
    public boolean showInfoDialog() {
        TextView info = new TextView(this);
        info.setText(HotLoadUtils.getDebugInfo(this));
        info.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F);
        info.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        info.setTextColor(Color.BLACK);
        info.setTypeface(Typeface.MONOSPACE);
        info.setPadding(16, 16, 16, 16);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(info);
        builder.create().show();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.biz_activity_tinker_debug);
        // Assumes the activity's theme supplies an action bar.
        getSupportActionBar().setTitle("Tinker 补丁测试页面");

        final EditText input = (EditText) findViewById(IdRes.input);
        Button loadPatch = (Button) findViewById(IdRes.load_patch);
        loadPatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed text is passed on unchecked, because Uri.parse accepts any string, so
                // loadPatch gets whatever was entered.
                Uri uri = Uri.parse(input.getText().toString());
                HotLoadUtils.loadPatch(TinkerDebugActivity.this, uri);
            }
        });

        Button cleanPatch = (Button) findViewById(IdRes.clean_patch);
        cleanPatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HotLoadUtils.cleanPatch(TinkerDebugActivity.this);
            }
        });

        Button killSelf = (Button) findViewById(IdRes.kill_self);
        killSelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kills this app's own process at once; nothing after the click runs.
                Process.killProcess(Process.myPid());
            }
        });

        Button showInfo = (Button) findViewById(IdRes.show_info);
        showInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog();
            }
        });
    }
}
