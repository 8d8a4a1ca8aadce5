package com.solvilix.lib.anr;

/**
 * The error an ANR is reported with: carries the blocked thread's stack as its own.
 */
public class ApplicationNotResponding extends RuntimeException {

    private final Thread thread;

    public ApplicationNotResponding(String message, Thread thread) {
        super(message);
        this.thread = thread;
        setStackTrace(thread.getStackTrace());
    }

    public Thread getThread() {
        return thread;
    }
}
