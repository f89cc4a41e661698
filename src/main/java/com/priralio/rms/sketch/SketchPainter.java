/*
 * Turns touch input into drawing on a bitmap canvas for several pen types and an eraser.
 * applyBrushSettings configures strokePaint and eraserPaint from the current PenSettings.
 * startStroke, continueStroke and endStroke then follow the finger, either building a smoothed
 * path that endStroke commits to the canvas or driving the AirbrushHandler, which sprays at
 * lastX/lastY. Until setCanvas supplies a canvas, strokes are not committed. drawStrokePath
 * renders a given path in the same style, using a dotted texture for the airbrush.
 */
package com.priralio.rms.sketch;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.priralio.rms.core.DisplayUtil;

public final class SketchPainter {
	
	public SketchPainter(SketchView sketchView, int clientId) {
		this.sketchView = sketchView;
		
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        
        eraserPaint = new Paint(strokePaint);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        blurFilter = new BlurMaskFilter(2.0f, BlurMaskFilter.Blur.NORMAL);
        
        airbrush = new AirbrushHandler(this);
        
        path = new Path();
        
        brush = new PenSettings();
        brush.setColorIndex(PenSettings.lookupOrder(clientId));
        
        applyBrushSettings();
	}
	
	private void applyBrushSettings() {
        // Clears effects a previous type may have left, such as the marker's square cap or the
        // brush's blur, before applying the new type.
        strokePaint.setXfermode(null);
        strokePaint.setMaskFilter(null);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        
        // Filled means eraser mode: strokePaint gets a fixed light colour at eraser width for
        // pathOnly previews, while eraserPaint clears pixels when the stroke is committed.
        if (brush.isFilled()) {
        	eraserPaint.setStrokeWidth(brush.getEraserWidth());
    		strokePaint.setColor(0xfffffed7);
    		strokePaint.setStrokeWidth(brush.getEraserWidth());
        } else {
        	strokePaint.setColor(brush.getColor());
            strokePaint.setStrokeWidth(brush.getWidth());

            switch (brush.getType()) {
            case BRUSH:
            	strokePaint.setAlpha(0xf2);
                strokePaint.setMaskFilter(blurFilter);
            	break;
            case MARKER:
            	strokePaint.setAlpha(brush.getAlpha());
                strokePaint.setStrokeJoin(Paint.Join.MITER);
                strokePaint.setStrokeCap(Paint.Cap.SQUARE);
                break;

            case AIRBRUSH:
            	// Radius is half the brush width with integer division, so width 25 gives radius
            	// 12; setup also sets strokePaint's width to the airbrush dot width.
            	airbrush.setup(strokePaint, brush.getWidth() / 2);
                break;
            }
        }
	}
	
	private boolean isAirbrushMode() {
		return (!brush.isFilled() && 
				brush.getType() == PenType.AIRBRUSH);
	}
	
	final PenSettings getBrush() {
		return brush;
	}
	
	final void startStroke(float x, float y) {
        drawing = true;
        lastX = x;
        lastY = y;
        
        if (isAirbrushMode()) {
        	// The airbrush draws straight to the canvas from the handler's timed messages, so no
        	// path is started.
        	airbrush.scheduleSpray();
        } else {
            path.reset();
            path.moveTo(x, y);
        }
        
        if (sketchView != null)
        	sketchView.invalidate();
	}
	
