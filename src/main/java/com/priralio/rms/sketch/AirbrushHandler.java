/*
 * Sprays airbrush dots onto the owner's canvas. setup builds a circular mask and a square spray
 * bitmap from the brush radius. drawSpray scatters random dots, clips them to the circle and
 * stamps the disc centred on a point. scheduleSpray starts a self-repeating message that sprays at
 * the owner's last touch point until cancelSpray removes it.
 */
package com.priralio.rms.sketch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.priralio.rms.core.DisplayUtil;

final class AirbrushHandler extends Handler {

	final SketchPainter owner;
    
    final float dotWidth = 1.6f;
    
    Paint dotPaint = null;
    Bitmap maskBitmap = null;

    Bitmap sprayBitmap = null;
    Canvas dotCanvas = null;
    
    final int messageSpray = 1;
    /**
     * Delay between repeated sprays while the finger stays down; the first spray is sent with no
     * delay.
     */
    final long sprayIntervalMs = 85/*Ms*/;
    
    int radius;
    int dotCount;

    AirbrushHandler(SketchPainter owner) {
    	this.owner = owner;
     }
    
    final void scheduleSpray() {
    	sendEmptyMessageDelayed(messageSpray, 0);
    }
    
    final void drawSpray(float x, float y, Canvas canvas, View host) {
    	// Clears the previous spray so each stamp holds only new dots; setup leaves dotCanvas
    	// bound to sprayBitmap, so setup must run first.
    	dotCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
    	dotPaint.setXfermode(null);
    	for (int i = 0; i < dotCount; ++i) {
    		dotCanvas.drawPoint((int)(Math.random() * sprayBitmap.getWidth()), (int)(Math.random() * sprayBitmap.getHeight()), dotPaint);
    	}
		// DST_IN keeps dot pixels only where the mask circle is opaque, turning the square of dots
		// into a disc.
		dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		dotCanvas.drawBitmap(maskBitmap, 0, 0, dotPaint);
		dotPaint.setXfermode(null);
		
		canvas.drawBitmap(sprayBitmap, x - radius, y - radius, dotPaint);
		if (host != null) {
			int left = (int)x - radius, top = (int)y - radius;
			// Invalidates only the 2 * radius square that was stamped; radius 12 at (100, 50)
			// gives 88,38 to 112,62.
			host.invalidate(left, top, left + (radius << 1), top + (radius << 1));
		}
    }
	
    final void setup(Paint strokePaint, int circumRadius) {
		dotCanvas = new Canvas();

		// Sets the width on the passed paint itself, so the owner's stroke paint also ends up at
		// dotWidth.
		strokePaint.setStrokeWidth(dotWidth);
		dotPaint = new Paint(strokePaint);
		dotPaint.setStyle(Paint.Style.FILL);
		
		radius = circumRadius;
		// Dot count grows with the disc area using integer math: radius 12 gives 144 / 9 + 5 = 21
		// dots per spray.
		dotCount = radius * radius / 9 + 5;
		
		// Circular mask that limits the spray to the brush radius
    	DisplayUtil.recycle(maskBitmap);
		maskBitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
		dotCanvas.setBitmap(maskBitmap);
		dotCanvas.drawCircle(radius, radius, radius, dotPaint);
		
		// Bitmap that receives the random dots of one spray
		DisplayUtil.recycle(sprayBitmap);
		sprayBitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
		dotCanvas.setBitmap(sprayBitmap);
    }
    
	final void cancelSpray() {
		removeMessages(messageSpray);
	}
    
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case messageSpray:
	        // Skips drawing while no canvas is attached but still reschedules, so the loop runs
	        // until cancelSpray.
	        if (owner.canvas != null)
	        	owner.airbrush.drawSpray(owner.lastX, owner.lastY, owner.canvas, owner.sketchView);
	        sendEmptyMessageDelayed(messageSpray, sprayIntervalMs);
	        break;
		}
	}
}
