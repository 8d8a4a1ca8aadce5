package com.solvilix.tools.mvp;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Root of the app's screens: an AppCompat activity, so screens have a support action bar.
 */
public abstract class BaseMvpActivity extends AppCompatActivity {
}
