/*
 * Posted by RmsUi.startDecoderView. On a non-host service that has a decoder activity, it starts
 * that activity's decoder; otherwise it does nothing.
 */
package com.priralio.rms;

final class DecoderStartTask implements Runnable {
    final RmsUi ui;

    DecoderStartTask(RmsUi rmsUi) {
        ui = rmsUi;
    }

    @Override
    public final void run() {
        if (!ui.service.isServiceHost() && ui.service.getVideoDecoderActivity() != null) {
            ui.service.getVideoDecoderActivity().startDecoder();
        }
    }
}
