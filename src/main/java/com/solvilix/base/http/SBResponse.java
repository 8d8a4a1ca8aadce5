package com.solvilix.base.http;

/**
 * Envelope of the legacy API: {"status_code": 0, "msg": "...", "data": {...}}; status 0 is success.
 */
public class SBResponse<T> extends Model {

  private int statusCode;
  private String msg;
  private T data;

  public int getStatusCode() {
    return statusCode;
  }

  public String getMsg() {
    return msg;
  }

  public T getData() {
    return data;
  }
}
