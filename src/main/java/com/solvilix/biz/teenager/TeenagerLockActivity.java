package com.solvilix.biz.teenager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.solvilix.biz.common.BizActivity;
import com.velrator.goods.R;

import prefs.PreferenceStore;

/**
 * Asks for the teenager-mode password before a guarded business (payment, ...) goes on: the right
 * password unlocks that business and returns RESULT_OK; leaving returns RESULT_CANCELED.
 */
public class TeenagerLockActivity extends BizActivity {

    private static final String EXTRA_HINT = "extra_hint";
    private static final String EXTRA_BIZ_ID = "extra_biz_id";
    private static final String KEY_TEENAGER_PASSWORD = "key_teenager_mode_password";

    public static Intent createIntentUnlockTeenager(Context context, String hint, String bizId) {
        return new Intent(context, TeenagerLockActivity.class)
                .putExtra(EXTRA_HINT, hint)
                .putExtra(EXTRA_BIZ_ID, bizId);
    }

    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biz_teenager_activity_lock);
        TextView hintView = findViewById(R.id.teenager_lock_hint);
        hintView.setText(getIntent().getStringExtra(EXTRA_HINT));
        passwordView = findViewById(R.id.teenager_lock_password);
        findViewById(R.id.teenager_lock_confirm).setOnClickListener(v -> confirm());
        setResult(Activity.RESULT_CANCELED);
    }

    private void confirm() {
        String saved = PreferenceStore.getString(this, KEY_TEENAGER_PASSWORD, null);
        String input = passwordView.getText().toString();
        if (TextUtils.isEmpty(saved) || !TextUtils.equals(saved, input)) {
            showToast("密码错误");
            return;
        }
        TeenagerLockHelper.markUnlocked(getIntent().getStringExtra(EXTRA_BIZ_ID));
        setResult(Activity.RESULT_OK);
        finish();
    }
}
