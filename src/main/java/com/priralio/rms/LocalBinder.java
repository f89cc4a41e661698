/*
 * Binder holding an RmsService reference, which getService() hands back unchanged to whoever holds
 * the binder.
 */
package com.priralio.rms;

import android.os.Binder;

public final class LocalBinder extends Binder {
    
    final RmsService service;
    
    public LocalBinder(RmsService service) {
        this.service = service;
    }

    public final RmsService getService() {
        return this.service;
    }
}
