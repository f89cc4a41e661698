/*
 * Static queries about the device and its screen, all answered by native code through JNI.
 */
package com.priralio.rms;

public class JniContext {
	public static native boolean isQualcommIOMX();
	public static native int getHardwareBase();
	public static native int getScreenWidth();
	public static native int getScreenHeight();
	public static native int getScreenFormat();
	public static native boolean isAudioHookAvailable();
}
