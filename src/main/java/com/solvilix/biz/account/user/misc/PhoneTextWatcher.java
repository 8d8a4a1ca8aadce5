/*
 * Reformats the field after each edit: it keeps only digits, caps them at 11, and inserts spaces
 * before the 4th and 8th digits. The result replaces the text only when it differs, which ends the
 * loop of edits the replacement itself triggers.
 */
package com.solvilix.biz.account.user.misc;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shows a phone number in groups of 3, 4 and 4 digits ("138 0013 8000") as it is typed.
 */
public class PhoneTextWatcher implements TextWatcher {

    private final EditText editText;
    private boolean formatting;

    public PhoneTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // s.replace calls afterTextChanged again; the flag makes that nested call return at once.
        if (formatting) {
            return;
        }
        // Pasted "+86 138-0013-8000" keeps 8613800138000, cut to 86138001380, shown "861 3800
        // 1380".
        String digits = s.toString().replaceAll("\\D", "");
        if (digits.length() > 11) {
            digits = digits.substring(0, 11);
        }
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i == 3 || i == 7) {
                formatted.append(' ');
            }
            formatted.append(digits.charAt(i));
        }
        if (!formatted.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            // The caret always goes to the end, even after an edit mid-number.
            editText.setSelection(s.length());
            formatting = false;
        }
    }
}
