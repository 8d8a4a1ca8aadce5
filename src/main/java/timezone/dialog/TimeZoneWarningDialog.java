/*
 * Bottom dialog warning that changing the time zone before checking in under the current zone may
 * make streak-based plans fail. The zone string can be set before or after the view exists, since
 * both setTimeZone and onCreateView refresh the text. Tapping check-in posts a BackHomeEvent and
 * asks to return home; tapping modify calls the listener. Either tap then dismisses the dialog.
 */
package timezone.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.solvilix.base.android.BaseDialogFragment;

import app.res3.DimenRes;
import app.res3.IdRes2;
import app.res3.LayoutIds;
import app.res3.StyleRes;

import event.ListenerRegistry;

import timeformat.TimeZoneFormatter;

public class TimeZoneWarningDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * These stay null until onCreateView inflates the layout. onClick compares the clicked view
     * against them by identity.
     */
    private View checkinView;
    private View modifyView;
    private TextView warningText;
    /**
     * Raw zone string, formatted with TimeZoneFormatter only when it is shown.
     */
    private String timeZone;
    /**
     * Optional. When it is null, modify only dismisses.
     */
    private ModifyListener listener;

    public interface ModifyListener {
        void onModify();
    }

    public void setListener(ModifyListener listener) {
        this.listener = listener;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        updateWarningText();
    }

    /**
     * Does nothing until the text view exists and a non-empty zone is set, so whichever of
     * setTimeZone or onCreateView runs last fills in the text.
     */
    public void updateWarningText() {
        if (warningText != null && !TextUtils.isEmpty(timeZone)) {
            String text = String.format("在 %s 时区下你还未打卡， 更改时区后可能导致你的阅读计划，听力计划，同桌等要求连续打卡的计划全部失败。", TimeZoneFormatter.format(timeZone));
            warningText.setText(text);
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        if (v == checkinView) {
            ListenerRegistry.post(new BackHomeEvent());
            // 返回首页
            try {
                Intent intent = new Intent();
                // With CLEAR_TOP, if the target activity is already in the task, the activities
                // above it are closed instead of a new copy being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("com.solvilix.backhome");
                // The data is a custom-scheme URI whose host is this package name, which narrows
                // resolution to handlers declared for that scheme and host.
                intent.setData(Uri.parse("solvilix://" + getContext().getPackageName()));
                startActivity(intent);
            } catch (Exception ignored) {
            }
        } else if (v == modifyView) {
            if (listener != null) {
                listener.onModify();
            }
        }
        // Runs for any clicked view, after the branch work, and the click tracking follows the
        // dismiss.
        dismiss();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelable, so the dialog can be closed without either button, in which case the
        // listener is not called.
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, StyleRes.SolvilixBiz_BottomDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.biz_time_zone_setting_warning_dialog, container, false);
        checkinView = view.findViewById(IdRes2.checkin);
        warningText = (TextView) view.findViewById(IdRes2.warning);
        modifyView = view.findViewById(IdRes2.modify);
        checkinView.setOnClickListener(this);
        modifyView.setOnClickListener(this);
        updateWarningText();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window w = getDialog().getWindow();
        w.setGravity(Gravity.BOTTOM);

        // 底部显示，宽度与屏幕一致
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        WindowManager.LayoutParams p = w.getAttributes();  // 获取对话框当前的参数值
        p.height = (int) getResources().getDimension(DimenRes.height128);   // 高度
        w.setGravity(Gravity.BOTTOM);
        w.setAttributes(p);     // 设置生效
        w.setLayout(outMetrics.widthPixels, p.height);
    }
}
