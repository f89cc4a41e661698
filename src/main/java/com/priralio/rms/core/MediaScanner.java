/*
 * Asks the media scanner to index one file path. The constructor connects, the connected callback
 * starts the scan, and the completion callback disconnects, so each instance handles a single
 * file.
 */
package com.priralio.rms.core;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanner implements
		MediaScannerConnection.MediaScannerConnectionClient {
	private String path;
	private MediaScannerConnection connection;

	public MediaScanner(Context paramContext, String filePath) {

		this.path = filePath;
		this.connection = new MediaScannerConnection(paramContext, this);
		this.connection.connect();
	}

	@Override
	public final void onMediaScannerConnected() {
		this.connection.scanFile(this.path, null);
	}

	@Override
	public final void onScanCompleted(String path, Uri paramUri) {
		this.connection.disconnect();
	}
}
