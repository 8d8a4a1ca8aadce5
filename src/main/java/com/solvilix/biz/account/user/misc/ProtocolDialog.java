/*
 * Builds a title-less dialog from the agreement layout, colours its agree button and agreement
 * title, and reports the user's choice through one listener. Each button dismisses the dialog and
 * then calls onAgree or onCancel; a back press or outside tap cancels it and calls onCancel. The
 * dialog is returned shown, for the caller to dismiss.
 */
package com.solvilix.biz.account.user.misc;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import app.res3.IdRes2;
import app.res3.LayoutIds;

/**
 * Asks the user to accept the user agreement before a login goes on.
 */
public final class ProtocolDialog {

    public interface ProtocolDialogListener {

        void onAgree();

        void onCancel();
    }

    private ProtocolDialog() {
    }

    public static Dialog show(Activity activity, ProtocolDialogListener listener) {
        // 0 for both colours keeps the layout's.
        return showThemed(activity, listener, 0, 0);
    }

    /**
     * The agree button and the agreement title take the given colours; 0 keeps the layout's.
     */
    public static Dialog showThemed(Activity activity, final ProtocolDialogListener listener,
                                    @ColorInt int agreeColor, @ColorInt int linkColor) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = activity.getLayoutInflater().inflate(LayoutIds.biz_account_user_notify_protocal, null, false);
        dialog.setContentView(root);
        TextView agree = root.findViewById(IdRes2.tv_agree);
        TextView disagree = root.findViewById(IdRes2.tv_disagree);
        TextView protocol = root.findViewById(IdRes2.tv_protocol);
        // Since 0 means no override, a fully transparent colour cannot be picked here.
        if (agreeColor != 0) {
            agree.setTextColor(agreeColor);
        }
        // Without a link colour the title takes the protocol text's current colour, so only the
        // click, not the look, sets it apart.
        InputStyler.styleProtocolText(activity, protocol,
                linkColor != 0 ? linkColor : protocol.getCurrentTextColor());
        agree.setOnClickListener(v -> {
            // dismiss does not fire the cancel listener, so each button leads to exactly one
            // callback.
            dialog.dismiss();
            listener.onAgree();
        });
        disagree.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onCancel();
        });
        // Set separately because back press and outside touch cancel the dialog without going
        // through the buttons.
        dialog.setOnCancelListener(d -> listener.onCancel());
        dialog.show();
        return dialog;
    }
}
