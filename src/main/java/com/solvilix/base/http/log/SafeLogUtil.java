package com.solvilix.base.http.log;

import logging.Logger;

/**
 * Logs a line meant for the remote log; a failing logger never breaks the caller.
 */
public class SafeLogUtil {

  public static void remoteLog(String tag, String message) {
    try {
      Logger.warn(tag, message);
    } catch (Throwable ignore) {
      // never let logging break a request callback
    }
  }
}
