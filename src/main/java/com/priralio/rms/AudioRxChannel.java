/*
 * Receives audio packets for one connection and joins each frame's fragments into a pooled codec
 * buffer. Complete frames go to the decode thread. Two fixed pools of 40 buffers circulate:
 * codecBufferQueue holds 8 KB direct buffers for compressed input, and renderBufferQueue holds 32
 * KB heap buffers for decoded PCM. getFreeBuffer lends out one render buffer at a time, and
 * addUsedBuffer takes it back, handing it to the render thread when it holds data or to the pool
 * when it is empty. Pause, resume and close are passed on to the worker threads after the base
 * channel.
 */
package com.priralio.rms;

import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

// 오디오가 수신되는 경우에 대한 처리를 담당하매
public class AudioRxChannel extends MediaChannel {
	static String logTag = "RMS";
	static boolean verbose = false;
	
	/**
	 * Defaults, kept when the "audio" config section is missing or lacks the matching key.
	 */
	int sampleRate = 48000;
	int channelCount = 2;
	int pcmFormat = 2;
	int quality = 5;
	
	int codec = 3;
	TrafficStats trafficStats = RmsService.getInstance().getTrafficStats();
	
	// 수신된 오디오 정보 dump 여부
	final boolean dumpOggEnabled = false;
	String oggDumpPath = "/sdcard/dump.rx.ogg";
	
	// 디코딩된 PCM 정보 dump 여부
	final boolean dumpWaveEnabled = false;
	String waveDumpPath = "/sdcard/dump.rx.wave.raw";
	
	AudioRxThread decodeWorker = null;
	// 코덱 입력용 빈 버퍼 queue
	LinkedBlockingDeque codecBufferQueue;
	// 디코딩 worker thread
	AudioDecodeThread decodeThread;
	// 디코딩된 PCM을 출력하는 thread
	AudioRenderThread renderThread;
	// queue에서 current 버퍼 참조
	ByteBuffer currentFreeBuffer;
	// 디코딩 출력용 빈 버퍼 queue
	LinkedBlockingDeque renderBufferQueue;
	ByteBuffer scratchBuffer = ByteBuffer.allocateDirect(32768);
	
	public AudioRxChannel(Connection connection) {
		super(connection);
		
		connection.addPacketHandler(this, trafficStats.current.audioTx, trafficStats.current.audioRx);
		
		// 채널 시작 시간 기록
		trafficStats.current.audioRx.startTime = SystemClock.elapsedRealtime();
		
		try {
			// A missing section is only logged; the defaults stay and the buffer pools below are
			// still built.
			JSONObject desc = connection.getConfigSection("audio");
			if (desc == null) {
				Log.e(logTag, "video description is null");
			}else {
				if (desc.has("codec"))
					codec = desc.getInt("codec");
				if (desc.has("samplingrate"))
					sampleRate = desc.getInt("samplingrate");
				if (desc.has("channel"))
					channelCount = desc.getInt("channel");
				if (desc.has("pcm"))
					pcmFormat = desc.getInt("pcm");
				if (desc.has("quality"))
					quality = desc.getInt("quality");
				
				
				Log.i(logTag, String.format("AudioRxChannel: codec=%d, %dkHz, %dch, pcm=%d, q=%d",
					codec, sampleRate, channelCount, pcmFormat, quality
				));
			}
			
			// Both pools are filled exactly to their capacity of 40, so put never blocks here. If
			// getInt above throws, for example on a non-integer value, the catch skips this code
			// and both queues stay null.
			codecBufferQueue = new LinkedBlockingDeque(40);
			for (int i = 0; i < 40; i++) {
				ByteBuffer buffer = ByteBuffer.allocateDirect(8192);
				codecBufferQueue.put(buffer);
			}
			
			renderBufferQueue = new LinkedBlockingDeque(40);
			for (int i = 0; i < 40; i++) {
				ByteBuffer buffer = ByteBuffer.allocate(32768); // 32KB
				renderBufferQueue.put(buffer);
			}
		}catch (Exception ex) {
			Log.e(logTag, Log.getStackTraceString(ex));
		}
		
		decodeWorker = new AudioRxThread(this);
		
		decodeThread = new AudioDecodeThread(this);
		decodeThread.start();
		
		renderThread = new AudioRenderThread(this);
	}
	
