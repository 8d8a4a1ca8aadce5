package com.solvilix.tools.mvp.view;

import android.app.Activity;

import com.solvilix.tools.mvp.MvpPresenter;

/**
 * A view that draws into the given activity for its presenter.
 */
public abstract class BaseMvpView<E extends MvpPresenter> implements IMvpView {

    protected final Activity mActivity;

    public BaseMvpView(Activity activity) {
        mActivity = activity;
    }
}
