/*
 * An ActionMode whose menu is a RoboMenu the test can read and click, and which records whether
 * finish was called. Its setters ignore their input and most getters return null.
 */
package com.solvilix.biz.web.handler;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import org.robolectric.fakes.RoboMenu;

/** The text-selection action mode the WebView would start when the user selects text. */
final class FakeActionMode extends ActionMode {

    final RoboMenu menu = new RoboMenu();
    /**
     * This becomes true on the first finish() call and is never reset.
     */
    boolean finished;

    @Override public void setTitle(CharSequence title) { }
    @Override public void setTitle(int resId) { }
    @Override public void setSubtitle(CharSequence subtitle) { }
    @Override public void setSubtitle(int resId) { }
    @Override public void setCustomView(View view) { }
    @Override public void invalidate() { }
    @Override public void finish() { finished = true; }
    @Override public Menu getMenu() { return menu; }
    @Override public CharSequence getTitle() { return null; }
    @Override public CharSequence getSubtitle() { return null; }
    @Override public View getCustomView() { return null; }
    @Override public MenuInflater getMenuInflater() { return null; }
}
