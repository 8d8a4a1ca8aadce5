/*
 * Passes each OkHttp call event it overrides on to a list of listeners, one after another in list
 * order, so several listeners can watch one call. Three factories choose that list. The first
 * shares one fixed list with every call. The second asks a getter for a list on each call. The
 * third asks a list of factories to create a fresh listener per call. Every forwarding method is
 * the same loop, so the list alone decides who is notified and in what order.
 */
package com.solvilix.base.http.eventlistener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class CompositeEventListener extends EventListener {

  /**
   * Stored as passed, not copied, so later changes to the caller's list show up in events; a null
   * list fails on the first event.
   */
  private final List<EventListener> eventListeners;

  public CompositeEventListener(List<EventListener> eventListeners) {
    this.eventListeners = eventListeners;
  }

  /**
   * Every composite this factory makes shares the same list and listener objects, so those
   * listeners see events from concurrent calls.
   */
  public static Factory factory(final List<EventListener> eventListeners) {
    return new Factory() {
      public EventListener create(Call call) {
        return new CompositeEventListener(eventListeners);
      }
    };
  }

  /**
   * If a listener throws, the loop stops there: later listeners miss the event and the exception
   * reaches OkHttp.
   */
  public void cacheConditionalHit(Call call, Response cachedResponse) {
    for (EventListener listener : eventListeners) {
      listener.cacheConditionalHit(call, cachedResponse);
    }
  }

  public void cacheHit(Call call, Response response) {
    for (EventListener listener : eventListeners) {
      listener.cacheHit(call, response);
    }
  }

  public void cacheMiss(Call call) {
    for (EventListener listener : eventListeners) {
      listener.cacheMiss(call);
    }
  }

  public void callEnd(Call call) {
    for (EventListener listener : eventListeners) {
      listener.callEnd(call);
    }
  }

  /**
   * The failure is passed to every listener unchanged, as the same IOException instance.
   */
  public void callFailed(Call call, IOException ioe) {
    for (EventListener listener : eventListeners) {
      listener.callFailed(call, ioe);
    }
  }

  public void callStart(Call call) {
    for (EventListener listener : eventListeners) {
      listener.callStart(call);
    }
  }

  public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
    for (EventListener listener : eventListeners) {
      listener.connectEnd(call, inetSocketAddress, proxy, protocol);
    }
  }

  /**
   * Receives the attempted protocol as given, which may be null when no connection was made.
   */
  public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
    for (EventListener listener : eventListeners) {
      listener.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    }
  }

  public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    for (EventListener listener : eventListeners) {
      listener.connectStart(call, inetSocketAddress, proxy);
    }
  }

  public void connectionAcquired(Call call, Connection connection) {
    for (EventListener listener : eventListeners) {
      listener.connectionAcquired(call, connection);
    }
  }

  public void connectionReleased(Call call, Connection connection) {
    for (EventListener listener : eventListeners) {
      listener.connectionReleased(call, connection);
    }
  }

  /**
   * Listeners get the same address list object, so one that changes it affects those after it.
   */
  public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
    for (EventListener listener : eventListeners) {
      listener.dnsEnd(call, domainName, inetAddressList);
    }
  }

  public void dnsStart(Call call, String domainName) {
    for (EventListener listener : eventListeners) {
      listener.dnsStart(call, domainName);
    }
  }

  public void requestBodyEnd(Call call, long byteCount) {
    for (EventListener listener : eventListeners) {
      listener.requestBodyEnd(call, byteCount);
    }
  }

  public void requestBodyStart(Call call) {
    for (EventListener listener : eventListeners) {
      listener.requestBodyStart(call);
    }
  }

  public void requestHeadersEnd(Call call, Request request) {
    for (EventListener listener : eventListeners) {
      listener.requestHeadersEnd(call, request);
    }
  }

  public void requestHeadersStart(Call call) {
    for (EventListener listener : eventListeners) {
      listener.requestHeadersStart(call);
    }
  }

  public void responseBodyEnd(Call call, long byteCount) {
    for (EventListener listener : eventListeners) {
      listener.responseBodyEnd(call, byteCount);
    }
  }

  public void responseBodyStart(Call call) {
    for (EventListener listener : eventListeners) {
      listener.responseBodyStart(call);
    }
  }

  public void responseHeadersEnd(Call call, Response response) {
    for (EventListener listener : eventListeners) {
      listener.responseHeadersEnd(call, response);
    }
  }

  public void responseHeadersStart(Call call) {
    for (EventListener listener : eventListeners) {
      listener.responseHeadersStart(call);
    }
  }

  /**
   * Forwarded like the cache events above, so listeners that log cache outcomes see this one too.
   */
  public void satisfactionFailure(Call call, Response cacheResponse) {
    for (EventListener listener : eventListeners) {
      listener.satisfactionFailure(call, cacheResponse);
    }
  }

  public void secureConnectEnd(Call call, Handshake handshake) {
    for (EventListener listener : eventListeners) {
      listener.secureConnectEnd(call, handshake);
    }
  }

  public void secureConnectStart(Call call) {
    for (EventListener listener : eventListeners) {
      listener.secureConnectStart(call);
    }
  }

  /**
   * The getter is asked again for each new call, so the listener set can change between calls; a
   * null answer gives a composite that does nothing.
   */
  public static EventListener.Factory factory(final EventListenersGetter eventListenersGetter) {
    return new EventListener.Factory() {
      public EventListener create(Call call) {
        List<EventListener> eventListeners = eventListenersGetter.getEventListeners();
        return new CompositeEventListener(eventListeners != null ? eventListeners : new ArrayList<EventListener>());
      }
    };
  }

  /**
   * Each factory creates a separate listener for this call, so listeners here may keep per-call
   * state without sharing it.
   */
  public static EventListener.Factory factory(final EventListenerFactoriesGetter eventListenersGetter) {
    return new EventListener.Factory() {
      @Override
      public EventListener create(Call call) {
        List<EventListener.Factory> factories = eventListenersGetter.getEventListenerFactories();
        if (factories == null || factories.isEmpty()) {
          // No factories gives an empty composite.
          return new CompositeEventListener(new ArrayList<EventListener>());
        }
        List<EventListener> eventListeners = new ArrayList<>();
        for (EventListener.Factory f : factories) {
          EventListener eventListener = f.create(call);
          // Factories may return null to skip a call; dropping those keeps the forwarding loops
          // free of null checks.
          if (eventListener != null) {
            eventListeners.add(eventListener);
          }
        }
        return new CompositeEventListener(eventListeners);
      }
    };
  }

  /**
   * Called once per call creation, on whatever thread OkHttp creates the call.
   */
  public interface EventListenersGetter {

    List<EventListener> getEventListeners();
  }

  /**
   * Its answer is read on every call creation, and a null or empty list is treated the same way.
   */
  public interface EventListenerFactoriesGetter {

    List<EventListener.Factory> getEventListenerFactories();
  }
}
