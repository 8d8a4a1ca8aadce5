package com.solvilix.base.http.resp.v3.sb;

import android.content.Context;

import com.solvilix.base.http.resp.v3.RespException;

import logging.Logger;

/**
 * Callbacks of a v3 request. on401/on427 return true when they handled the error; unhandled ones go
 * on to the handlers of {@link com.solvilix.base.http.resp.v3.HostEnv}.
 */
public abstract class SBRespHandler<T> {

  private Context mContext;

  public void init(Context context) {
    mContext = context;
  }

  public Context getContext() {
    return mContext;
  }

  public void onSuccess(T t) {
  }

  public void onFailure(Throwable e) {
    Logger.error("SBRespHandler", e);
  }

  public boolean on401(RespException e) {
    return false;
  }

  public boolean on427(RespException e) {
    return false;
  }
}
