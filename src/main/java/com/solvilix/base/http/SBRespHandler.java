/*
 * Adapts a legacy Rx Subscriber into success and error callbacks. onNext goes to onSuccess.
 * onError turns IO errors into NetworkRespException and HTTP errors into HttpRespException filled
 * from the parsed error body, passes SBRespException through unchanged, and wraps anything else in
 * UnknownRespException, each of which ends in onFailure. HTTP 401 and 427 from the v3 host go
 * instead to an SBRespController whose handler forwards on401 and on427 back to this subclass. On
 * any other host, a 401 calls on401 directly and onFailure is skipped.
 */
package com.solvilix.base.http;

import com.solvilix.base.http.exception.HttpRespException;
import com.solvilix.base.http.exception.NetworkRespException;
import com.solvilix.base.http.exception.SBRespException;
import com.solvilix.base.http.exception.UnknownRespException;
import com.solvilix.base.http.log.SafeLogUtil;
import com.solvilix.base.http.resp.v3.RespException;
import com.solvilix.base.http.resp.v3.sb.SBRespController;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import okhttp3.internal.http2.StreamResetException;

import retrofit2.adapter.rxjava.HttpException;

import logging.Logger;

import rx.Subscriber;

/**
 * SBRespHandler 处理返回结果和错误回调; 使用自定义的 {@link SBRespException} 作为统一错误
 * 异常;
 *
 * 注意:
 * 该类已废弃，请使用 {@link com.solvilix.base.http.resp.v3.sb.SBRespHandler}
 */
@Deprecated
public abstract class SBRespHandler<T> extends Subscriber<T> {

  /**
   * Used only for the v3 401 and 427 cases in onError.
   */
  private SBRespController<T> mSBRespController;

  public SBRespHandler() {
    // The inner handler only bridges on401 and on427 back to this object; its onSuccess and
    // onFailure are empty, so nothing the controller reports through them reaches subclasses.
    this.mSBRespController = SBRespController.create(
            null, new com.solvilix.base.http.resp.v3.sb.SBRespHandler<T>() {

              @Override
              public void onSuccess(T model) {

              }

              @Override
              public boolean on401(RespException e) {
                return SBRespHandler.this.on401(e);
              }

              @Override
              public boolean on427(RespException e) {
                return SBRespHandler.this.on427(e);
              }

              @Override
              public void onFailure(Throwable e) {

              }

            });
  }

  // 根据请求域名判断是否为 v3 接口
  private boolean isV3(HttpException e) {
    String host = e.response().raw().request().url().host();
    // Only the v3 API host counts as v3; any other host takes the legacy branch.
    return okhttp3.HttpUrl.get(SBClient.BASE_API_V3_URL).host().equals(host);
  }

  /**
   * Only SBRespException counts as a data error; HttpRespException and network errors never do.
   */
  public boolean isDataError(com.solvilix.base.http.exception.RespException t) {
    return t != null && t instanceof SBRespException;
  }

  /**
   * Compares the SBRespException status code with 1, not the HTTP code.
   */
  public boolean isDataError1(com.solvilix.base.http.exception.RespException t) {
    if (isDataError(t)) {
      SBRespException me = (SBRespException) t;
      return me.getStatusCode() == 1;
    }

    return false;
  }

  /**
   * Unlike the 401 to 409 checks, which read SBRespException status codes, this one reads the HTTP
   * code of an HttpRespException; an HTTP 401 therefore never makes isDataError401 true.
   */
  public boolean isDataError400(com.solvilix.base.http.exception.RespException t) {
    return t != null && t instanceof HttpRespException
            && ((HttpRespException) t).getHttpCode() == 400;
  }

  public boolean isDataError401(com.solvilix.base.http.exception.RespException t) {
    return isDataError(t) && ((SBRespException) t).getStatusCode() == 401;
  }

  public boolean isDataError403(com.solvilix.base.http.exception.RespException t) {
    return isDataError(t) && ((SBRespException) t).getStatusCode() == 403;
  }

