/*
 * Abstract MVP view base, typed by its presenter E, that hands its Activity straight to
 * BaseMvpView.
 */
package com.solvilix.biz.common.mvp3;

import android.app.Activity;

import com.solvilix.tools.mvp.MvpPresenter;
import com.solvilix.tools.mvp.view.BaseMvpView;
import com.solvilix.tools.mvp.view.IMvpView;

/**
 * 扇贝 View 基类
 */

public abstract class SBMvpView<E extends MvpPresenter> extends BaseMvpView<E> implements IMvpView {


    public SBMvpView(Activity activity) {
        super(activity);
    }
}
