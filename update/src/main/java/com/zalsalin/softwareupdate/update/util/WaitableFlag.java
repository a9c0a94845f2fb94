/*
 * A boolean flag that threads can set, clear and wait on. raise and lower change it under the
 * flag's own monitor and wake all waiters, and wait blocks until the flag holds the wanted value
 * or the timeout passes.
 */
package com.zalsalin.softwareupdate.update.util;

import java.util.concurrent.atomic.AtomicBoolean;

public class WaitableFlag {
    private final AtomicBoolean isSignaled =  new AtomicBoolean(); 

    public void raise() {
        synchronized ( isSignaled ) {
            isSignaled.set(true);
            isSignaled.notifyAll();
        }
    }

    public void wait(int timeoutMillis, boolean value) {
        try {
            synchronized ( isSignaled ) {
                long t0 = System.currentTimeMillis();
                long deltaT = 0;
                // The loop absorbs spurious wakeups and recomputes the remaining time; a timeout
                // of zero or less returns at once. A timeout looks the same as success, so callers
                // check get() afterwards.
                while ( isSignaled.get() != value && deltaT < timeoutMillis) {
                    isSignaled.wait(timeoutMillis - deltaT);
                    deltaT =  System.currentTimeMillis() - t0;
                }
            }
        } catch ( InterruptedException e ) {
            // Restores the interrupt status and returns early.
            Thread.currentThread().interrupt();
        }
    }

    public void lower() {
        synchronized ( isSignaled ) {
            isSignaled.set(false);
            isSignaled.notifyAll();
        }
    }

    public boolean get() {
        return isSignaled.get();
    }
}
