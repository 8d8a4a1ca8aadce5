package com.solvilix.base.http.exception;

/**
 * Any other failure; the original throwable is the cause.
 */
public class UnknownRespException extends RespException {

  public UnknownRespException(String message, Throwable cause) {
    super(message, cause);
  }
}