	final void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}
	
	private Bitmap dotLayer = null;
	private Bitmap blendLayer = null;
	private int lastColor = 0xffffffff;
	
	public final void drawStrokePath(Canvas canvas, Path strokePath) {
		if (strokePath == null)
			return;

        if (!isAirbrushMode()) {
            canvas.drawPath(strokePath, strokePaint);
            
        } else {
        	int width = canvas.getWidth();
        	int height = canvas.getHeight();
        	
        	Canvas d = new Canvas();
        	
        	// The dot texture is built once, sized from the first canvas seen, and reused on later
        	// calls.
        	if (dotLayer == null) {
        		dotLayer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        		
        		// random dots on a small tile, repeated 20 x 4 times over the whole layer
        		Bitmap tmpLayer = Bitmap.createBitmap(width / 20, height / 4, Bitmap.Config.ARGB_8888);
        		d.setBitmap(tmpLayer);
        		// About one dot per ten tile pixels: a 1080 x 1920 canvas gives a 54 x 480 tile
        		// and 1080/20*1920/4/10 = 2592 dots.
        		for (int i = 0; i < width / 20 * height / 4 / 10; i++) {
        			d.drawPoint((int)(Math.random() * width / 20), (int)(Math.random() * height / 4), strokePaint);
        		}

        		d.setBitmap(dotLayer);
        		for (int i = 0; i < 20; i++) {
        			for (int j = 0; j < 4; j++) {
        				d.drawBitmap(tmpLayer, i * width / 20, j * height / 4, strokePaint);
        			}
        		}
        		
        		DisplayUtil.recycle(tmpLayer);
        	}
        	
        	// SRC_IN repaints every existing dot in the new colour while keeping its alpha, so the
        	// texture follows colour changes without being rebuilt.
        	if (lastColor != brush.getColor()) {
        		d.setBitmap(dotLayer);
        		d.drawColor(brush.getColor(), PorterDuff.Mode.SRC_IN);
        		lastColor = brush.getColor();
        	}
        	
        	if (blendLayer == null) {
        		blendLayer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        	}
        	
    		Paint p = new Paint(strokePaint);
    		// After setup strokePaint has the thin airbrush dot width, so the copy restores the
    		// brush width for the path.
    		p.setStrokeWidth(brush.getWidth());
    		d.setBitmap(blendLayer);
    		d.drawColor(0, PorterDuff.Mode.CLEAR);
    		d.drawPath(strokePath, p);
    		// SRC_IN keeps texture dots only where the path was just drawn, giving a dotted stroke
    		// in the path's shape.
    		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    		d.drawBitmap(dotLayer, 0, 0, p);

    		canvas.drawBitmap(blendLayer, 0, 0, strokePaint);
        }
	}

	final boolean continueStroke(float x, float y) {
		if (drawing) {
	        float dx = Math.abs(x - lastX);
	        float dy = Math.abs(y - lastY);
	        
	        if (isAirbrushMode()) {
	        	// Moves under 4 pixels on both axes skip the extra spray, but lastX/lastY still
	        	// follow the finger so the timed spray tracks it.
	        	if ((4.0f <= dx || 4.0f <= dy) &&
	        			canvas != null)
	        		airbrush.drawSpray(x, y, canvas, sketchView);
	        	
	            lastX = x;
	            lastY = y;
	        	
	            return true;
	        } else {
	            if (4.0f <= dx || 4.0f <= dy) {
	                // Curves to the midpoint with the previous point as control, smoothing the
	                // line; from (0,0) to (10,4) the segment ends at (5,2).
	                path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
	                lastX = x;
	                lastY = y;
	                if (sketchView != null)
	                	sketchView.invalidate();

	                // Returns true only when the stroke advanced; smaller moves leave lastX/lastY
	                // unchanged, so motion accumulates until a step reaches 4 pixels.
	                return true;
	            }
	        }
		}

		return false;
	}

    final void drawPreview(Canvas canvas, boolean pathOnly, Paint eraserCursor) {
    	// Suppress draw if in airbrush
        if (!isAirbrushMode() && !path.isEmpty()) {
        	if (brush.isFilled() && !pathOnly)
        		canvas.drawPath(path, eraserPaint);
        	else
        		canvas.drawPath(path, strokePaint);
	        
	        // The cursor ring sits 2 pixels outside the eraser radius at the last point and shows
	        // only while an eraser stroke is in progress.
	        if (eraserCursor != null && brush.isFilled() && drawing) {
	        	canvas.drawCircle(lastX, lastY, brush.getEraserWidth() / 2 + 2, eraserCursor);
	        }
        }
    }
	
	final void endStroke() {
		if (drawing) {
		    if (isAirbrushMode()) {
		    	airbrush.cancelSpray();
		    } else {
		        // Extends the path to the last point, which the midpoint curves stop short of,
		        // before committing it.
		        path.lineTo(lastX, lastY);
		        if (canvas != null)
		        	canvas.drawPath(path, brush.isFilled() ? eraserPaint : strokePaint);
		        path.reset();
		    }
		    drawing = false;
		    
		    if (sketchView != null)
		    	sketchView.invalidate();
		}
	}
	
	final void stopAirbrush() {
		airbrush.cancelSpray();
	}
    
    private PenSettings brush;
    /** user's current stroke style */
    private Paint strokePaint;
    private Paint eraserPaint;
    
    /** ink path for pen/eraser */
    private Path path;
    
	private MaskFilter blurFilter;

    /** user is currently drawing */
    private boolean drawing = false;
    /**
     * Last accepted touch point; the airbrush handler reads it on each timed spray.
     */
    float lastX;
    float lastY;

    AirbrushHandler airbrush;

    // if host is available do redraw whenever changed anything
    SketchView sketchView = null;
    
    /**
     * Target bitmap canvas for committed strokes; null until setCanvas.
     */
    Canvas canvas = null;

	public final void setBrush(PenSettings newPen) {
		// A null pen just reapplies the current settings; otherwise the paints are rebuilt only
		// when copyFrom returns true.
		if (newPen == null || brush.copyFrom(newPen))
			applyBrushSettings();
	}

	public final boolean isDrawing() {
		return drawing;
	}
}
