/*
 * Abstract base for MVP models that hands a Context up to BaseMvpModel.
 */
package com.solvilix.biz.common.mvp3;

import android.content.Context;

import com.solvilix.base.android.AppContext;
import com.solvilix.tools.mvp.model.BaseMvpModel;
import com.solvilix.tools.mvp.model.IMvpModel;

/**
 * 扇贝 Model 基类
 */

public abstract class SBMvpModel extends BaseMvpModel implements IMvpModel {

    @Deprecated
    public SBMvpModel() {
        // The deprecated no-argument form uses the global AppContext.getContext() instead of a
        // context from the caller.
        this(AppContext.getContext());
    }

    public SBMvpModel(Context context) {
        super(context);
    }
}
