package com.solvilix.base.http;

/**
 * Error body of a failed v3 request: {"msg": "..."}.
 */
public class HttpErrorV3 extends Model {

  private String msg;

  public String getMsg() {
    return msg;
  }
}
