/*
 * Sends camera video as a VideoTxChannel with channel type 10, which typeToName maps to CAMERATX.
 */
package com.priralio.rms;

public final class CameraTxChannel extends VideoTxChannel {

    public CameraTxChannel(Connection host) {
        super(host, VideoType.VIDEOTYPE_CAMERA);
    }

    @Override
    protected final short getChannelType() {
        return 10;
    }
}
