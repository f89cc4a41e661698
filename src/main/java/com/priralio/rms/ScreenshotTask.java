/*
 * Grabs one frame of the captured screen as a bitmap. The constructor used decides whether the
 * bitmap is kept in the bitmap field or written as a JPEG to directory/fileName. VideoEncodeThread
 * calls capture while holding the task's lock and then calls notifyAll on it, so a waiter can read
 * captured and bitmap afterwards.
 */
package com.priralio.rms;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class ScreenshotTask {
	final VideoTxChannel channel;
	boolean captured;
	boolean saveToFile;
	Bitmap bitmap;
	String directory;
	String fileName;

	ScreenshotTask(VideoTxChannel channel) {
		super();

		this.channel = channel;
		captured = false;
		saveToFile = false;
		bitmap = null;
		saveToFile = false;
	}

	ScreenshotTask(VideoTxChannel channel, String directory, String fileName) {
		super();

		this.channel = channel;
		captured = false;
		saveToFile = false;
		bitmap = null;
		saveToFile = true;
		this.directory = directory;
		this.fileName = fileName;
	}

	final boolean capture() {

		try {
			int width = channel.width;
			int height = channel.height;

			// Sized at four bytes per pixel, which is enough for ARGB_8888 and twice what RGB_565
			// needs. For example, 720x1280 gives 3,686,400 bytes.
			ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);

			int capturedBytes = channel.getCapturedScreenData(buffer, 0, buffer.capacity());

			if (capturedBytes < 0) {
				Log.e(VideoTxChannel.TAG, "VideoTxChannel.getCapturedScreenData failed");
				return false;
			}

			Bitmap.Config c = Bitmap.Config.ARGB_8888;

			if (JniContext.getScreenFormat() == PixelFormat.RGB_565) {
				c = Bitmap.Config.RGB_565;
			}

			if (saveToFile) {
				Bitmap bmp = Bitmap.createBitmap(width, height, c);
				bmp.copyPixelsFromBuffer(buffer);
				OutputStream file = new FileOutputStream(new File(directory, fileName));
				try {
					// JPEG quality is 85. The finally block closes the stream even if compress or
					// flush throws.
					bmp.compress(Bitmap.CompressFormat.JPEG, 85, file);
					file.flush();
				} finally {
					file.close();
				}
			}
			else {
				bitmap = Bitmap.createBitmap(channel.width, channel.height, c);
				bitmap.copyPixelsFromBuffer(buffer);
			}

			captured = true;
		}
		catch (Exception ex) {
			// Errors are logged, not thrown, and capture then returns the current value of
			// captured.
			Log.e(VideoTxChannel.TAG, Log.getStackTraceString(ex));
		}

		return captured;
	}
}
