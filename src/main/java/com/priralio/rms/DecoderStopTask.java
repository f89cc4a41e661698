/*
 * Posted by RmsUi.stopDecoderView. On a non-host service that has a decoder activity, it stops
 * that activity's decoder; otherwise it does nothing.
 */
package com.priralio.rms;

final class DecoderStopTask implements Runnable {
    final RmsUi ui;

    DecoderStopTask(RmsUi rmsUi) {
        ui = rmsUi;
    }

    @Override
    public final void run() {
        if (!ui.service.isServiceHost() && ui.service.getVideoDecoderActivity() != null) {
            ui.service.getVideoDecoderActivity().stopDecoder();
        }
    }
}
