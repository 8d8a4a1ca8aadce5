/*
 * Logs a one-line summary of each completed response, and, while the static debug flag is set,
 * also the request headers and text body and the response message and text body. Reading a
 * response body uses it up, so printResponse rebuilds the response around the text it read, and
 * log hands that copy back down the chain. When the chain throws, a snapshot of the connection is
 * logged and the error is rethrown. This covers the protocol, socket flags, route, and HTTP/2
 * health read by reflection. With debug off, errors inside logging are swallowed; with debug on
 * they become a RuntimeException.
 */
package com.solvilix.base.http.interceptors;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import logging.Logger;


import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.http2.Http2Connection;

import okio.Buffer;

public class LoggerInterceptor implements Interceptor {

  /**
   * Static and shared by every instance, and read on every response, so setDebugEnable changes all
   * interceptors at once.
   */
  public static boolean sDebugEnable;
  private static final String TAG = "SBClient";
  private boolean isText(MediaType mediaType) {
    return TextUtils.equals("text", mediaType.type())
        || TextUtils.equals("json", mediaType.subtype())
        || TextUtils.equals("xml", mediaType.subtype())
        || TextUtils.equals("html", mediaType.subtype())
        || TextUtils.equals("webviewhtml", mediaType.subtype());
  }

  private boolean isEventStream(MediaType mediaType) {
    return TextUtils.equals("text", mediaType.type())
        && TextUtils.equals("event-stream", mediaType.subtype());
  }

  private static void logError(String message, Throwable throwable) {
    Logger.error(TAG, message, throwable);
  }

  private static void logInfo(String message) {
    Logger.info(TAG, message);
  }

  private static void logDebug(String message) {
    Logger.debug(TAG, message);
  }

  @SuppressLint("DefaultLocale")
  private Response log(Response response) {
    try {
      Request request = response.request();

      // summary line: code,method,path,traceparent
      StringBuilder info = new StringBuilder(256)
          .append(response.code())
          .append(',')
          .append(request.method())
          .append(',');
      HttpUrl url = request.url();
      String scheme = url.scheme();
      String urlStr = url.toString();
      int start = urlStr.indexOf('/', scheme.length() + 3);
      int end = delimiterOffset(urlStr, "?#", start, urlStr.length());
      info.append(urlStr, start, end)
          .append(',');

      String traceparent = request.header("traceparent");
      // A missing header appends the word "null".
      info.append(traceparent);

      logInfo(info.toString());

      if (sDebugEnable) {
        printRequest(request);
        // The returned copy must replace the response, because the original's body may already
        // have been read.
        response = printResponse(response);
      }
    } catch (Throwable e) {
      // Logging failures only surface in debug mode; otherwise the response passes through
      // untouched.
      if (sDebugEnable) {
        throw new RuntimeException("log http failed", e);
      }
    }

    return response;
  }

  private void printRequest(Request request) {
    Headers headers = request.headers();
    if (headers != null && headers.size() > 0) {
      logInfo("headers : " + headers.toString());
    }

    RequestBody requestBody = request.body();
    if (requestBody != null) {
      MediaType mediaType = requestBody.contentType();
      if (mediaType != null) {
        logDebug("contentType : " + mediaType.toString());
        if (isText(mediaType)) {
          // bodyToString writes the body into a buffer, so the request itself is sent afterwards
          // as usual.
          String resp = bodyToString(request);
          logDebug("content : " + formatJson(resp));
        } else {
          logDebug("content : maybe [file part] , too large too print , ignored!");
        }
      }
    }
  }

  private Response printResponse(Response response) throws IOException {
    String message = response.message();
    if (!TextUtils.isEmpty(message)) {
      logInfo("message: " + message);
    }
    // This copy shares the original body, so non-text bodies are returned unread.
    Response newResponse = response.newBuilder().build();
    ResponseBody body = newResponse.body();
    if (body != null) {
      MediaType mediaType = body.contentType();
      if (mediaType != null) {
        logDebug("contentType : " + mediaType.toString());
        // Checked before isText, because text/event-stream also passes isText, and reading a
        // stream to the end would block.
        if (isEventStream(mediaType)) {
          logDebug("content : [SSE stream] , skip body print");
        } else if (isText(mediaType)) {
          // the body can only be read once, so rebuild the response with the read content
          String resp = body.string();
          logDebug("content : " + formatJson(resp));
          // The rebuilt body holds the whole text in memory, so downstream readers get the same
          // content.
          body = ResponseBody.create(mediaType, resp);
          newResponse = response.newBuilder().body(body).build();
        } else {
          logDebug("content : maybe [file part] , too large too print , ignored!");
        }
      }
    }

    return newResponse;
  }

  /**
   * Returns a placeholder message instead of throwing, so one bad body never breaks logging.
   */
  private String bodyToString(final Request request) {

    try {
      final Request copy = request.newBuilder().build();
      final Buffer buffer = new Buffer();
      copy.body().writeTo(buffer);
      return buffer.readUtf8();
    } catch (Throwable e) {
      return "something error when show requestBody.";
    }
  }

  public static void setDebugEnable(boolean enable) {
    sDebugEnable = enable;
  }

