/*
 * Helpers for the login forms. The clear icon works from listeners on the EditText that redraw its
 * end drawable whenever text or focus changes and clear the text on a tap inside the icon. The
 * protocol line is a spannable string whose title opens the agreement in the app's web view. The
 * install checks look up fixed package names in the PackageManager.
 */
package com.solvilix.biz.account.user.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.solvilix.biz.web.WebViewIntentBuilder;
import com.solvilix.biz.web.handler.DefaultWebViewListener;

import app.web.config.AgreementUrlHolder;

/**
 * Styling shared by the login forms: the clear icon of an input, the protocol line, and the
 * checks for the sign-in apps installed.
 */
public final class InputStyler {

    private InputStyler() {
    }

    /**
     * Shows the icon at the end of the input while it has focus and text; a tap on the icon
     * clears the text.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void attachClearIcon(final EditText editText, final Drawable icon) {
        // With no icon, no listener is attached and the input is left unchanged.
        if (icon == null) {
            return;
        }
        // setCompoundDrawables draws using the drawable's own bounds, and the touch test below
        // reads their width, so they must be set first.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        final Runnable update = () -> {
            boolean show = editText.hasFocus() && editText.length() > 0;
            Drawable[] drawables = editText.getCompoundDrawables();
            // Only the right slot changes; the left, top and bottom drawables are kept.
            editText.setCompoundDrawables(drawables[0], drawables[1], show ? icon : null, drawables[3]);
        };
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                update.run();
            }
        });
        // This and the touch listener replace any focus or touch listener set on the input before.
        editText.setOnFocusChangeListener((v, hasFocus) -> update.run());
        editText.setOnTouchListener((v, event) -> {
            Drawable end = editText.getCompoundDrawables()[2];
            // The hit area runs from the right edge, less padding and icon width, to the view's
            // width: width 600, padding 24, icon 48 clears on taps at x of 528 or more, only on
            // finger up.
            if (end != null && event.getAction() == MotionEvent.ACTION_UP
                    && event.getX() >= editText.getWidth() - editText.getPaddingRight() - end.getBounds().width()) {
                // Clearing fires afterTextChanged, which hides the icon because the length is now
                // 0.
                editText.setText("");
                return true;
            }
            // Other touches fall through to the EditText's normal handling.
            return false;
        });
        // Sets the icon right away to match the current text and focus.
        update.run();
    }

    /** "我已阅读并同意《用户协议》", the title in the given colour and opening the agreement page. */
    public static void styleProtocolText(final Context context, TextView textView, @ColorInt final int color) {
        if (textView == null) {
            return;
        }
        SpannableStringBuilder text = new SpannableStringBuilder("我已阅读并同意");
        // start is the length of the prefix (7), so the span covers only the bracketed title, 7 to
        // 13.
        int start = text.length();
        text.append("《用户协议》");
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                context.startActivity(new WebViewIntentBuilder(context)
                        .setUrl(AgreementUrlHolder.getAgreementUrl())
                        .setListener(DefaultWebViewListener.class)
                        .build());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                // The given colour replaces the link colour and the underline is removed.
                ds.setUnderlineText(false);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static boolean isWechatInstalled(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    public static boolean isQqInstalled(Context context) {
        return isInstalled(context, "com.tencent.mobileqq");
    }

    public static boolean isTimInstalled(Context context) {
        return isInstalled(context, "com.tencent.tim");
    }

    /**
     * A missing package makes getPackageInfo throw NameNotFoundException, reported as not
     * installed.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
