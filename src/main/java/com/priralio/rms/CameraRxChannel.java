/*
 * Receives camera video as a VideoRxChannel with channel type 9, which typeToName maps to
 * CAMERARX.
 */
package com.priralio.rms;

public final class CameraRxChannel extends VideoRxChannel {

    public CameraRxChannel(Connection host) {
        super(host, VideoType.VIDEOTYPE_CAMERA);
    }

    @Override
    protected final short getChannelType() {
        return 9;
    }
}
