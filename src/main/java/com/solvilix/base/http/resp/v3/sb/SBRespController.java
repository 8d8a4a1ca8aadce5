package com.solvilix.base.http.resp.v3.sb;

import android.content.Context;

import com.solvilix.base.http.Model;
import com.solvilix.base.http.resp.HttpRespRxAdapter;
import com.solvilix.base.http.resp.v3.ErrorBody;
import com.solvilix.base.http.resp.v3.RespException;

import java.util.Collections;
import java.util.List;

import retrofit2.HttpException;

/**
 * The Rx subscriber of a v3 request: success goes to the handler; an HTTP error becomes a
 * {@link RespException} (401 and 427 through the handler chain); other errors reach onFailure as
 * they are.
 */
public class SBRespController<T> extends HttpRespRxAdapter<T> {

  private final SBRespHandler<T> mHandler;
  private final List<SBRespHandler<T>> mHandlers;
  private final SBRespLinkHandler mLinkHandler = new SBRespLinkHandler();

  private SBRespController(SBRespHandler<T> handler) {
    mHandler = handler;
    mHandlers = Collections.singletonList(handler);
  }

  public static <T> SBRespController<T> create(Context context, SBRespHandler<T> handler) {
    if (context != null) {
      handler.init(context);
    }
    return new SBRespController<>(handler);
  }

  @Override
  public void onAdapterSuccess(T t) {
    mLinkHandler.handleSuccess(t, mHandlers);
  }

  @Override
  public void onAdapterFailure(Throwable e) {
    if (!(e instanceof HttpException)) {
      mLinkHandler.handleFailure(e, mHandlers);
      return;
    }
    HttpException httpException = (HttpException) e;
    RespException respException = new RespException();
    respException.setHttpCode(httpException.code());
    respException.setHttpMessage(httpException.message());
    try {
      respException.setErrorBody(Model.fromJson(
              httpException.response().errorBody().string(), ErrorBody.class));
    } catch (Exception ignore) {
      // no body or not JSON: the HTTP message stands
    }
    if (httpException.code() == 401) {
      mLinkHandler.handle401(respException, mHandlers);
    } else if (httpException.code() == 427) {
      mLinkHandler.handle427(respException, mHandlers);
    } else {
      mLinkHandler.handleFailure(respException, mHandlers);
    }
  }
}
