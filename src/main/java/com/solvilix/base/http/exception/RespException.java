package com.solvilix.base.http.exception;

/**
 * Base of the errors a legacy {@link com.solvilix.base.http.SBRespHandler} hands to onFailure.
 */
public class RespException extends Exception {

  public RespException(String message) {
    super(message);
  }

  public RespException(String message, Throwable cause) {
    super(message, cause);
  }
}
