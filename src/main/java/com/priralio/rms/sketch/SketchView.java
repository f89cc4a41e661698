/*
 * Draws strokes from the local user and from remote devices into one off-screen bitmap, paints
 * that bitmap on each draw, and forwards local touches to a SketchTouchHandler. Local touches use
 * mainPainter, while each remote Device gets its own painter on first use; all painters share the
 * canvas over the off-screen bitmap. refreshOffScreen, called from onDraw, rebuilds that bitmap
 * whenever it is missing, marked dirty, resized or out of step with the display rotation.
 * lastRotation records the orientation the bitmap is in, and CoordinateConverter maps coordinates
 * between this view and the remote side. saveSketch flattens the strokes over a background into a
 * JPEG; any stroke marks an auto-save as pending, and a save or a clear resets that mark.
 */
package com.priralio.rms.sketch;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.priralio.rms.DeviceProfile;
import com.priralio.rms.R;
import com.priralio.rms.RmsService;
import com.priralio.rms.core.DisplayUtil;
import com.priralio.rms.core.MediaScanner;
import com.priralio.rms.message.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SketchView extends View {

    private static String logTag = "RMS";
    /**
     * Fixed switches; with the icon switches off, no icon bitmaps are loaded and the fold area
     * never matches a touch.
     */
    private static boolean useCornerIcons = false;
    private static boolean useFoldIcon = false;
    private static boolean debugDraw = false;

    /**
     * When false, a rotation may swap the default rect's width and height, and the converter then
     * uses that rect instead of the view size.
     */
    private boolean useDefaultSize = true;
    /**
     * Makes the next refreshOffScreen allocate a fresh bitmap, losing what was drawn unless a
     * reconnect is pending.
     */
    private boolean offScreenDirty = false;
    private Display display = null;
    /**
     * Display rotation (0 to 3) that the off-screen bitmap is currently oriented for.
     */
    private int lastRotation;
    private Rect defaultViewRect = new Rect();
    private boolean angleChanged = false;
    /**
     * Set when the view size changes other than by a width/height swap; the next refresh scales
     * the bitmap to the new size.
     */
    private boolean resizeOffScreen = false;

    private Bitmap offScreen;
    private Canvas offScreenCanvas = null;
    private Paint bitmapPaint;
    private Paint strokePaint;
    private SketchPainter mainPainter = null;
    /**
     * Per-device painters created lazily by getPainter; all of them share offScreenCanvas.
     */
    private HashMap<Device, SketchPainter> painters = new HashMap<Device, SketchPainter>();
    private boolean drawCorners = true;
    private Bitmap[] cornerBitmaps = null;
    private boolean drawOverlay = false;
    private Bitmap foldBitmap; // 접기 아이콘 이미지
    private boolean touchStarted = false; // 그리기 상태
    /**
     * Set by any handled stroke event while auto-save is enabled; cleared by saveSketch and
     * clearCanvas.
     */
    private boolean autoSavePending = false;
    /**
     * When set, one refreshOffScreen that would otherwise reallocate the bitmap keeps the existing
     * one and clears the flag.
     */
    private boolean reconnectPending = false;
    private boolean autoSaveEnabled = false;
    private SketchTouchHandler touchHandler = null;
    private Paint debugPaint = null;

    public SketchView(Context context) {
        super(context);
        initView();
    }

    public SketchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SketchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    // 오프스크린을 현재 회전 상태에서 지정한 각도로 회전한 복사본을 만든다.
    private Bitmap rotateBitmap(int angle) {
        Bitmap result = null;
        if (offScreen == null) {
            return result;
        }
        // Example: last rotation 1 and target 0 give (1 - 0) * 90 = 90 degrees, and equal angles
        // give 0. The caller recycles the result.
        int rotate = (lastRotation - angle) * 90;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        result = Bitmap.createBitmap(offScreen, 0, 0, offScreen.getWidth(), offScreen.getHeight(),
                matrix, false);
        return result;
    }

    private SketchPainter getPainter(Device device) {
        // A painter created here takes whatever canvas exists now, which may still be null;
        // refreshOffScreen rebinds every painter when it builds a canvas.
        SketchPainter painter = painters.get(device);
        if (painter == null) {
            painter = new SketchPainter(this, device.cid);
            painter.setCanvas(offScreenCanvas);
            painters.put(device, painter);
        }
        return painter;
    }

    private void dispatchTouch(Device device, MotionEvent event) {
        // A null device marks a local touch. Only local touches can press the fold icon, and only
        // they are forwarded to the touch handler.
        boolean isMainPad = device == null;
        SketchPainter painter = isMainPad ? mainPainter : getPainter(device);
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        boolean sendTouch = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A local press inside the fold area starts no stroke: it only sets iconPressed
                // and returns before the first-touch and auto-save steps.
                if (!isMainPad || !isInFoldArea(x, y)) {
                    painter.startStroke(x, y);
                    sendTouch = true;
                } else {
                    iconPressed = true;
                    return;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!isMainPad || !iconPressed) {
                    // A move is forwarded only when continueStroke reports it as accepted.
                    sendTouch = painter.continueStroke(x, y);
                } else {
                    return;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (isMainPad) {
                    boolean foldPressed = false;
                    // The fold action fires only if the press began and ended in the fold area; a
                    // release anywhere else ends the stroke as usual.
                    if (iconPressed && isInFoldArea(x, y)) {
                        foldPressed = true;
                    }
                    iconPressed = false;
                    if (foldPressed) {
                        touchHandler.onShrink();
                        return;
                    }
                }
                painter.endStroke();
                sendTouch = true;

                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (isMainPad) {
                    iconPressed = false;
                }
                painter.endStroke();
                sendTouch = true;
                break;
            }
            // Outside and unknown actions return early, so they neither trigger onFirstTouch nor
            // mark an auto-save.
            case MotionEvent.ACTION_OUTSIDE: {
                return;
            }
            default: {
                return;
            }
        }

        if (isMainPad && sendTouch && touchHandler != null) {
            // 화면이 회전 중이면 터치를 보내지 않는다.
            boolean animDrawing = (display.getRotation() != lastRotation) && action != MotionEvent.ACTION_UP;
            // A release is exempt from the rotation check, so a stroke that ends mid-rotation,
            // including the synthetic release from refreshOffScreen, is still forwarded.
            if (animDrawing) {
                Log.i(logTag, "rms sektchView: screen is rotating~");
            } else {
                int angle = display.getRotation();
                CoordinateConverter.convertToSend(event, angle);
                touchHandler.onTouchEvent(event);
            }
        }

        // The first drawn touch after a clear notifies the handler through onFirstTouch exactly once.
        if (touchStarted == false && touchHandler != null) {
            touchStarted = true;
            touchHandler.onFirstTouch();
        }
        // Any handled stroke event, local or remote, marks a pending auto-save when the setting is
        // on.
        if (autoSaveEnabled) {
            autoSavePending = true;
        }
    }

    private boolean isInFoldArea(float x, float y) {
        boolean inside = false;
        if (!useFoldIcon || foldBitmap == null) {
            return false;
        }
        int fold_width = foldBitmap.getWidth();
        int fold_height = foldBitmap.getHeight();
        // The area is the fold bitmap's size at the bottom-right corner. With an 800x600 view and
        // a 64x64 icon it covers x 736..799 and y 536..599, since Rect.contains excludes the right
        // and bottom edges.
        Rect area = new Rect(getWidth() - fold_width, getHeight() - fold_height, getWidth(), getHeight());
        inside = area.contains((int) x, (int) y);
        return inside;
    }

    private void initView() {
        display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        lastRotation = display.getRotation();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.1f);
        strokePaint.setColor(Color.BLACK);
        // RmsService must already exist here, because the local painter takes its client id.
        mainPainter = new SketchPainter(this, RmsService.getInstance().getMyClientId());
        if (useCornerIcons) {
            int areaResId = R.drawable.sketch_area_circle_red;
            cornerBitmaps = new Bitmap[4];
            for (int i = 0; i < cornerBitmaps.length; i++) {
                // Loads the four resources whose ids follow areaResId in order; onDraw places them
                // top-left, top-right, bottom-left and bottom-right.
                cornerBitmaps[i] = BitmapFactory.decodeResource(getResources(), areaResId + i);
            }
        }
        if (useFoldIcon) {
            foldBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sketch_fold);
        }
        autoSaveEnabled = readAutoSaveSetting(); // 자동 저장 설정 정보 확인.
    }

    private static boolean readAutoSaveSetting() {
        RmsService service = RmsService.getInstance();
        boolean setting = false;

        String result = null;
        // Queries a settings content provider for the value column of the row named
        // setting_sketch_autosave.
        Cursor cursor = service.getContentResolver().query(Uri.parse("content://com.uplus.ipagent.SettingsProvider/system"), new String[]{"value"}, "name=?", new String[]{"setting_sketch_autosave"}, null);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // If several rows match, the last one's value is kept.
                        result = cursor.getString(cursor.getColumnIndex("value"));
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }

                // Only the value "0" turns auto-save off. A null cursor, a query with no rows and
                // any exception all end with auto-save on, the no-row case through the catch.
                if (!result.equals("0")) {
                    setting = true;
                }
            } else {
                setting = true;
                android.util.Log.i(logTag, "uwa contentresolver is null.");
            }

        } catch (Exception e) {
            android.util.Log.i(logTag, "exception : cann't get uwa content value.");
            setting = true;
            e.printStackTrace();
        }

        return setting;
    }

    private void refreshOffScreen() {
        boolean screenChanged = false;
        // The bitmap exists and is not dirty: rotate or rescale it as needed and keep the drawing.
        if (offScreen != null && offScreenDirty == false) {
            // 스크린
            boolean offScreenChanged = false;
            int screenAngle = display.getRotation();
            if (screenAngle != lastRotation) {
                // 회전방향 체크
                if (mainPainter != null && mainPainter.isDrawing() == true) {
                    MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
                    dispatchTouch(null, e);
                }
                // The old bitmap is recycled only after the rotated copy has been made.
                Bitmap rotatedBitmap = rotateBitmap(screenAngle);
                DisplayUtil.recycle(offScreen);
                offScreen = rotatedBitmap;
                lastRotation = screenAngle;
                // With a custom size whose aspect no longer fits what DeviceProfile reports for
                // the new angle, the service is asked for a size with width and height swapped.
                // screenChanged then gives that rect to the converter below.
                if (!useDefaultSize && ((DeviceProfile.isEvenDisplay(screenAngle) && defaultViewRect.width() < defaultViewRect.height()) ||
                        (DeviceProfile.isEvenDisplay(screenAngle) == false && defaultViewRect.width() > defaultViewRect.height()))) {
                    screenChanged = true;
                    Rect viewSize = RmsService.getInstance().getSketchViewSize(defaultViewRect.height(), defaultViewRect.width());
                    setDefaultViewSize(viewSize);
                }
                updateViewSize();
                offScreenChanged = true;
            }

            if (resizeOffScreen) {
                int offScreenWidth = offScreen.getWidth();
                int offScreenHeight = offScreen.getHeight();
                int viewWidth = getWidth();
                int viewHeight = getHeight();
                Bitmap offScreenCopy = null;
                if (offScreen != null && viewWidth != 0 && viewHeight != 0) {
                    // Each axis is scaled separately, so the drawing stretches to fill the view;
                    // for example, 800x480 into 1024x600 gives factors 1.28 and 1.25.
                    float scaleW = (float) viewWidth / offScreenWidth;
                    float scaleH = (float) viewHeight / offScreenHeight;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleW, scaleH);
                    offScreenCopy = Bitmap.createBitmap(offScreen,
                            0, 0, offScreen.getWidth(), offScreen.getHeight(),
                            matrix, false);
                }
                DisplayUtil.recycle(offScreen);
                offScreen = offScreenCopy;
                offScreenChanged = true;
                resizeOffScreen = false;
            }

            // 배경 화면 변경이 있는 경우.
            if (offScreenChanged == false) {
                // Nothing changed, so the canvases and converter are not rebuilt on every draw.
                return;
            }
        } // Bitmap 스크린이 없거나 변경된 경우.
        else {
            Log.i(logTag, "refreshOffScreen) reconnect state: " + reconnectPending);
            // A pending reconnect keeps the current bitmap for this one refresh instead of
            // replacing it.
            if (reconnectPending == true) {
                reconnectPending = false;
            } else {
                boolean viewEmpty = offScreen == null;
                DisplayUtil.recycle(offScreen);
                // A new blank bitmap at the current view size replaces the old one, so its drawing
                // is lost.
                offScreen = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                lastRotation = display.getRotation();
                // On first creation the bitmap is also flagged for resizing and another draw is
                // requested, so the next pass goes through the rescale step.
                if (viewEmpty) {
                    resizeOffScreen = true;
                    offScreenDirty = false;
                    invalidate();
                }
            }
        }
        // Every painter, including any created before a canvas existed, is pointed at the new
        // canvas.
        offScreenCanvas = new Canvas(offScreen);
        mainPainter.setCanvas(offScreenCanvas);
        for (SketchPainter painter : painters.values()) {
            painter.setCanvas(offScreenCanvas);
        }
        // After such a swap the converter gets the default rect; otherwise it gets the view's own
        // size.
        if (screenChanged) {
            CoordinateConverter.setScreenSize(defaultViewRect.width(), defaultViewRect.height());
        } else {
            CoordinateConverter.setScreenSize(getWidth(), getHeight());
        }
        offScreenDirty = false;
        angleChanged = false;
    }

    /**
     * Only records the change and requests a draw; the bitmap itself is rotated in
     * refreshOffScreen during onDraw.
     */
    final void onAngleChanged() {
        int angle = display.getRotation();
        if (angle != lastRotation) {
            angleChanged = true;
            invalidate();
        }
    }

    final void setDefaultViewSize(Rect rc) {
        defaultViewRect.set(rc);
        updateViewSize();
    }

    final void handleTouchEvent(MotionEvent e, Device device) {
        int angle = display.getRotation();
        // Remote coordinates are converted for this view's current angle before the event goes to
        // that device's painter.
        CoordinateConverter.convertToRecv(e, angle);
        dispatchTouch(device, e);
    }

    final void setTouchHandler(SketchTouchHandler c) {
        touchHandler = c;
    }

    final void setBrush(PenSettings pen) {
        mainPainter.setBrush(pen);
    }

    final void setBrushFor(PenSettings pen, Device device) {
        // Creates the device's painter on first use.
        SketchPainter painter = getPainter(device);
        painter.setBrush(pen);
    }

    final void setUseDefaultSize(boolean enabled) {
        // A real change marks the bitmap dirty, so the next draw allocates a new one.
        if (enabled != useDefaultSize) {
            offScreenDirty = true;
            useDefaultSize = enabled;
        }
    }

    final boolean saveSketch(Bitmap bg) {
        // Saves into a folder named after the agent or the app directly under external storage, as
        // sketch_ followed by a seconds-resolution timestamp and .jpg.
        String path = Environment.getExternalStorageDirectory().toString() + "/" +
                (RmsService.getInstance().isAgentMode() ? getContext().getString(R.string.agent_name) :
                                                          getContext().getString(R.string.app_name));
        File dir = new File(path);
        dir.mkdir();
        boolean success = true;
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmss");
        String filename = "sketch_" + sd.format(new Date()) + ".jpg";
        String filepath = path + "/" + filename;

        // The image takes the converter's screen size. A background bitmap is scaled to cover it
        // exactly; otherwise the image is filled with the same pale yellow as the layout's plain
        // background.
        Rect bgSize = new Rect(0, 0, CoordinateConverter.getScreenWidth(), CoordinateConverter.getScreenHeight());
        Bitmap target = Bitmap.createBitmap(bgSize.width(), bgSize.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        if (bg != null) {
            Rect src = new Rect(0, 0, bg.getWidth(), bg.getHeight());
            canvas.drawBitmap(bg, src, bgSize, bitmapPaint);
        }
        else {
            canvas.drawColor(0xFFFFFED7);
        }
        // Strokes are turned back to rotation 0 and drawn unscaled from the top-left corner.
        Bitmap offScreenCopy = rotateBitmap(0);
        if (offScreenCopy != null) {
            canvas.drawBitmap(offScreenCopy, 0, 0, bitmapPaint);
        }
        OutputStream fOut = null;
        try {
            File file = new File(path, filename);
            fOut = new FileOutputStream(file);
            target.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
            success = false;
            try { if (fOut != null) fOut.close(); } catch (Exception closing) { }
        }
        if (success) {
            // Only a successful write is handed to MediaScanner.
            new MediaScanner(getContext(), filepath);
        }
        // The pending flag clears even when the write fails, so no new auto-save is pending until
        // the next stroke.
        autoSavePending = false;
        // The caller's bg is recycled here, so passing it hands over ownership of that bitmap.
        DisplayUtil.recycle(bg);
        DisplayUtil.recycle(target);
        DisplayUtil.recycle(offScreenCopy);
        return success;
    }

    final void setReconnectPending(boolean pending) {
        reconnectPending = pending;
    }

    final boolean updateViewSize() {
        boolean dirty = false;
        int width = defaultViewRect.width();
        int height = defaultViewRect.height();
        // Reads the auto-save setting again on each size update.
        autoSaveEnabled = readAutoSaveSetting();
        // An unset default rect becomes MATCH_PARENT, so the view fills its parent.
        if (width == 0 || height == 0) {
            width = FrameLayout.LayoutParams.MATCH_PARENT;
            height = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        // The parent must supply FrameLayout.LayoutParams, or this cast throws.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        // Returns true only when the layout params actually changed.
        if (width != lp.width || height != lp.height) {
            lp.width = width;
            lp.height = height;
            setLayoutParams(lp);
            dirty = true;
        }
        return dirty;
    }

    final PenSettings getBrush() {
        return mainPainter.getBrush();
    }

    final void setDrawOverlay(boolean enabled) {
        drawOverlay = enabled;
    }

    final void clearCanvas() {
        // Before the first canvas exists this does nothing, leaving touchStarted and
        // autoSavePending unchanged.
        if (offScreenCanvas != null) {
            // CLEAR mode erases every pixel to transparent. The xfermode is removed right after
            // because the same paint draws the bitmap in onDraw and saveSketch.
            bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            offScreenCanvas.drawRect(0, 0, offScreen.getWidth(), offScreen.getHeight(), bitmapPaint);
            bitmapPaint.setXfermode(null);
            invalidate();
            // Resetting touchStarted makes the next stroke notify the handler through onFirstTouch
            // again.
            touchStarted = false;
            autoSavePending = false;
        }
    }

    final boolean isTouchStarted() {
        return touchStarted;
    }

    final void resetPainters() {
        mainPainter.stopAirbrush();
        for (SketchPainter painter : painters.values()) {
            painter.stopAirbrush();
        }
    }

    final boolean isAutoSavePending() {
        return autoSavePending;
    }

    final void releaseBitmaps() {
        if (cornerBitmaps != null) {
            for (int i = 0; i < cornerBitmaps.length; i++) {
                DisplayUtil.recycle(cornerBitmaps[i]);
                cornerBitmaps[i] = null;
            }
        }
        cornerBitmaps = null;
        DisplayUtil.recycle(foldBitmap);
        DisplayUtil.recycle(offScreen);
        foldBitmap = null;
        offScreen = null;
        // With offScreen now null and this flag cleared, the next refresh allocates a fresh
        // bitmap.
        reconnectPending = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (debugDraw) {
            if (debugPaint == null) {
                debugPaint = new Paint();
                debugPaint.setARGB(64, 100, 100, 0);
            }
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), debugPaint);
        }
        // Must run before drawing so the bitmap and every painter's canvas match the current size
        // and rotation.
        refreshOffScreen();
        canvas.drawBitmap(offScreen, 0f, 0f, bitmapPaint);
        // Only the local preview uses strokePaint; remote previews pass null.
        mainPainter.drawPreview(canvas, drawOverlay, strokePaint);
        for (SketchPainter painter : painters.values()) {
            painter.drawPreview(canvas, drawOverlay, null);
        }
        if (drawCorners) {
            if (useCornerIcons && cornerBitmaps != null) {
                canvas.drawBitmap(cornerBitmaps[0], 0, 0, bitmapPaint);
                canvas.drawBitmap(cornerBitmaps[1], getWidth() - cornerBitmaps[1].getWidth(), 0, bitmapPaint);
                canvas.drawBitmap(cornerBitmaps[2], 0, getHeight() - cornerBitmaps[2].getHeight(), bitmapPaint);
                canvas.drawBitmap(cornerBitmaps[3], getWidth() - cornerBitmaps[3].getWidth(),
                        getHeight() - cornerBitmaps[3].getHeight(), bitmapPaint);
            }
            if (useFoldIcon && foldBitmap != null) {
                canvas.drawBitmap(foldBitmap, getWidth() - foldBitmap.getWidth(),
                        getHeight() - foldBitmap.getHeight(), bitmapPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The converter follows the view size here only when the default size is in use.
        if (useDefaultSize) {
            CoordinateConverter.setScreenSize(w, h);
        }
        // A pure swap, such as 800x480 to 480x800, is left to the rotation path; any other change,
        // such as 800x480 to 800x400, rescales the bitmap.
        if ((w != oldw || h != oldh) && (w != oldh || h != oldw)) {
            resizeOffScreen = true;
            invalidate(); // 전체 영역이 변경 될 수 있으니 화면을 완전히 지우기 위해서 invalidate() 함수로 그려준다.
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Local touches are always reported as consumed.
        dispatchTouch(null, event);
        return true;
    }

    /**
     * True between a local press inside the fold area and its release or cancel; while it is set,
     * local moves are ignored.
     */
    private boolean iconPressed = false;
}
