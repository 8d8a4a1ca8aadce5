/*
 * Delivers a request's outcome to its handlers. Success and ordinary failures reach every handler
 * in list order. A 401 or 427 is offered to the request's own handlers first and then to the
 * app-wide ones from HostEnv, stopping at the first that returns true; the boolean result tells
 * whether any did.
 */
package com.solvilix.base.http.resp.v3.sb;

import com.solvilix.base.http.resp.v3.HostEnv;
import com.solvilix.base.http.resp.v3.RespException;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes a result along a chain of handlers: a 401/427 goes to each handler in turn, then to the
 * HostEnv handlers, until one returns true.
 */
public class SBRespLinkHandler {

  /**
   * The raw handler type lets onSuccess take the value across the wildcard list without a cast.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <T> void handleSuccess(T t, List<? extends SBRespHandler<T>> handlers) {
    for (SBRespHandler handler : handlers) {
      handler.onSuccess(t);
    }
  }

  public void handleFailure(Throwable e, List<? extends SBRespHandler<?>> handlers) {
    for (SBRespHandler<?> handler : handlers) {
      handler.onFailure(e);
    }
  }

  public boolean handle401(RespException e, List<? extends SBRespHandler<?>> handlers) {
    for (SBRespHandler<?> handler : withHostHandlers(handlers)) {
      if (handler.on401(e)) {
        return true;
      }
    }
    return false;
  }

  public boolean handle427(RespException e, List<? extends SBRespHandler<?>> handlers) {
    for (SBRespHandler<?> handler : withHostHandlers(handlers)) {
      if (handler.on427(e)) {
        return true;
      }
    }
    return false;
  }

  private static List<SBRespHandler<?>> withHostHandlers(List<? extends SBRespHandler<?>> handlers) {
    // A fresh list is built on each call, so HostEnv's list is left unchanged and handlers added
    // since the last call are included.
    List<SBRespHandler<?>> all = new ArrayList<>(handlers);
    all.addAll(HostEnv.getSBRespHandlers());
    return all;
  }
}