  public boolean isDataError404(com.solvilix.base.http.exception.RespException t) {
    return isDataError(t) && ((SBRespException) t).getStatusCode() == 404;
  }

  public boolean isDataError409(com.solvilix.base.http.exception.RespException t) {
    return isDataError(t) && ((SBRespException) t).getStatusCode() == 409;
  }

  @Override
  public void onCompleted() {
  }

  @Override
  public final void onError(Throwable e) {
    // Every error is logged before it is classified.
    Logger.logError("SBRespHandler", e);

    // StreamResetException is an IOException, so after this remote log it still takes the network
    // branch below.
    if (e instanceof StreamResetException) {
      SafeLogUtil.remoteLog("HttpRespError", "SBRespHandler - " + e.getClass().getName());
    }

    // The IOException check alone already covers the two more specific types, so every IO failure
    // becomes a NetworkRespException carrying only the message.
    if ((e instanceof ConnectException) || (e instanceof UnknownHostException) || e instanceof IOException) {
      onFailure(new NetworkRespException(e.getMessage()));

    } else if (e instanceof HttpException) {
      HttpException httpException = (HttpException) e;

      if (isV3(httpException)) {
        int httpCode = httpException.code();
        switch (httpCode) {
          case 401:
            // Handed to the controller; this method itself does not call onFailure for 401 or 427
            // on the v3 host.
            mSBRespController.onAdapterFailure(httpException);
            break;
          case 427:
            mSBRespController.onAdapterFailure(httpException);
            break;
          default:
            // HttpException :HTTP 4XX,5XX.
            HttpRespException httpRespException;
            try {
              // The error body is read and decoded with the default charset; OkHttp lets a body be
              // read only once. Any failure here, such as a missing body, a read error or a parse
              // error, falls back to the HttpException message.
              HttpErrorV3 httpErrorV3 = Model.fromJson(
                      new String(httpException.response()
                              .errorBody()
                              .bytes()),
                      HttpErrorV3.class);
              httpRespException = new HttpRespException(httpException.code(), httpErrorV3.getMsg());
              httpRespException.setErrorV3(httpErrorV3);
            } catch (Exception e1) {
              httpRespException = new HttpRespException(httpException.code(), httpException.getMessage());
              e1.printStackTrace();
            }
            onFailure(httpRespException);
            break;
        }
      } else {
        int httpCode = httpException.code();
        switch (httpCode) {
          case 401:
            // Legacy 401 builds a RespException with the HTTP code and message; on401's return
            // value is ignored and onFailure is not called. This branch has no 427 case, so 427
            // reaches onFailure through default.
            RespException respException = new RespException();
            respException.setHttpCode(httpCode);
            respException.setHttpMessage(httpException.message());
            on401(respException);
            break;

          default:
            // HttpException :HTTP 4XX,5XX.
            HttpRespException httpRespException;
            try {
              HttpErrorV3 httpErrorV3 = Model.fromJson(
                      new String(httpException.response().errorBody().bytes()),
                      HttpErrorV3.class);
              httpRespException = new HttpRespException(httpException.code(), httpErrorV3.getMsg());
              httpRespException.setErrorV3(httpErrorV3);
            } catch (Exception e1) {
              httpRespException = new HttpRespException(httpException.code(), httpException.getMessage());
              e1.printStackTrace();
            }
            onFailure(httpRespException);
            break;
        }
      }

    } else if (e instanceof SBRespException) {
      onFailure((SBRespException) e);
    } else {
      // The original throwable is kept as the cause.
      onFailure(new UnknownRespException(e.getMessage(), e));
    }
  }

  public void onFailure(com.solvilix.base.http.exception.RespException t) {
  }

  @Override
  public final void onNext(T model) {
    // Final, so subclasses receive values by overriding onSuccess.
    onSuccess(model);
  }

  public void onSuccess(T model) {
  }

  /**
   * The default false is returned to the controller on the v3 path; the legacy 401 path ignores
   * the return value.
   */
  public boolean on401(RespException e) {
    return false;
  }

  public boolean on427(RespException e) {
    return false;
  }


}
