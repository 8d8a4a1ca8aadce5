package com.solvilix.biz.common;

/**
 * Base of the events posted through event.ListenerRegistry.
 */
public abstract class BaseEvent {
}
