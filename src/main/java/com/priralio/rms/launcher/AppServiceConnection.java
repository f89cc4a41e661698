/*
 * Binding callback that takes the service out of a LocalBinder and stores it in the application's
 * rmsService field, then hands the service a reference back to the application. On disconnect the
 * field is set back to null.
 */
package com.priralio.rms.launcher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.priralio.rms.LocalBinder;

final class AppServiceConnection implements ServiceConnection {

    final MyApplication application;

    AppServiceConnection(MyApplication paramMyApplication) {
        super();
        this.application = paramMyApplication;
    }

    public final void onServiceConnected(ComponentName paramComponentName,
            IBinder paramIBinder) {
        // The cast requires the binder to be a LocalBinder; any other binder throws
        // ClassCastException here.
        this.application.rmsService = ((LocalBinder) paramIBinder).getService();
        this.application.rmsService
                .setMyApplicationActivity(this.application);
    }

    public final void onServiceDisconnected(ComponentName paramComponentName) {
        this.application.rmsService = null;
    }
}
