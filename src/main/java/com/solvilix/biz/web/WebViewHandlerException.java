package com.solvilix.biz.web;

/**
 * Thrown when a page's handler cannot be built; the page cannot work without it.
 */
public class WebViewHandlerException extends RuntimeException {

    public WebViewHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
