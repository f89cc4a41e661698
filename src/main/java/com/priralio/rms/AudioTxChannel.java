/*
 * Sends locally encoded audio. Buffers are borrowed from the base channel's send queue through
 * getFreeBuffer and returned through addUsedBuffer, which either releases them with data or
 * requeues them unsent. The borrowed packet is cached in sendBuffer, so repeated getFreeBuffer
 * calls return the same buffer until it is used.
 */
package com.priralio.rms;

import android.media.AudioRecord;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

// 오디오 센딩 관련 처리를 담당
public class AudioTxChannel extends MediaChannel {
	static String logTag = "RMS";
	protected static boolean verbose = false;
	int sampleRate = 48000;
	int channelCount = 2;
	int pcmFormat = 2;
	int minBufferSize;
	
	protected int audioInput = 2;
	protected int audioCodec = 3;
	protected int encodingQuality = 3;
	
	boolean dumpEnabled = false;
	String dumpPath = "/sdcard/dump.tx.ogg";
	FileOutputStream dumpStream = null;
	
	boolean dumpWaveEnabled = false;
	String wavDumpPath = "/sdcard/dump.tx.wave.raw";
	FileOutputStream wavDumpStream = null;
	
	AudioRecord audioRecord;
	TrafficStats trafficStats = RmsService.getInstance().getTrafficStats();
	
	protected CodecThread sendThread = new CodecThread(this);
	ByteBuffer scratchBuffer;
	
	Packet sendBuffer = null;
	
	public AudioTxChannel(Connection connection) {
		super(connection);
		
		connection.addPacketHandler(this, trafficStats.current.audioTx, trafficStats.current.audioRx);
		trafficStats.current.audioTx.startTime = SystemClock.elapsedRealtime();
		
		// createQueue runs before sendThread.start(), so the queue exists before the send thread
		// runs.
		createQueue(10, 8192);
		
		sendThread.start();
	}
	
	@Override
	protected final short getChannelType() {
		// Channel type 3 is the value RmsActivity.refreshButtons checks for the share-my-sound
		// button.
		return 3;
	}
	
	@Override
	protected final void forwardData(ByteBuffer source) throws InterruptedException {
		// There is no receive-side processing; incoming packets go straight to the base channel.
		super.forwardData(source);
	}
	
	public int getBufferOffset() {
		return 0;
	}
	
	public ByteBuffer getFreeBuffer() {
		ByteBuffer buffer = null;
		try {
			if (sendBuffer == null)
				sendBuffer = takeSendBuffer();
			// If takeSendBuffer yields null, the caller gets null and nothing is cached.
			if (sendBuffer != null)
				buffer = sendBuffer.buffer;
		}catch (Exception ex) {
			Log.i(logTag, Log.getStackTraceString(ex));
			close();
			buffer = null;
		}
		return buffer;
	}
	
	public void addUsedBuffer(ByteBuffer buffer,int size) {
		if (size == 0) {
			// 데이터가 없으면 버퍼를 전송하지 않고 되돌린다.
			try {
				// ByteBuffer.equals compares remaining contents, not identity. When the check
				// fails, the buffer is wrapped in a new Packet and requeued anyway.
				if (sendBuffer != null && sendBuffer.buffer.equals(buffer)) {
					requeueBuffer(sendBuffer);
					sendBuffer = null;
				} else {
					Log.i(logTag, "mSendBuffer is different...");
					requeueBuffer(new Packet(this, buffer));
				}
			}catch (InterruptedException ex) {
				close();
			}
		}else {
			if (verbose)
				Log.i(logTag, this.toString() + "new data size "+size);
			
			if (dumpStream != null) {
				try {
					// array() needs a heap-backed buffer; dumpStream is open only when dumpEnabled
					// is set and the file could be opened.
					dumpStream.write(buffer.array(), 0, size);
					Log.i(logTag, "write "+size+" bytes to "+dumpPath);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			
			try {
				// limit marks the first size bytes as the encoded payload before releaseBuffer
				// takes the packet.
				buffer.limit(size);
				if (sendBuffer != null && sendBuffer.buffer.equals(buffer)) {
					releaseBuffer(sendBuffer);
					sendBuffer = null;
				} else {
					Log.i(logTag, "mSendBuffer is different...");
					releaseBuffer(new Packet(this, buffer));
				}
			}catch (Exception ex) {
				close();
			}
		}
	}
	
	@Override
	protected final void close() {
		// Unlike AudioRxChannel.close, there is no isDetached guard. The base close runs last,
		// after the send thread is interrupted and waitForSignal returns.
		trafficStats.current.audioTx.onCancel();
		
		sendThread.interrupt();
		
		waitForSignal();
		
		super.close();
	}
	
	@Override
	protected final void pause() {
		super.pause();
		sendThread.pause();
	}
	
	@Override
	protected final void resume() {
		super.resume();
		sendThread.unpause();
	}
	
	/**
	 * Native encoder and audio-hook bindings, implemented through JNI.
	 */
	public native boolean openAudioEncoder(int codec, int samplingRate, int channel, int pcm);
	public native int encodeAudio(ByteBuffer data, int bytesToEncode, int offset, boolean channelEnd);
	public native void closeAudioEncoder();
	public native int getAudioEncoderData(ByteBuffer buffer, int offset, int length);
	
	public native static boolean openAudioHookClient();
	public native static int getAudioHookClientOutputFormat();
	public native static int getAudioHookClientSampleRate();
	public native static boolean startAudioHookClient();
	public native static void stopAudioHookClient();
	public native static boolean setAudioVolumeState(int enable, int volume);
	public native static boolean isAdudioPlaying();
}
