/*
 * Cancels the held handle unless it is null or already cancelled, then sets the armed flag.
 */
package com.bribetix.applockfingerprint.kolik.helper;

import cancel.Cancellable;

public class LockReleaser {

    private boolean armed;

    private Cancellable handle;

    private static boolean released = false;

    public void release() {
        if (this.handle != null) {
            if (!this.handle.isCancelled()) {
                this.handle.cancel();
            }
        }
        this.armed = true;
    }
}
