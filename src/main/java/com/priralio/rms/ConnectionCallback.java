/*
 * Callbacks for an operation's lifecycle: start, progress value, finish, error code and cancel;
 * addPacketHandler receives two of them.
 */
package com.priralio.rms;

public interface ConnectionCallback {

    public abstract void onStart();

    public abstract void onProgress(int value);

    public abstract void onFinish();

    public abstract void onError(int value);

    public abstract void onCancel();
}
