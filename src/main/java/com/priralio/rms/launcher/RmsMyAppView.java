/*
 * Shows a full-screen floating palette of the user's apps loaded through MyApplication: up to
 * seven app buttons plus icon, back and more buttons. Buttons and listeners are wired once, on the
 * first onRefresh. Every refresh, the first included, reloads the app list and reassigns positions
 * and icons. A shared idle timer is scheduled when the palette is shown and after a touch is
 * released, and cancelled when it is hidden and before each return to icon mode. The click and
 * touch listeners read the package-visible fields directly.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.priralio.rms.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * MyApp 팔레트. <br>
 * MyApplication에서 불러온 app들이 표시 됨.
 * 
 */
public class RmsMyAppView extends RmsChildView {

	/**
	 * Set during the first onRefresh; null before it.
	 */
	View homeView = null;
	View morePopup = null;

	ListView appList = null;
	/**
	 * Seven app buttons, index-aligned with apps: button i launches apps.get(i).
	 */
	ArrayList appButtons = null;
	/**
	 * Replaced on every refreshApps with the result of MyApplication.loadMyApps.
	 */
	ArrayList apps = null;

	/**
	 * Guards the one-time wiring in onRefresh.
	 */
	boolean initialized = false;

	private OnClickListener buttonClickListener = new MyAppClickListener(this);
	private OnClickListener appClickListener = new AppButtonClickListener(this);
	private AdapterView.OnItemClickListener moreItemClickListener = new MyAppItemClickListener(
			this);

	private Handler handler = new MyAppHandler(this);
	DelayedTask touchTimer = new MyAppTimeoutTask(this, handler);

	public RmsMyAppView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// NOT_FOCUSABLE leaves key input to the window underneath. NOT_TOUCH_MODAL lets touches
		// outside the window pass through, although MATCH_PARENT makes it cover the screen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.NO_GRAVITY;
		lp.x = 0;
		lp.y = 0;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		setLayoutParams(lp);
	}

	/*
	 * MyApplication에서 내려준 appList를 바탕으로 MyApp 홈을 그려줌
	 */
	private void refreshApps() {
		// 최대 7개, 맨마지막 버튼은 "더보기" 버튼
		final PositionType size = PositionType.MAX8;

		// 팔레트버튼 위치 초기화및 더보기 버튼 위치 지정
		((PaletteButton) findViewById(R.id.btnIconMode)).resetToDefault();
		((PaletteButton) findViewById(R.id.btnBack)).setPosition(size, 0);
		// Every app button starts hidden, so slots without an app stay hidden.
		for (Iterator it = appButtons.iterator(); it.hasNext();) {
			((PaletteButton) it.next()).setVisibility(View.INVISIBLE);
		}
		// 더보기 버튼은 7번째 위치
		((PaletteButton) findViewById(R.id.btnMore)).placeAt(size, 7, false);

		// Reloaded on each refresh, so changes made in MyApplication appear the next time the
		// palette is shown.
		apps = MyApplication.loadMyApps(getContext());

		// With no apps, every app button stays hidden.
		if (apps.isEmpty()) {
			return; // show nothing
		}
		logDebug(String.format("myAppCount: %d", apps.size()));

		boolean showMore = false;

		// 7개를 넘으면 더보기 버튼 표시
		showMore = (7 < apps.size());

		// Position 0 holds the back button, so apps start at position 1.
		int positionIndex = 1;

		// With 7 apps all seven are shown. With 8 or more, showMore is true and only six are
		// shown. For example, 9 apps fill positions 1 to 6, and position 7 is the more button.
		for (int i = 0; i < apps.size(); ++i) {
			if (7 <= i) {
				break;
			}
			if (6 == i && showMore) { // 더보기 버튼이 있으면 6개까지만 표시
				break;
			}

			PaletteButton btn = (PaletteButton) appButtons.get(i);

			final AppEntry app = (AppEntry) apps.get(i);
			logDebug(String.format("pkg Info: %s", app.label));
			btn.setPosition(size, positionIndex++).setBackgroundDrawable(
					app.icon);
		}

		if (showMore) {
			((PaletteButton) findViewById(R.id.btnMore))
					.setVisibility(View.VISIBLE);
		}
	}

	@Override
	final void onShown() {
		super.onShown();

		// 여기서 이벤트 들어오면 홈 무조건 갱신
		onRefresh();

		// 타이머 설정
		touchTimer.schedule();
	}

	@Override
	final void onHidden() {
		super.onHidden();

		// 타이머 캔슬
		touchTimer.cancel();
	}

	@Override
	public final void onRefresh() {
		if (!initialized) {
			initialized = true;

			homeView = findViewById(R.id.myAppHome);

			// 최하단 3개 버튼 이벤트 설정
			findViewById(R.id.btnIconMode).setOnClickListener(
					buttonClickListener);
			findViewById(R.id.btnBack).setOnClickListener(buttonClickListener);
			findViewById(R.id.btnMore).setOnClickListener(buttonClickListener);

			// app 실행 버튼
			appButtons = new ArrayList();
			appButtons.add((PaletteButton) findViewById(R.id.btnMyApp01));
			appButtons.add((PaletteButton) findViewById(R.id.btnMyApp02));
			appButtons.add((PaletteButton) findViewById(R.id.btnMyApp03));
			appButtons.add((PaletteButton) findViewById(R.id.btnMyApp04));
			appButtons.add((PaletteButton) findViewById(R.id.btnMyApp05));
			appButtons.add((PaletteButton) findViewById(R.id.btnMyApp06));
			appButtons.add((PaletteButton) findViewById(R.id.btnMyApp07));

			for (Iterator it = appButtons.iterator(); it.hasNext();) {
				PaletteButton btn = (PaletteButton) it.next();
				btn.setOnClickListener(appClickListener);
				btn.enlarge();
			}

			// 화면의 아무곳이나 눌러도 아이콘모드로 전환
			setOnTouchListener(new MyAppTouchListener(this));

			morePopup = findViewById(R.id.moreAppPopup);

			appList = (ListView) findViewById(R.id.moreAppList);
			appList.setOnItemClickListener(moreItemClickListener);
		}

		// Runs on every call, after the wiring above when that is needed.
		refreshApps();
	}

	/**
	 * Cancels the idle timer before switching so it is not left running once the palette is
	 * replaced.
	 */
	final void returnToIcon() {
		touchTimer.cancel();
		RmsMainView.getInstance().setMode(RmsMode.ICON);
	}

	/**
	 * Same as an app button: icon mode first, then the app. A failed launch is only logged.
	 */
	final void launchApp(AppEntry app) {
		// The palette leaves icon-first, even when the launch below then fails.
		returnToIcon();
		try {
			Intent sintent = new Intent(Intent.ACTION_MAIN, null);
			sintent.setClassName(app.packageName, app.className);
			sintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(sintent);
		} catch (Exception e) {
			Log.e(RmsView.TAG, e.toString());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case (MotionEvent.ACTION_DOWN):
			touchTimer.cancel();
			break;
		// Release or cancel schedules the idle timer again after a touch.
		case (MotionEvent.ACTION_CANCEL):
		case (MotionEvent.ACTION_UP):
			touchTimer.schedule();
			break;
		}
		return super.onTouchEvent(event);
	}
}
