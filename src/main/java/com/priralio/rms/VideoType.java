/*
 * Kinds of video source; VideoEncodeThread uses VIDEOTYPE_CAMERA to choose a longer startup delay.
 */
package com.priralio.rms;

public enum VideoType {
	VIDEOTYPE_VIDEO, VIDEOTYPE_CAMERA
}
