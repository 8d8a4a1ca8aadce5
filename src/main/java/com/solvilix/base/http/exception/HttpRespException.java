package com.solvilix.base.http.exception;

import com.solvilix.base.http.HttpErrorV3;

/**
 * An HTTP 4xx/5xx answer; the parsed error body is kept when there was one.
 */
public class HttpRespException extends RespException {

  private final int mHttpCode;
  private HttpErrorV3 mErrorV3;

  public HttpRespException(int httpCode, String message) {
    super(message);
    mHttpCode = httpCode;
  }

  public int getHttpCode() {
    return mHttpCode;
  }

  public HttpErrorV3 getErrorV3() {
    return mErrorV3;
  }

  public void setErrorV3(HttpErrorV3 errorV3) {
    mErrorV3 = errorV3;
  }
}
