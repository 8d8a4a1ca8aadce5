/*
 * Carries a failed v3 request's status, status text and parsed body, all filled through setters
 * after the no-argument constructor; getMessage prefers what the server said.
 */
package com.solvilix.base.http.resp.v3;

/**
 * A failed v3 request: HTTP code and message, and the parsed error body when there was one.
 */
public class RespException extends Exception {

  private int httpCode;
  private String httpMessage;
  private ErrorBody errorBody;

  public RespException() {
  }

  public int getHttpCode() {
    return httpCode;
  }

  public void setHttpCode(int httpCode) {
    this.httpCode = httpCode;
  }

  public String getHttpMessage() {
    return httpMessage;
  }

  public void setHttpMessage(String httpMessage) {
    this.httpMessage = httpMessage;
  }

  public ErrorBody getErrorBody() {
    return errorBody;
  }

  public void setErrorBody(ErrorBody errorBody) {
    this.errorBody = errorBody;
  }

  @Override
  public String getMessage() {
    // A null or empty body message falls back to the HTTP status text, which may itself be null.
    if (errorBody != null && errorBody.message != null && !errorBody.message.isEmpty()) {
      return errorBody.message;
    }
    return httpMessage;
  }
}
