/*
 * Shows a remote screen's video frames on a SurfaceView and turns local touches and soft-key
 * presses into input sent through RmsService's KeyEventSender. Frames arrive through onBitmap, are
 * kept in lastBitmap and are drawn into destRect, which computeDestination derives from the
 * surface and frame sizes. Setting destRect to null forces a recompute on the next frame. The same
 * destRect maps touches to fractions of the picture, so touches are ignored while it is null. The
 * surface callbacks and drawFrame synchronize on the activity, and the InputCtrlButton soft keys
 * reflect whether the input channel is connected.
 */
package com.priralio.rms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.priralio.rms.core.DisplayUtil;

public class VideoDecoderActivity extends Activity implements
		SurfaceHolder.Callback2, View.OnClickListener, RmsListener, BitmapCallback {
	static String TAG = "RMS";
	static boolean debugMode = false;
	boolean skipPopups = false;
	public boolean inputChannelRequested = false;
	private Handler handler = new Handler();

	/**
	 * The last frame received; surfaceChanged redraws it while the service is paused, and
	 * onDestroy drops it.
	 */
	Bitmap lastBitmap;

	/**
	 * The picture area inside the surface. Null means it is recomputed on the next frame;
	 * setOriginalAspect and surfaceChanged reset it.
	 */
	private Rect destRect = null;

	/**
	 * True from an ACTION_DOWN inside destRect until ACTION_UP or ACTION_CANCEL; move and other
	 * events are forwarded only while it is set.
	 */
	boolean touchInProgress = false;
	/**
	 * Reused for every touch packet, so its arrays are overwritten on each send; sendTouch caps
	 * the pointer count at ten.
	 */
	private TouchSampleBuffer pointerData = new TouchSampleBuffer(this);
	private MotionEvent.PointerProperties pointerProperties = new MotionEvent.PointerProperties();
	private MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();

	SessionDialog popup;

	boolean retainingInstance = false;
	boolean inputConnectedStub = false;
	
	/**
	 * A soft-key button that draws its own icon bitmap and optional label over the normal button
	 * background. On long press it either sends a long home key or lets the user drag its
	 * LinearLayout parent by changing that parent's margins.
	 */
	public static class InputCtrlButton extends Button implements View.OnLongClickListener {
		private boolean active = false;
		private Bitmap normalBitmap, pressedBitmap, focusBitmap;
		private String label;
		private Paint paint;
		private Rect textBounds;
		private VideoDecoderActivity owner = null;
		
		// 롱클릭 후 드래그로 이동 중인 부모 레이아웃
		private ViewGroup draggedParent = null;
		private FrameLayout.LayoutParams dragLayoutParams = null;
		/**
		 * When both values are -1, a drag has just started and no earlier position is known.
		 */
		private int lastRawX, lastRawY;

		/**
		 * While a drag is active, each ACTION_MOVE shifts the parent's left and top margins by the
		 * raw screen delta, clamps them at zero and consumes the event. The first move only
		 * records the position. Example: last (100,200), now (130,190), margins (50,20) become
		 * (80,10). Any other action ends the drag and is passed on normally.
		 */
		@Override public boolean dispatchTouchEvent(MotionEvent event) {
			if (draggedParent != null) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					int rawX = (int)event.getRawX(), rawY = (int)event.getRawY();
					if (lastRawX != -1 || lastRawY != -1) {
						dragLayoutParams.leftMargin += (rawX - lastRawX);
						dragLayoutParams.topMargin += (rawY - lastRawY);
						dragLayoutParams.leftMargin = Math.max(dragLayoutParams.leftMargin, 0);
						dragLayoutParams.topMargin = Math.max(dragLayoutParams.topMargin, 0);
						draggedParent.setLayoutParams(dragLayoutParams);
					}
					lastRawX = rawX; lastRawY = rawY;
					return true;
				} else {
					draggedParent = null;
					dragLayoutParams = null;
					lastRawX = lastRawY = -1;
				}
			}
			return super.dispatchTouchEvent(event);
		}
		
		@Override protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Pressed wins over active, and a missing pressed or focus bitmap falls back to the
			// next choice, ending at the normal bitmap.
			Bitmap bitmap = isPressed() && pressedBitmap != null? pressedBitmap :
				active && focusBitmap != null? focusBitmap :
				normalBitmap;
			if (bitmap != null) {
				// The icon is centred within the width minus the right padding; the top offset is
				// smaller when a label sits below it.
				canvas.drawBitmap(bitmap, 
						(getWidth() - getPaddingRight()) / 2 - bitmap.getWidth() / 2, 
						DisplayUtil.dpToPx(label != null? 6.5f : 22f), 
						paint);
				if (label != null) {
					// The pressed colour, then the active colour, overrides the default text
					// colour.
					int color = 0xff515048; // default
					if (isPressed())
						color = 0xffffffff;
					else if (active)
						color = 0xffde6f00;
					paint.setColor(color);
					
					int x = (getWidth() - getPaddingRight()) / 2;
					int y = getHeight() - DisplayUtil.dpToPx(14.5f);
					// In debug mode the measured text bounds are moved to the drawing position and
					// outlined, using the stroke style set in setLabel.
					if (debugMode) {
						paint.getTextBounds(label, 0, label.length(), textBounds);
						textBounds.set(x - textBounds.width()/2, textBounds.top + y, 
								x + textBounds.width()/2, textBounds.bottom + y);
						Log.i(TAG, String.format("btn(%d*%d), bmp(%d*%d), text(%s)", 
								getWidth(), getHeight(), 
								bitmap.getWidth(), bitmap.getHeight(), 
								textBounds.toShortString()));
						canvas.drawRect(textBounds, paint);
					}
					canvas.drawText(label, x, y, paint);
				}
			}
		}

		/**
		 * Only buttons inside a LinearLayout react. The home keys send a long-press home through
		 * owner, which initSoftkeys sets only on homeButton. Every other button starts a drag of
		 * its parent, whose layout params must be FrameLayout.LayoutParams. Returning true
		 * consumes the long press.
		 */
		@Override public boolean onLongClick(View v) {
			ViewParent parent = getParent();
			if (parent instanceof LinearLayout) {
				switch (v.getId()) {
				case R.id.softkey_home:
				case R.id.softkey_home_uwa:
					if (owner != null) {
						owner.sendKey(KeyEvent.KEYCODE_HOME, true);
					}
					break;
				default:
					draggedParent = (ViewGroup) parent;
					dragLayoutParams = (FrameLayout.LayoutParams) draggedParent.getLayoutParams();
					lastRawX = lastRawY = -1;
					break;
				}
			}
			return true;
		}
		
		public InputCtrlButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
			setOnLongClickListener(this);
		}
		/**
		 * A resource id of 0 leaves that bitmap unchanged, which updateSoftkeys relies on for the
		 * handle's focus bitmap. A bitmap being replaced is first passed to DisplayUtil.recycle.
		 */
		final InputCtrlButton setBitmaps(int normal, int pressed, int focus) {
			if (normal != 0) {
				DisplayUtil.recycle(normalBitmap);
				normalBitmap = BitmapFactory.decodeResource(getResources(), normal);
			}
			if (pressed != 0) {
				DisplayUtil.recycle(pressedBitmap);
				pressedBitmap = BitmapFactory.decodeResource(getResources(), pressed);
			}
			if (focus != 0) {
				DisplayUtil.recycle(focusBitmap);
				focusBitmap = BitmapFactory.decodeResource(getResources(), focus);
			}
			return this;
		}
		/**
		 * Text paint setup happens only for the first label. Later calls just replace the text, so
		 * the style, typeface and size chosen then are kept.
		 */
		final InputCtrlButton setLabel(String text) {
			if (label == null) {
				// The stroke style outlines the debug text bounds; labels otherwise draw solid.
				if (debugMode) {
					textBounds = new Rect();
					paint.setStyle(Paint.Style.STROKE);
				}
				paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(DisplayUtil.dpToPx(15f));
			}
			label = new String(text);
			return this;
		}
		
		public final void setOwner(VideoDecoderActivity owner) {
			this.owner = owner;
		}
		/**
		 * Only stores the flag; onDraw uses the new state on the next redraw, which this method
		 * does not request.
		 */
		final void setActive(boolean active) {
			if (this.active == active)
				return;
			this.active = active;
		}
	}

	/**
	 * Letterboxes the video inside a width x height surface when originalAspect is set, and
	 * otherwise fills the surface. Aspects are integer thousandths, so results truncate. Example:
	 * a 1000x500 surface (aspect 2000) and a 400x300 video (aspect 1333) put bars left and right,
	 * giving a picture 1333*500/1000 = 666 wide at (167, 0, 833, 500).
	 */
	public static Rect computeDestination(boolean originalAspect,
			int width, int height, int videoWidth, int videoHeight, boolean isClient) {
		Rect destRect;
		
		if (isClient) {
			String.format("getDestination : [%b, %d, %d, %s] ", 
					RmsService.getInstance().isServiceHost(),
					RmsService.getInstance().getResources().getDisplayMetrics().widthPixels,
					RmsService.getInstance().getResources().getDisplayMetrics().heightPixels,
					DeviceProfile.getOrientation().toString());
			// This branch applies to a client that is not the service host, when a wider-than-tall
			// surface meets a DeviceProfile that is not portrait-like, or a taller-than-wide
			// surface meets a portrait-like one. The screen aspect is then taken as height over
			// width. Example: a 500x1000 surface gives 2000, and a 400x300 video then takes the
			// else branch, giving (0, 167, 500, 833).
			if (RmsService.getInstance().isServiceHost() == false && 
				((width > height && DeviceProfile.isPortraitLike() == false) || 
						(width < height && DeviceProfile.isPortraitLike() == true))) {
				if (originalAspect) {
					// 화면 방향이 반대이므로 가로세로를 바꿔서 비교
					int videoAspect = 1000 * videoWidth / videoHeight;
					int screenAspect = 1000 * height / width;
					if (videoAspect > screenAspect) {
						// 여백이 좌우로
						int videoWidth_By_1000 = 1000 * height / videoAspect;
						destRect = new Rect((width - videoWidth_By_1000) / 2, 0, width - (width - videoWidth_By_1000) / 2, height);
					} else {
						// 여백이 위아래로
						int videoHeight_By_1000 = videoAspect * width / 1000;
						destRect = new Rect(0, (height - videoHeight_By_1000) / 2, width, height - (height - videoHeight_By_1000) / 2);
					}
				} else {
					destRect = new Rect(0, 0, width, height);
				}
				return destRect;
			}
		} 

		if (originalAspect) {
			int videoAspect = 1000 * videoWidth / videoHeight;
			int screenAspect = 1000 * width / height;
			if (videoAspect > screenAspect) {
				// 여백이 위아래로
				int videoHeight_By_1000 = 1000 * width / videoAspect;
				destRect = new Rect(0, (height - videoHeight_By_1000) / 2, width, height - (height - videoHeight_By_1000) / 2);
			} else {
				// 여백이 좌우로
				int videoWidth_By_1000 = videoAspect * height / 1000;
				destRect = new Rect((width - videoWidth_By_1000) / 2, 0, width - (width - videoWidth_By_1000) / 2, height);
			}
		} else {
			destRect = new Rect(0, 0, width, height);
		}
		return destRect;
	}
	private boolean drawLogging = false;
	/**
	 * Renders one frame while holding the activity lock, which surfaceCreated and surfaceDestroyed
	 * also take, so surfaceHolder cannot change during a draw. Nothing is drawn in debug mode or
	 * while there is no holder.
	 */
	private void drawFrame(Bitmap bitmap) {
		Canvas canvas = null;

		synchronized (this) {
			if (debugMode || surfaceHolder == null)
				return;

			if (drawLogging)
				Log.i(TAG, toString() + " draw +");

			canvas = surfaceHolder.lockCanvas();
			if (canvas == null) {
				Log.e(TAG, toString() + " mSurfaceHolder.lockCanvas failed");
				return ;
			}
			// destRect is recomputed only after a reset or when the frame size differs from the
			// previous frame's, so the aspect maths does not run on every frame.
			if (destRect == null || bitmapWidth != bitmap.getWidth() || bitmapHeight != bitmap.getHeight()) {
				bitmapWidth = bitmap.getWidth();
				bitmapHeight = bitmap.getHeight();
				destRect = computeDestination(
						originalAspect, canvas.getWidth(), canvas.getHeight(),
						bitmap.getWidth(), bitmap.getHeight(), 
						false);
			}
			// The whole canvas is painted with clearPaint first, so the bars around the picture
			// hold no old pixels.
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), clearPaint);
			if (destRect != null)
				canvas.drawBitmap(bitmap, null, destRect, null);
			if (destRect != null)
				canvas.drawRect(destRect, borderPaint);
			
			surfaceHolder.unlockCanvasAndPost(canvas);
			if (drawLogging)
				Log.i(TAG, toString() + " draw -");
		}
	}

	private boolean isInputConnected() {
		// In debug mode the service is not consulted, and inputConnectedStub is returned instead.
		return debugMode? inputConnectedStub: RmsService.getInstance().isInputChannelConnected();
	}
	
	boolean softkeysExpanded = false;

	View softkeyLayout;
	Button softkeyHandleButton;
	Button backButton, homeButton, menuButton;
	Button inputControlButton;

	/**
	 * Must run after setContentView, because it looks up the soft-key views in the inflated layout
	 * and casts them to InputCtrlButton. Only the home button gets this activity as owner, for its
	 * long press.
	 */
	final void initSoftkeys() {
		softkeyLayout = findViewById(R.id.softkey_layout_uwa);
		inputControlButton = (Button) findViewById(R.id.inputControl_uwa);
		inputControlButton.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.softkey_back_uwa);
		backButton.setOnClickListener(this);
		homeButton = (Button) findViewById(R.id.softkey_home_uwa);
		homeButton.setOnClickListener(this);
		menuButton = (Button) findViewById(R.id.softkey_menu_uwa);
		menuButton.setOnClickListener(this);
		softkeyHandleButton = (Button) findViewById(R.id.softkeyHandle_uwa);
		softkeyHandleButton.setOnClickListener(this);

		((InputCtrlButton) inputControlButton)
				.setBitmaps(R.drawable.icon_shortmenu_control_normal, R.drawable.icon_shortmenu_control_press,
						R.drawable.icon_shortmenu_control_focus).setLabel("\uc81c\uc5b4");
		((InputCtrlButton) backButton)
				.setBitmaps(R.drawable.icon_shortmenu_prev_normal, R.drawable.icon_shortmenu_prev_press,
						R.drawable.icon_shortmenu_prev_focus).setLabel("\uc774\uc804");
		((InputCtrlButton) homeButton)
				.setBitmaps(R.drawable.icon_shortmenu_home_normal, R.drawable.icon_shortmenu_home_press,
						R.drawable.icon_shortmenu_home_focus).setLabel("\ud648");
		((InputCtrlButton) menuButton)
				.setBitmaps(R.drawable.icon_shortmenu_menu_normal, R.drawable.icon_shortmenu_menu_press,
						R.drawable.icon_shortmenu_menu_focus).setLabel("\uba54\ub274");
		((InputCtrlButton) homeButton).setOwner(this);
		softkeyLayout.setVisibility(View.VISIBLE);
		updateSoftkeys();
	}
	
	/**
	 * Back, home and menu show only when input is connected and the bar is expanded. The handle
	 * shows only when input is connected, and its arrow follows the expansion state. When
	 * connected, the input-control button is 68dp wide with no right padding; otherwise it is
	 * 76.5dp wide with 8.5dp of right padding.
	 */
	final void updateSoftkeys() {
		boolean inputConnected = isInputConnected();

		int softkeyVisibility = inputConnected && softkeysExpanded ? View.VISIBLE : View.GONE;
		backButton.setVisibility(softkeyVisibility);
		homeButton.setVisibility(softkeyVisibility);
		menuButton.setVisibility(softkeyVisibility);
		
		InputCtrlButton softkeyHandle = (InputCtrlButton) softkeyHandleButton;
		softkeyHandle.setVisibility(inputConnected ? View.VISIBLE : View.GONE);
		if (inputConnected) {
			int leftRight = softkeysExpanded ? 
					R.drawable.btn_arrow_l_28x28_normal : R.drawable.btn_arrow_r_28x28_normal;
			int leftRightPressed = softkeysExpanded ? 
					R.drawable.btn_arrow_l_28x28_press : R.drawable.btn_arrow_r_28x28_press;
			softkeyHandle.setBitmaps(leftRight, leftRightPressed, 0);
			softkeyHandle.invalidate();
		}
		
		
		InputCtrlButton softkeyInput = ((InputCtrlButton)inputControlButton);
		softkeyInput.setActive(inputConnected);
		softkeyInput.setBackgroundResource(inputConnected?
				R.drawable.btn_softkey_uwa_bg_left : R.drawable.btn_softkey_uwa_bg_none);
		ViewGroup.LayoutParams layoutParams = softkeyInput.getLayoutParams();
		layoutParams.width = DisplayUtil.dpToPx(inputConnected? 68.0f : 76.5f);
		softkeyInput.setPadding(0, 0, DisplayUtil.dpToPx(inputConnected? 0 : 8.5f), 0);
		softkeyInput.setLayoutParams((LinearLayout.LayoutParams)layoutParams);
	}

	/**
	 * Keeps the frame for later redraws, then draws it on the calling thread.
	 */
	@Override
	public final void onBitmap(Bitmap bitmap) {
		lastBitmap = bitmap;
		drawFrame(bitmap);
	}

	/**
	 * Popups are dropped between onUserLeaveHint and the next onResume. Otherwise the dialog is
	 * built on the UI thread, so callers on other threads can use this method.
	 */
	public final void showPopup(SessionEvent type, String string) {
		if (skipPopups) {
			Log.i(TAG, toString() + String.format(" skip showPopup.. type: %s", type.toString()));
			return;
		}
		runOnUiThread(new AlertDialogRunnable(this, type, string));
	}

	/**
	 * Clearing destRect makes the next frame recompute the picture area in the new mode; the toast
	 * appears only while the service is bound.
	 */
	public final void setOriginalAspect(boolean originalAspect) {
		destRect = null;
		this.originalAspect = originalAspect;
		if (rmsService != null)
			rmsService.getRmsToast().showResource(originalAspect? 
					R.string.toast_set_display_original_aspect_ration:
					R.string.toast_set_display_full_screen);
	}
	final boolean isPaused() {
		return paused;
	}

	public final Rect getDestRect() {
		return destRect;
	}

	/* startup/teardown */
	RmsService rmsService;
	private ServiceConnection serviceConnection = 
			new VideoServiceConnection(this);
	
	boolean paused = true;
	
	/**
	 * The dimming layer is shown only while the service reports itself paused.
	 */
	final void showDimming() {
		if (rmsService != null)
			findViewById(R.id.dimmingLayer).setVisibility(rmsService.isPaused()?
					View.VISIBLE: View.GONE);
	}
	final void hideDimming() {
		if (rmsService != null)
			findViewById(R.id.dimmingLayer).setVisibility(View.GONE);
	}

	/**
	 * Takes the video surface off the screen: no picture is shown until startDecoder.
	 */
	final void removeVideoView() {
		surfaceView.setVisibility(View.GONE);
	}

	/**
	 * Registers this activity for frames again and refreshes the dimming layer; stopDecoder hides
	 * the surface and the dimming layer again.
	 */
	final void startDecoder() {
		surfaceView.setVisibility(View.VISIBLE);
		if (rmsService != null)
			rmsService.setBitmapCallback(this);
		showDimming();
	}

	final void stopDecoder() {
		removeVideoView();
		hideDimming();
	}

	/**
	 * Clears the pending-request flag so the input-control button can request again. It expands
	 * the soft keys when the channel is up and collapses them when it is down.
	 */
	final void onInputChannelChanged() {
		inputChannelRequested = false;
		if (isInputConnected())
			softkeysExpanded = true;
		else 
			softkeysExpanded = false;
		updateSoftkeys();
	}
	
	/* handle popups */
	
	@Override
	public void onBackPressed() {
		
		// An open popup takes the back press. Otherwise a connected session shows the disconnect
		// dialog instead of leaving, and only without a connection does the default behaviour run.
		if (popup != null) { // 현재 팝업이 떠 있음
			popup.close();
		    popup = null;
		} else if(!debugMode && rmsService != null && rmsService.isConnected())
			rmsService.showAlertDialog(SessionEvent.DISCONNECT, null);
		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
		//uwa button
		case R.id.inputControl_uwa:
			// In debug mode ToggleFlagRunnable runs after 300 ms and the service is not used.
			if (debugMode) {
				handler.postDelayed(new ToggleFlagRunnable(this), 300);
				break;
			}
			
			boolean connected = isInputConnected();
			if (!connected) {
				// inputChannelRequested suppresses repeat requests while one is outstanding;
				// onInputChannelChanged clears it.
				if (!inputChannelRequested)
					RmsService.getInstance().requestChannel("INPUTRX");
				inputChannelRequested = true;
			} else {
				RmsService.getInstance().requestCloseChannel("INPUTRX");
			}
			break;
		case R.id.softkeyHandle:
		case R.id.softkeyHandle_uwa:
			softkeysExpanded = !softkeysExpanded;
			updateSoftkeys();
			break;
		case R.id.softkey_back:
		case R.id.softkey_back_uwa:
			sendKey(KeyEvent.KEYCODE_BACK, false);
			break;
		case R.id.softkey_home:
		case R.id.softkey_home_uwa:
			sendKey(KeyEvent.KEYCODE_HOME, false);
			break;
		case R.id.softkey_menu:
		case R.id.softkey_menu_uwa:
			sendKey(KeyEvent.KEYCODE_MENU, false);
			break;
		}
	}

	/**
	 * A long press sends only for home, with the value 128. A normal press sends 0 then 1, except
	 * back, which sends only 1. Without a sender nothing is sent, and a permission toast appears
	 * if the service is bound.
	 */
	private void sendKey(int keycode, boolean longPressed) {
		KeyEventSender sender = RmsService.getInstance().getKeyEventSender();
		if (sender == null && rmsService != null)
			rmsService.getRmsToast().showResource(R.string.request_permission_first);
		
		if (sender == null)
			return;

		if (longPressed) {
			if (keycode == KeyEvent.KEYCODE_HOME)
				sender.sendKeyEvent(128, keycode);
		} else {
			if (keycode != KeyEvent.KEYCODE_BACK)
				sender.sendKeyEvent(0, keycode);
			sender.sendKeyEvent(1, keycode);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videorx);
		// Needs the layout set just above, because it looks up views in it.
		initSoftkeys();
		
		surfaceView = (SurfaceView) findViewById(R.id.surface);
		surfaceHolder = surfaceView.getHolder();
		// surfaceCreated and surfaceDestroyed then set and clear the holder that drawFrame uses.
		surfaceHolder.addCallback(this);
		
		Log.i(TAG, "VideoDecoderActivity.onCreate");

		// BIND_AUTO_CREATE creates RmsService if needed; onDestroy releases serviceConnection.
		bindService(new Intent(this, RmsService.class), 
				serviceConnection, Context.BIND_AUTO_CREATE);
		
		getWindow().addFlags(
				 WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | 
				 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xff12ff92);
		float density = this.getResources().getDisplayMetrics().density;
        // The border is 4dp converted to pixels and rounded; for example, a density of 2.0 gives
        // 8px.
        borderPaint.setStrokeWidth(Math.round(density * 4));

        clearPaint = new Paint();
        clearPaint.setARGB(255, 0, 0, 0);
	}

	SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder = null;
	
	private boolean originalAspect = true;
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, toString() + " onDestroy");
		
		// Closing the popup also clears the service's dialog reference. A pause caused by video is
		// resumed and the activity is unregistered before super.onDestroy and the unbind.
		if (popup != null) {
			popup.close();
		    popup = null;
		    if (rmsService != null)
		    	rmsService.setRmsAlertDialog(null);
		}
		if (rmsService != null && rmsService.isPausedBy(RmsService.PAUSE_REASON_VIDEO)) {
			rmsService.requestResume(RmsService.PAUSE_REASON_VIDEO);
		}
		if (rmsService != null) {
			rmsService.unregisterActivity(this);
		}
		
		super.onDestroy();

		unbindService(serviceConnection);
		
		lastBitmap = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed on both down and up; only the up event can show an alert.
		if (handleVolumeKey(false, keyCode)) 
			return true;
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (handleVolumeKey(true, keyCode)) 
			return true;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
		
		Log.i(TAG, toString() + " onPause");
		
		// Posted to the handler, so it runs after onPause has returned.
		handler.post(new VideoStartRunnable(this));
	}

	@Override
	protected void onResume() {
		// Turns popups back on after onUserLeaveHint. When the service is bound, it also
		// re-registers this activity as the frame callback and calls setSurfaceEnabled(false) on
		// the screen controller.
		skipPopups = false;
		paused = false;

		if (rmsService != null) {
			rmsService.setBitmapCallback(this);
			rmsService.screenController.setSurfaceEnabled(false);
		}
		
		super.onResume();
		
		Log.i(TAG, toString() + " onResume");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch is tracked only when destRect exists and a sender is available, and it starts
		// only with a down event inside the picture. getAction is compared unmasked, so pointer
		// down and up actions reach the default branch and are forwarded only during a tracked
		// touch.
		if (destRect != null) {
			KeyEventSender sender = RmsService.getInstance().getKeyEventSender();
			if (sender != null) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (destRect.contains((int)event.getX(), (int)event.getY())) {
						touchInProgress = true;
						sendTouch(sender, event);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if (touchInProgress) {
						touchInProgress = false;
						sendTouch(sender, event);
					}
					break;
				default:
					if (touchInProgress)
						sendTouch(sender, event);
				}
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * More than ten pointers are logged and dropped. Coordinates become fractions of destRect:
	 * with destRect (167, 0, 833, 500), x = 500 gives (500 - 167) / 666 = 0.5. Points outside the
	 * picture give values below 0 or above 1.
	 */
	private void sendTouch(KeyEventSender sender, MotionEvent event) {
		int pointers = event.getPointerCount();
		if (10 < pointers) {
			Log.e(TAG, toString() + 
					String.format("multitouch pointer count:%d", pointers));
			return;
		}
		
		// The raw action value, including any pointer index bits, goes into the index field.
		pointerData.index = event.getAction();
		pointerData.count = pointers;
		
		// 좌표는 destRect 기준 0~1 비율로 변환
		for (int i = 0; i < pointers; ++i) {
			event.getPointerProperties(i, pointerProperties);
			event.getPointerCoords(i, pointerCoords);
			pointerData.pointerIds[i] = pointerProperties.id;
			pointerData.xs[i] = (pointerCoords.x - destRect.left) / (destRect.width());
			pointerData.ys[i] = (pointerCoords.y - destRect.top) / (destRect.height());
		}
		sender.sendMultiTouch(pointerData);
	}

	/**
	 * Volume keys are left to the system when no service is bound or in agent mode. Otherwise both
	 * down and up are consumed, and on key up a VOLUME alert appears if checkClientVolume returns
	 * false.
	 */
	private boolean handleVolumeKey(boolean handling, int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (rmsService == null || rmsService.isAgentMode())
				return false;
			
			if (handling && !rmsService.checkClientVolume()) {
				rmsService.showAlertDialog(SessionEvent.VOLUME, null);
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
		Log.i(TAG, toString() + " onUserLeaveHint");
		// Suppresses popups once the user leaves; onResume turns them back on.
		skipPopups = true;
		super.onUserLeaveHint();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// A new surface size invalidates the picture area. While the service is paused, the last
		// frame is redrawn right away at the new size.
		destRect = null;
		
		Log.i(TAG, toString() + " surfaceChanged, format = " + format + ", size = " + width + "x" + height);
		if (rmsService != null && rmsService.isPaused() && lastBitmap != null)
			drawFrame(lastBitmap);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (this) {
			surfaceHolder = holder;
			Log.i(TAG, toString() + " surfaceCreated");
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (this) {
			surfaceHolder = null;
			Log.i(TAG, toString() + " surfaceDestroyed");
		}
	}
	
	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
		Log.i(TAG, toString() + " surfaceRedrawNeeded");
	}

	public final boolean originalAspect() {
		return originalAspect;
	}
	
	private Paint borderPaint;
	private Paint clearPaint;
	/**
	 * The size of the last drawn frame, which drawFrame compares against to detect a change.
	 */
	private int bitmapWidth;
	private int bitmapHeight;
}
