package com.solvilix.base.http.resp.v3;

import android.content.Context;

import com.solvilix.base.http.resp.v3.sb.SBRespHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide response handlers: they get a 401/427 that the request's own handler left unhandled.
 */
public class HostEnv {

  private static final List<SBRespHandler<?>> sSBRespHandlers = new CopyOnWriteArrayList<>();

  public static void addSBRespHandler(Context context, SBRespHandler<?> handler) {
    handler.init(context);
    sSBRespHandlers.add(handler);
  }

  public static List<SBRespHandler<?>> getSBRespHandlers() {
    return sSBRespHandlers;
  }
}