	@Override
	protected final short getChannelType() {
		return 2;
	}
	
	@Override
	protected final void forwardData(ByteBuffer source) throws InterruptedException {
		// While detached or paused, packets go straight to the base channel and are not decoded.
		if (isDetached() || isPaused())
			super.forwardData(source);
		else {
			// peek leaves the buffer at the head of the queue, so later fragments of one frame
			// keep filling the same buffer until the last fragment arrives.
			ByteBuffer codecBuffer = (ByteBuffer)codecBufferQueue.peek();
			if (codecBuffer == null)
			{
				Log.e(logTag, this.toString()+" mCodecBufferQueue underrun...seq="+source.getShort(2));
				super.forwardData(source);
			}else {
				int size = source.remaining();
				
				// A frame's fragments together must fit in 8192 bytes, or put throws
				// BufferOverflowException.
				codecBuffer.put(source);
				
				super.forwardData(source);
				
				if (verbose)
					Log.i(logTag, this.toString()+" newData size="+size+", seq="+source.getShort(2)+
						" mCodecBufferQueue = "+codecBufferQueue.size()+" mRenderBufferQueue = "+renderBufferQueue.size());
				
				// 마지막 조각이면 모은 데이터를 디코딩 thread로 넘긴다.
				if ((source.get(1) & 0x80) != 0) {
					// Flips the filled buffer for reading: fragments of 1200 and 800 bytes leave
					// position 2000, so limit becomes 2000 and position 0.
					codecBuffer.limit(codecBuffer.position());
					codecBuffer.position(0);
					
					// take removes the head buffer peeked above, so the next frame starts in the
					// following buffer.
					codecBufferQueue.take();
					decodeThread.enqueue(codecBuffer);
				}
			}
		}
	}
	
	public void addUsedBuffer(ByteBuffer buffer, int size) {
		if (verbose)
			Log.d(logTag, "AudioRxChannel addUsedBuffer size = "+size);
		
		// Clearing the cached buffer makes the next getFreeBuffer take a new one from
		// renderBufferQueue.
		currentFreeBuffer = null;
		
		// Position 0 and limit size mark the first size bytes as the PCM to play.
		buffer.position(0);
		buffer.limit(size);
		
		try {
			// A size of zero means there is no PCM, so the buffer returns straight to the pool
			// instead of going to the render thread.
			if (size > 0)
				renderThread.enqueue(buffer);
			else
				renderBufferQueue.put(buffer);
		} catch (InterruptedException ex) {
			close();
			Log.i(logTag, Log.getStackTraceString(ex));
		}
	}
	
	public int getBufferOffset() {
		return 0;
	}
	
	public ByteBuffer getFreeBuffer() {
		ByteBuffer buffer = null;
		
		try {
			// Each call returns the same render buffer until addUsedBuffer releases it; take
			// blocks while the pool is empty.
			if (currentFreeBuffer == null) {
				currentFreeBuffer = (ByteBuffer)renderBufferQueue.take();
			}
			buffer= currentFreeBuffer;
		}catch (InterruptedException ex) {
			// On interruption the channel closes and the caller gets null.
			close();
			Log.i(logTag, Log.getStackTraceString(ex));
			buffer = null;
		}
		
		return buffer;
	} 
	
	@Override
	protected final void close() {
		if (!isDetached()) {
			super.close();
			
			trafficStats.current.audioRx.onCancel();
			
			renderThread.interrupt();
			decodeThread.interrupt();
			
			waitForSignal();
		}
	}
	
	@Override
	protected final void pause() {
		super.pause();
		// Only the render thread is paused here, because forwardData already skips decoding while
		// isPaused is true.
		renderThread.pause();
	}
	
	@Override
	protected final void resume() {
		super.resume();
		renderThread.unpause();
	}
	
	/**
	 * Native decoder bindings, implemented through JNI.
	 */
	public native boolean openAudioDecoder(int codec, int samplingRate, int channel, int pcm);
	public native int decodeAudio(ByteBuffer data, int bytesToDecode, int offset, boolean channelEnd);
	public native void closeAudioDecoder();
	public native int getAudioSamplingRate();
	public native int getAudioChannelCount();
	public native int getAudioDecoderData(ByteBuffer buffer, int offset, int length);
}
