package com.solvilix.base.http.resp.v3;

import com.solvilix.base.http.Model;

/**
 * Error body of a v3 request: {"message": "..."}.
 */
public class ErrorBody extends Model {

  public String message;

  public String getMessage() {
    return message;
  }
}
