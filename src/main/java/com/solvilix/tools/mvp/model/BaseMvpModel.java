package com.solvilix.tools.mvp.model;

import android.content.Context;

/**
 * A model that works with the given context.
 */
public abstract class BaseMvpModel implements IMvpModel {

    protected final Context mContext;

    public BaseMvpModel(Context context) {
        mContext = context;
    }
}
