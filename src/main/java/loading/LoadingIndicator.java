package loading;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velrator.goods.R;
import callbacks.StateCallback;

/**
 * A cover over an activity's content showing that work runs (spinner), that it failed (tap to
 * retry) or that the screen is blocked (no way on). Touches do not reach the content below while
 * any state is shown.
 */
public class LoadingIndicator {

    private final Activity mActivity;
    private FrameLayout mCover;
    private ProgressBar mProgress;
    private TextView mRetry;
    @Nullable
    private StateCallback mOnRetry;

    private LoadingIndicator(Activity activity) {
        mActivity = activity;
    }

    public static LoadingIndicator with(Activity activity) {
        return new LoadingIndicator(activity);
    }

    public void setOnRetryListener(@Nullable StateCallback onRetry) {
        mOnRetry = onRetry;
    }

    public void showLoading() {
        show(true, false);
    }

    /**
     * The work failed: tapping the cover hides it and runs the retry listener.
     */
    public void showError() {
        show(false, true);
    }

    /**
     * The screen may not be used: the cover stays, with nothing to retry.
     */
    public void showBlocked() {
        show(false, false);
    }

    public void hide() {
        if (mCover != null) mCover.setVisibility(View.GONE);
    }

    private void show(boolean loading, boolean retry) {
        ensureCover();
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mRetry.setVisibility(retry ? View.VISIBLE : View.GONE);
        mCover.setVisibility(View.VISIBLE);
        mCover.bringToFront();
    }

    private void ensureCover() {
        if (mCover != null) return;
        mCover = new FrameLayout(mActivity);
        mCover.setBackgroundColor(Color.argb(0x33, 0, 0, 0));
        mCover.setClickable(true);
        mProgress = new ProgressBar(mActivity);
        mCover.addView(mProgress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mRetry = new TextView(mActivity);
        mRetry.setText(R.string.base_loading_retry);
        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (mOnRetry != null) mOnRetry.invoke();
            }
        });
        mCover.addView(mRetry, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        content.addView(mCover, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
