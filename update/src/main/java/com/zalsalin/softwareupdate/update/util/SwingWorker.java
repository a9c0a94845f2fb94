package com.zalsalin.softwareupdate.update.util;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, then finished() on the event dispatch thread.
 */
public abstract class SwingWorker {
    private final Thread thread;
    private volatile Object value;

    /**
     * @param name the name of the worker thread
     */
    public SwingWorker(String name) {
        thread = new Thread(new Runnable() {
            public void run() {
                value = construct();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        finished();
                    }
                });
            }
        }, name);
    }

    /**
     * The work to do off the event thread; its result is what getValue returns.
     */
    public abstract Object construct();

    /**
     * Called on the event dispatch thread after construct has returned.
     */
    public void finished() {
    }

    /**
     * @return the result of construct, or null while it runs
     */
    public Object getValue() {
        return value;
    }

    public void start() {
        thread.start();
    }
}
