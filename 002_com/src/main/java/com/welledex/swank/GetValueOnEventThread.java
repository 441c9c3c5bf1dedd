/*
 * Runs a Runnable synchronously on the Swing event thread, so callers can build widgets there and
 * read the results afterwards. Unchecked exceptions from run() reach the caller unchanged.
 */
package com.welledex.swank;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Runs run() on the Swing event thread and waits for it, so the caller can read the fields run()
 * wrote. An exception thrown by run() is rethrown to the caller.
 */
public abstract class GetValueOnEventThread implements Runnable {

    public void execOnThread() {
        // invokeAndWait throws if called from the event thread itself, so in that case run() is
        // called directly.
        if (SwingUtilities.isEventDispatchThread()) {
            run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(this);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // The original exception is unwrapped so callers see it as-is; checked ones are
            // wrapped in a RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }
}
