/*
 * run drives the whole session on this thread. It opens the encoder and audio source, starts
 * capture, and loops over processAudio and applyPauseState. It then calls deinit and wakes any
 * thread waiting on the channel's wait lock. pause and unpause may be called from other threads;
 * they only flip a flag guarded by lock, which the loop checks between reads. The thread works
 * directly on the channel's audio fields (recorder, buffers, dump streams), so the channel holds
 * the configuration while this thread controls the session's lifetime.
 */
package com.priralio.rms;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runs one audio transmit session for its channel. It opens the encoder and the audio source, then
 * loops reading and encoding until it is interrupted or the channel is detached, then tears
 * everything down. Audio input 2 uses the hook-client path instead of an AudioRecord.
 */
final class CodecThread extends Thread {
    /**
     * Monitor guarding paused; applyPauseState waits on it and unpause notifies it.
     */
    private Object lock = new Object();
    private boolean paused = false;
    final AudioTxChannel channel;

    CodecThread(AudioTxChannel audioTxChannel) {
        this.channel = audioTxChannel;
    }

    // Blocks while paused; the recorder is stopped for the duration and restarted afterwards.
    private void applyPauseState() {
        synchronized (lock) {
            // Remembers whether this call stopped the recorder, so it is restarted only in that
            // case, even though paused may change while waiting.
            boolean pausedState = paused;
            if (pausedState) {
                Log.i(AudioTxChannel.logTag, "mAudioRecorder.stop");
                if (channel.audioInput != 2) {
                    try {
                        channel.audioRecord.stop();
                    } catch (IllegalStateException e) {
                        Log.e(AudioTxChannel.logTag, Log.getStackTraceString(e));
                    }
                }
            }
            // The loop guards against spurious wakeups. An interrupt ends the wait early and is
            // kept, so the run loop's interrupted() check ends the session.
            while (paused) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    interrupt();
                    break;
                }
            }
            if (pausedState) {
                Log.i(AudioTxChannel.logTag, "mAudioRecorder.startRecording");
                if (channel.audioInput != 2) {
                    try {
                        channel.audioRecord.startRecording();
                    } catch (IllegalStateException e) {
                        Log.e(AudioTxChannel.logTag, Log.getStackTraceString(e));
                    }
                }
            }
        }
    }

    /**
     * Returns whether capture started: on the hook path the hook client's start result, otherwise
     * whether startRecording ran without throwing. Dump files are opened only on the recorder
     * path, and a failure to open one is printed but does not change the result.
     */
    private boolean startCodec() {
        boolean ok = false;
        boolean startCh = false;
        if (channel.audioInput == 2) {
            startCh = AudioTxChannel.startAudioHookClient();
            if (startCh) {
                ok = true;
            }
        } else {
            try {
                channel.audioRecord.startRecording();
                ok = true;
            } catch (IllegalStateException e) {
                Log.e(AudioTxChannel.logTag, Log.getStackTraceString(e));
            }
            if (channel.dumpEnabled) {
                try {
                    channel.dumpStream = new FileOutputStream(channel.dumpPath);
                    Log.i(AudioTxChannel.logTag, "opened " + channel.dumpPath);
                } catch (FileNotFoundException e2) {
                    e2.printStackTrace();
                }
            }
            if (channel.dumpWaveEnabled) {
                try {
                    channel.wavDumpStream = new FileOutputStream(channel.wavDumpPath);
                    Log.i(AudioTxChannel.logTag, "opened " + channel.wavDumpPath);
                } catch (FileNotFoundException e3) {
                    e3.printStackTrace();
                }
            }
        }
        return ok;
    }

    private void deinit() {
        Log.e(AudioTxChannel.logTag, "AudioTxChannel.CodecThread.deinit, mAudioInput = " + channel.audioInput);
        if (channel.audioInput == 2) {
            AudioTxChannel.stopAudioHookClient();
        }
        // A failing stop is only logged, so release still runs.
        if (channel.audioRecord != null) {
            try {
                channel.audioRecord.stop();
            } catch (IllegalStateException e2) {
                Log.i(AudioTxChannel.logTag, e2.toString());
            }
            channel.audioRecord.release();
        }
        // The encoder is closed whether or not a recorder was created.
        channel.closeAudioEncoder();
        if (channel.dumpStream != null) {
            try {
                channel.dumpStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (channel.wavDumpStream != null) {
            try {
                channel.wavDumpStream.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Returns a negative encoder result to end the session, and 0 otherwise.
     */
    private int processAudio() throws InterruptedException {
        if (channel.audioInput == 2) {
            synchronized (channel.sendThread) {
                wait();
            }
        } else {
            // Reads at most minBufferSize bytes; a zero or negative read skips encoding and
            // returns 0, so the loop simply tries again.
            int size = channel.audioRecord.read(channel.scratchBuffer, channel.minBufferSize);
            if (size > 0) {
                int result = channel.encodeAudio(channel.scratchBuffer, size, 0, false);
                if (result < 0) {
                    Log.i(AudioTxChannel.logTag, "encodeAudio return  " + result);
                    return result;
                }
                // Waits up to 3 s for a free packet; on timeout no encoder data is fetched or sent
                // for this read.
                Packet pk = channel.takeSendBuffer();
                if (pk != null) {
                    int encoded = channel.getAudioEncoderData(pk.buffer, 0, 8192);
                    // Position 0 and limit encoded make the packet expose exactly the encoded
                    // bytes, at most 8192.
                    pk.buffer.position(0);
                    pk.buffer.limit(encoded);
                    // Hands the filled packet to the connection, which does nothing once the
                    // channel is closed.
                    channel.releaseBuffer(pk);
                }
                if (channel.wavDumpStream != null) {
                    try {
                        channel.wavDumpStream.write(channel.scratchBuffer.array(), 0, size);
                        Log.i(AudioTxChannel.logTag, "write " + size + " bytes to " + channel.wavDumpPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Takes effect only at the next applyPauseState, after the current read and encode finish.
     */
    public final void pause() {
        synchronized (lock) {
            paused = true;
        }
    }

    /**
     * Clears the flag and wakes the thread blocked in applyPauseState.
     */
    public final void unpause() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    @Override
    public final void run() {
        // The wait lock must exist before any notifyWaiters call, otherwise the notify is skipped.
        channel.createWaitLock();
        Log.i(AudioTxChannel.logTag, "openAudioEncoder, mAudioInput=" + channel.audioInput + ", mAudioCodec=" + channel.audioCodec + ", mEncodingQuality=" + channel.encodingQuality);
        boolean ok;
        // On the hook path the sample rate comes from the hook client before the encoder is opened
        // with it.
        if (channel.audioInput == 2) {
            ok = AudioTxChannel.openAudioHookClient();
            if (ok) {
                channel.sampleRate = AudioTxChannel.getAudioHookClientSampleRate();
                ok = channel.openAudioEncoder(channel.audioCodec, channel.sampleRate, channel.channelCount, channel.encodingQuality);
                // The hook client's volume state is seeded from the music stream volume when
                // system volume is used, and from zero otherwise.
                if (RmsService.useSystemVolume) {
                    AudioTxChannel.setAudioVolumeState(((AudioManager) RmsService.getInstance().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC), 0);
                } else {
                    AudioTxChannel.setAudioVolumeState(0, 0);
                }
            }
        } else {
            ok = channel.openAudioEncoder(channel.audioCodec, channel.sampleRate, channel.channelCount, channel.encodingQuality);
            if (ok) {
                int channelConfig;
                // A channel count of 1 records mono; any other count records stereo.
                if (channel.channelCount == 1) {
                    channelConfig = AudioFormat.CHANNEL_IN_MONO;
                } else {
                    channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                }
                // The recorder, the scratch buffer and each read all use the platform minimum
                // buffer size for this rate, channel layout and PCM format, so one read fits in
                // one scratch buffer.
                channel.minBufferSize = AudioRecord.getMinBufferSize(channel.sampleRate, channelConfig, channel.pcmFormat);
                channel.scratchBuffer = ByteBuffer.allocateDirect(channel.minBufferSize);
                Log.i(AudioTxChannel.logTag, "AudioTxChannel : samplingrate: " + channel.sampleRate + ", channel:" + channel.channelCount + ", mAudioMinBufferSize=" + channel.minBufferSize + ", mAudioSampleBuffer=" + channel.scratchBuffer);
                channel.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, channel.sampleRate, channelConfig, channel.pcmFormat, channel.minBufferSize);
            }
        }
        // On open failure the channel reports the exception and waiters are woken.
        if (!ok) {
            Log.e(AudioTxChannel.logTag, "initCodec failed");
            channel.onChannelException();
            channel.notifyWaiters();
        } else {
            // The service receives the final audio parameters before capture starts.
            RmsService.getInstance().configureAudio(channel.sampleRate, channel.channelCount, channel.pcmFormat, channel.audioCodec, channel.encodingQuality);
            if (startCodec()) {
                loop:
                while (!interrupted() && !channel.isDetached()) {
                    try {
                        if (AudioTxChannel.verbose) {
                            Log.i(AudioTxChannel.logTag, "AudioTxChannel.CodecThread.process start");
                        }
                        if (processAudio() < 0) {
                            Log.e(AudioTxChannel.logTag, "AudioTxChannel.CodecThread.process error");
                            break;
                        }
                        applyPauseState();
                    } catch (InterruptedException e3) {
                        Log.i(AudioTxChannel.logTag, "AudioTxChannel.CodecThread interrupted");
                        break loop;
                    } catch (Exception e) {
                        Log.e(AudioTxChannel.logTag, "AudioTxChannel.CodecThread exception: " + Log.getStackTraceString(e));
                        break loop;
                    }
                }
                try {
                    // An interrupt during this pause is swallowed, so teardown always proceeds.
                    Thread.sleep(700);
                } catch(InterruptedException ex) {
                }
                deinit();
                channel.notifyWaiters();
            } else {
                Log.e(AudioTxChannel.logTag, "startCodec failed");
                // On a start failure the channel reports the exception, and the encoder and source
                // are torn down before waiters are woken.
                channel.onChannelException();
                deinit();
                channel.notifyWaiters();
            }
        }
    }
}
