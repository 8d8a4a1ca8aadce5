package com.solvilix.tools.mvp;

/**
 * The presenter a view of the MVP layer is bound to.
 */
public interface MvpPresenter {
}
