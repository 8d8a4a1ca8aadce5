package com.solvilix.base.http.exception;

/**
 * The request failed on the network (no connection, reset, timeout...).
 */
public class NetworkRespException extends RespException {

  public NetworkRespException(String message) {
    super(message);
  }
}
