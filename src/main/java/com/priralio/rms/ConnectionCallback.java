package com.priralio.rms;

/**
 * Progress callbacks; CommandChannel registers one for sending commands and one for receiving
 * them.
 */
public interface ConnectionCallback {

    public abstract void onStart();

    public abstract void onProgress(int i);

    public abstract void onFinish();

    public abstract void onError(int i);

    public abstract void onCancel();
}
