/*
 * Thread object tied to one AudioRxChannel, carrying a deque that holds at most 40 entries and a
 * frame count that starts at 20.
 */
package com.priralio.rms;

import java.util.concurrent.LinkedBlockingDeque;

final class AudioRxThread extends Thread {
    final AudioRxChannel channel;
    private boolean running = true;
    private boolean stopped = false;
    LinkedBlockingDeque queue = new LinkedBlockingDeque(40);
    int frameCount = 20;

    public AudioRxThread(AudioRxChannel audioRxChannel) {
        this.channel = audioRxChannel;
    }

    @Override
    public final void run() {
    }
}
