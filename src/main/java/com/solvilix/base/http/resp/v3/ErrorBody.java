package com.solvilix.base.http.resp.v3;

import com.solvilix.base.http.Model;

/**
 * Error body of a v3 request: {"message": "..."}; a 409 (conflict) also names the account that
 * already holds the phone or sign-in: {"message": "...", "user_id": "..."}.
 */
public class ErrorBody extends Model {

  public String message;

  public String userId;

  public String getMessage() {
    return message;
  }
}