  /**
   * Pretty-prints by scanning characters: it breaks lines after an opening bracket and each comma,
   * and before a closing bracket, outside quotes, with tab indents. Example: {"a":[1,2]} becomes
   * {, tab "a":[, two tabs 1, two tabs 2, tab ], }. The input is not checked to be JSON.
   */
  public static String formatJson(String json) {

    if (json == null || "".equals(json)) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    char last = '\0';
    char current = '\0';
    int indent = 0;
    boolean isInQuotationMarks = false;
    for (int i = 0; i < json.length(); i++) {
      last = current;
      current = json.charAt(i);
      switch (current) {
        case '"':
          if (last != '\\') {
            isInQuotationMarks = !isInQuotationMarks;
          }
          sb.append(current);
          break;
        case '{':
        case '[':
          sb.append(current);
          if (!isInQuotationMarks) {
            sb.append('\n');
            indent++;
            addIndentBlank(sb, indent);
          }
          break;
        case '}':
        case ']':
          if (!isInQuotationMarks) {
            sb.append('\n');
            // Unbalanced closers can drive indent below zero; addIndentBlank then adds no tabs.
            indent--;
            addIndentBlank(sb, indent);
          }
          sb.append(current);
          break;
        case ',':
          sb.append(current);
          if (last != '\\' && !isInQuotationMarks) {
            sb.append('\n');
            addIndentBlank(sb, indent);
          }
          break;
        default:
          sb.append(current);
      }
    }

    return sb.toString();
  }

  private static void addIndentBlank(StringBuilder sb, int indent) {
    for (int i = 0; i < indent; i++) {
      sb.append('\t');
    }
  }

  /**
   * Logs the failed request's path and method with whatever connection detail is available.
   */
  private void snapshotChain(Chain chain, Throwable t) {
    try {

      Request request = chain.request();
      String url = request.url().encodedPath();
      String info = String.format("request: %s, method: %s", url, request.method());
      Connection connection = chain.connection();
      // OkHttp gives no connection to application interceptors, or before one is made, so only the
      // request line is logged then.
      if (connection == null) {
        Logger.error(TAG, String.format("%s, connection is null, can not get more info", info), t);
        return;
      }

      Protocol protocol = connection.protocol();
      Route route = connection.route();
      String routeInfo = "has no route info";
      if (route != null) {
        InetSocketAddress address = route.socketAddress();
        InetAddress inetAddress = address.getAddress();
        String addrStr = inetAddress != null ? String.format("[ip: %s]", inetAddress.getHostAddress()) : "no info";
        routeInfo = String.format("[host: %s, port: %s, address: %s]", address.getHostName(), address.getPort(), addrStr);
      }

      Socket socket = connection.socket();
      String socketInfo = socket != null ? String.format("[socket closed: %s, bound %s, connected %s, I %s, O %s]",
          socket.isClosed(), socket.isBound(), socket.isConnected(),
          socket.isInputShutdown(), socket.isOutputShutdown()) : "has no socket info";

      String connectionInfo = getConnectionHealthInfo(connection);
      Logger.error(TAG, String.format("%s, protocol: %s, %s, %s, %s", info, protocol, socketInfo, routeInfo, connectionInfo), t);
    } catch (Throwable throwable) {
      logError("snapshot error", throwable);
    }
  }

  // reads okhttp's private HTTP/2 state via reflection
  private String getConnectionHealthInfo(Connection connection) {
    // Only OkHttp's own connection class exposes the health check and private fields read below.
    if (!(connection instanceof RealConnection)) {
      return "can not get health info";
    }
    RealConnection realConnection = (RealConnection) connection;
    // Passing false asks for the cheaper check that does not read from the socket.
    boolean isHealth = realConnection.isHealthy(false);
    StringBuilder sb = new StringBuilder("health: ");
    sb.append(isHealth);
    try {
      // Private field names are looked up by string; if one is missing, the exception is logged
      // and only the health text is returned.
      Field httpConnectionField = RealConnection.class.getDeclaredField("http2Connection");
      httpConnectionField.setAccessible(true);
      Object http2Connection = httpConnectionField.get(realConnection);
      if (http2Connection != null) {
        Field isShutdownField = Http2Connection.class.getDeclaredField("isShutdown");
        isShutdownField.setAccessible(true);
        sb.append(", shutdown: ").append(isShutdownField.get(http2Connection));

        Field degradedPongsReceivedField = Http2Connection.class.getDeclaredField("degradedPongsReceived");
        degradedPongsReceivedField.setAccessible(true);
        sb.append(", degradedPongsReceived: ").append(degradedPongsReceivedField.get(http2Connection));

        Field degradedPingsSentField = Http2Connection.class.getDeclaredField("degradedPingsSent");
        degradedPingsSentField.setAccessible(true);
        sb.append(", degradedPingsSent: ").append(degradedPingsSentField.get(http2Connection));

        Field degradedPongDeadlineNs = Http2Connection.class.getDeclaredField("degradedPongDeadlineNs");
        degradedPongDeadlineNs.setAccessible(true);
        sb.append(", degradedPongDeadlineNs: ").append(degradedPongDeadlineNs.get(http2Connection));

        // Logged so the pong deadline can be compared with the time of the failure.
        sb.append(", current: ").append(System.nanoTime());
      }
    } catch (Throwable throwable) {
      Logger.exception(TAG, throwable);
    }

    return sb.toString();
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    // A RuntimeException from log in debug mode is also caught here, snapshotted and rethrown.
    try {
      return log(chain.proceed(request));
    } catch (Throwable t) {
      snapshotChain(chain, t);
      throw t;
    }
  }

  /**
   * Returns the first index in [startIndex, limit) whose character is in delimiters, or limit when
   * none is found.
   */
  private static int delimiterOffset(String input, String delimiters, int startIndex, int limit) {
    for (int i = startIndex; i < limit; i++) {
      if (delimiters.indexOf(input.charAt(i)) >= 0) return i;
    }
    return limit;
  }
}
