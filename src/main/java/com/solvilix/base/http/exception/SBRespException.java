package com.solvilix.base.http.exception;

/**
 * A 2xx answer whose {@link com.solvilix.base.http.SBResponse} envelope carries a status code
 * other than 0.
 */
public class SBRespException extends RespException {

  private final int mStatusCode;

  public SBRespException(int statusCode, String message) {
    super(message);
    mStatusCode = statusCode;
  }

  public int getStatusCode() {
    return mStatusCode;
  }
}
