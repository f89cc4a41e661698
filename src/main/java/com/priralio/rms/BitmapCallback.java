/*
 * Single-method callback through which a Bitmap result is handed to its implementer.
 */
package com.priralio.rms;

import android.graphics.Bitmap;

public interface BitmapCallback {
    public void onBitmap(Bitmap bitmap);
}
