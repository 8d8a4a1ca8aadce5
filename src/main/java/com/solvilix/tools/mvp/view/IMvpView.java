package com.solvilix.tools.mvp.view;

/**
 * The view side of the MVP layer.
 */
public interface IMvpView {
}
