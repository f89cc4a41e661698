/*
 * Worker thread that turns queued encoded audio buffers into decoded PCM for the channel's render
 * thread. It first creates the channel's wait lock and opens the decoder; if opening fails it
 * reports the exception, wakes waiters and stops. Each loop pass decodes one buffer taken from its
 * own queue and returns that buffer to the channel's codec pool. It then takes an empty buffer
 * from the render pool, fills it with decoded output and hands it to the render thread. On exit it
 * pauses, closes the decoder, clears both input queues and wakes waiters last, so a waiter sees
 * the decoder already closed.
 */
package com.priralio.rms;

import android.util.Log;

import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

final class AudioDecodeThread extends Thread
{
    final AudioRxChannel channel;
    LinkedBlockingDeque queue       = null;
    FileOutputStream    outputStream= null;

    public AudioDecodeThread(AudioRxChannel audioRxChannel)
    {
        // Bounded to 40 buffers, so enqueue blocks the producer once 40 undecoded buffers are
        // waiting.
        queue   = new LinkedBlockingDeque(40);
        channel = audioRxChannel;
    }
    public final void enqueue(ByteBuffer buf) throws InterruptedException
    {
        // Blocks while the queue is full; an interrupt during that wait surfaces as
        // InterruptedException to the caller.
        queue.put(buf);
    }
    
    public final void run()
    {
        channel.createWaitLock();
        Log.d(AudioRxChannel.logTag, "AudioRxChannel initChannel");
        // The decoder is opened on this thread, so the decode and close calls below run on the
        // same thread that opened it.
        if( !channel.openAudioDecoder(channel.codec, channel.sampleRate, channel.channelCount, channel.pcmFormat) )
        {
            Log.e(AudioRxChannel.logTag, "AudioRxChannel initChannel failed");
            channel.onChannelException();
            channel.notifyWaiters();
            return;
        }       
        
        while (true) {
            // Checked only between buffers; a thread blocked in take() leaves through the
            // InterruptedException handler instead.
            if (interrupted() || channel.isDetached()) {
                break;
            }
            
            try {
                ByteBuffer byteBuffer = (ByteBuffer) queue.take();
                if (AudioRxChannel.verbose)
                    Log.d(AudioRxChannel.logTag, "AudioRxChannel decode start " + byteBuffer.limit() + " bytes");
                // The readable window is passed as offset and length, e.g. position 4 and limit
                // 100 give offset 4 and length 96; note that decodeAudio takes length before
                // offset.
                int offset = byteBuffer.position();
                int length = byteBuffer.remaining();
                
                int ret = channel.decodeAudio(byteBuffer, length, offset, false);
                if (ret < 0)
                    Log.e(AudioRxChannel.logTag, "decodeAudio error");
        
                if (ret < 0) {
                    Log.e(AudioRxChannel.logTag, "AudioRxChannel decode return " + ret);
                }
        
                if (AudioRxChannel.verbose)
                    Log.d(AudioRxChannel.logTag, "AudioRxChannel decode done");

                // The buffer is reset to its full capacity before it goes back to the codec pool,
                // so whoever fills it next can use every byte, not only the last window.
                byteBuffer.limit(byteBuffer.capacity());
                byteBuffer.position(0);
                channel.codecBufferQueue.put(byteBuffer);
                
                // Blocks until a render buffer is free, so a slow render thread throttles
                // decoding.
                byteBuffer = (ByteBuffer) channel.renderBufferQueue.take();
                // Asks for up to a full buffer of decoded data, starting at index 0, and gets the
                // byte count actually written.
                int bytesRead = channel.getAudioDecoderData(byteBuffer, 0, byteBuffer.capacity());

                // Limit is the decoded byte count, so the render thread reads only fresh data,
                // e.g. 1920 bytes written into a 4096-byte buffer gives limit 1920.
                byteBuffer.limit(bytesRead);
                byteBuffer.position(0);
                
                // Only a buffer holding decoded bytes goes to the render thread; an empty result
                // goes straight back to the render pool so no buffer is lost.
                if( bytesRead > 0 ) {
                    channel.renderThread.enqueue(byteBuffer);
                } else {
                    channel.renderBufferQueue.put(byteBuffer);
                }
            } catch (InterruptedException e) {
                Log.i(AudioRxChannel.logTag, "AudioRxChannel interrupted");
                break;
            } catch (Exception e) {
                Log.e(AudioRxChannel.logTag, "AudioRxChannel exception: " + Log.getStackTraceString(e));
                break;
            }
        }
        
        Log.d(AudioRxChannel.logTag, "AudioRxChannel deinitChannel");
        
        try {
            // Pauses 200 ms before closing the decoder; an interrupt during the pause is ignored
            // and shutdown goes on.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            ;
        }
        
        channel.closeAudioDecoder();
        
        queue.clear();
        
        channel.codecBufferQueue.clear();
        
        channel.notifyWaiters();
    }
}
