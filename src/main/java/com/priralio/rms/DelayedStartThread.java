/*
 * Background thread that waits two seconds, going on even if interrupted, then registers a
 * device-info request on the builder with its flag set to false.
 */
package com.priralio.rms;

final class DelayedStartThread extends Thread {
    final UdpConnectionBuilder builder;

    DelayedStartThread(UdpConnectionBuilder builder) {
        this.builder = builder;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        builder.registerRequest(new DeviceInfoMessage(builder, false));
    }
}
