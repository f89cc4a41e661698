/*
 * Routes handler messages to the service by their what code: 3 passes a MotionEvent from obj, 1
 * passes a string with arg1 as a byte, 2 passes a command string, 4 stops sketching and 5 writes a
 * traffic report. Any other code is ignored after super.handleMessage. Each cast assumes the
 * sender put the matching type in obj; a wrong type throws ClassCastException. Code 5 re-sends
 * itself every 10 seconds only while connected, so the report loop ends at the first tick after a
 * disconnect.
 */
package com.priralio.rms;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

final class ServiceMessageHandler extends Handler {
    
    final RmsService service;
    
    ServiceMessageHandler(RmsService service) {
        this.service = service;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 3: {
                service.handleTouchEvent((MotionEvent) msg.obj);
                break;
            }

            case 1: {
                service.processMessage((String) msg.obj, (byte) msg.arg1);
                break;
            }

            case 2: {
                service.handleCommand((String) msg.obj);
                break;
            }

            case 4: {
                service.stopSketch(false, false);
                break;
            }

            case 5: {
                // periodic traffic report, repeated every 10 seconds while connected
                if (service.isConnected()) {
                    TrafficStats stats = service.trafficStats;
                    TrafficCounters delta;
                    long time = System.currentTimeMillis();
                    // Milliseconds since the previous report; lastUpdateTime is moved forward on
                    // every tick.
                    long duration = time - stats.lastUpdateTime;
                    stats.lastUpdateTime = time;
                    
                    TrafficCounters now = stats.current;
                    TrafficCounters baseline = stats.snapshot;
                    
                    // With no baseline yet, the first report is based on the current totals rather
                    // than a difference; later ticks subtract the previous snapshot category by
                    // category.
                    if (baseline == null) {
                        delta = new TrafficCounters(now.owner, now);
                    } else {
                        delta = new TrafficCounters(now.owner, null);
                        delta.videoTx = now.videoTx.minus(baseline.videoTx);
                        delta.videoRx = now.videoRx.minus(baseline.videoRx);
                        delta.cameraTx = now.cameraTx.minus(baseline.cameraTx);
                        delta.cameraRx = now.cameraRx.minus(baseline.cameraRx);
                        delta.audioTx = now.audioTx.minus(baseline.audioTx);
                        delta.audioRx = now.audioRx.minus(baseline.audioRx);
                        delta.sketchTx = now.sketchTx.minus(baseline.sketchTx);
                        delta.sketchRx = now.sketchRx.minus(baseline.sketchRx);
                        delta.controlTx = now.controlTx.minus(baseline.controlTx);
                        delta.controlRx = now.controlRx.minus(baseline.controlRx);
                        delta.otherTx = now.otherTx.minus(baseline.otherTx);
                        delta.otherRx = now.otherRx.minus(baseline.otherRx);
                    }
                    
                    String report = "";
                    if (delta.videoTx.hasData()) {
                        // Rates divide by milliseconds: count*1000/duration gives per second, and
                        // bytes*8/duration gives bits per ms, which is kbps. Example: 250 frames
                        // and 1,250,000 bytes over 10,000 ms give 25.0 fps and 1000.0 kbps. A zero
                        // duration yields Infinity or NaN, not an exception. The accumulated
                        // startTime is divided by the frame count and then zeroed.
                        report += String.format(" video_tx:{%.1ffps, %.1fkbps, capture=%dms/frame}", (delta.videoTx.count * 1000.0) / duration, (delta.videoTx.bytes * 8.0) / duration, delta.videoTx.count > 0 ? stats.startTime / delta.videoTx.count : 0);
                        stats.startTime = 0;
                    }
                    if (delta.videoRx.hasData()) {
                        report += String.format(" video_rx:{%.1ffps, %.1fkbps}", (delta.videoRx.count * 1000.0) / duration, (delta.videoRx.bytes * 8.0) / duration);
                    }
                    if (delta.cameraTx.hasData()) {
                        report += String.format(" camera_tx:{%.1ffps, %.1fkbps, capture=%dms/frame}", (delta.cameraTx.count * 1000.0) / duration, (delta.cameraTx.bytes * 8.0) / duration, delta.cameraTx.count > 0 ? stats.startTime / delta.cameraTx.count : 0);
                        stats.startTime = 0;
                    }
                    if (delta.cameraRx.hasData()) {
                        report += String.format(" camera_rx:{%.1ffps, %.1fkbps}", (delta.cameraRx.count * 1000.0) / duration, (delta.cameraRx.bytes * 8.0) / duration);
                    }
                    if (delta.audioTx.hasData()) {
                        report += String.format(" audio_tx:{%.1fkbps}", (delta.audioTx.bytes * 8.0) / duration);
                    }
                    if (delta.audioRx.hasData()) {
                        report += String.format(" audio_rx:{%.1fkbps}", (delta.audioRx.bytes * 8.0) / duration);
                    }
                    if (delta.controlTx.hasData()) {
                        // Reported as event counts and whole kilobytes; integer division by 1024
                        // shows anything under 1024 bytes as 0.
                        report += String.format(" input_tx:{%dtimes, %dkbytes}", delta.controlTx.count, delta.controlTx.bytes / 1024);
                    }
                    if (delta.controlRx.hasData()) {
                        report += String.format(" input_rx:{%dtimes, %dkbytes}", delta.controlRx.count, delta.controlRx.bytes / 1024);
                    }
                    if (delta.sketchTx.hasData()) {
                        report += String.format(" sketch_tx:{%dtimes, %dkbytes}", delta.sketchTx.count, delta.sketchTx.bytes / 1024);
                    }
                    if (delta.sketchRx.hasData()) {
                        report += String.format(" sketch_rx:{%dtimes, %dkbytes}", delta.sketchRx.count, delta.sketchRx.bytes / 1024);
                    }

                    // Taken after the deltas are built, so the next tick covers only the next
                    // interval.
                    stats.snapshot = new TrafficCounters(stats, stats.current);
                    
                    // Whole seconds since the session started, not since the last report.
                    report += String.format(" duration=%dsecs", (time - stats.sessionStartTime) / 1000);
                    RmsService.getInstance().writeLog(report);
                    
                    service.handler.sendEmptyMessageDelayed(5, 10000);
                }
            }
        }
    }
}
