package com.solvilix.tools.mvp.model;

/**
 * The model side of the MVP layer.
 */
public interface IMvpModel {
}
