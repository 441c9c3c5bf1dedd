/*
 * Subclasses put the work in run(). Called off the event thread, execOnThread returns before run()
 * has run, so run()'s effects can't be read right after the call.
 */
package com.welledex.swank;

import javax.swing.SwingUtilities;

/**
 * Runs run() on the Swing event thread without waiting: at once when already there, else queued.
 */
public abstract class UpdateOnEventThread implements Runnable {

    public void execOnThread() {
        if (SwingUtilities.isEventDispatchThread()) run();
        else SwingUtilities.invokeLater(this);
    }
}
