/*
 * An activity that previews the easy menu and palette themes picked through a radio group, and
 * starts and binds RmsService. The choice is kept in selectedType and read again whenever the
 * layout is rebuilt after an orientation change. The portrait or landscape preview image is shown
 * to match the orientation, and the matching preview button gets the chosen theme's drawable.
 * Saving is done by SaveThemeClickListener, and the service connection object is shared by bind
 * and unbind.
 */
package com.priralio.rms.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.priralio.rms.R;
import com.priralio.rms.RmsService;

public class RmsThemePreview extends Activity implements
		RadioGroup.OnCheckedChangeListener {

	private final String TAG = "RMS";

	/**
	 * 1 means easy menu and 2 means palette; it starts at 2, so the palette preview shows until
	 * the user picks otherwise.
	 */
	int selectedType = 2;
	RadioGroup themeGroup;
	RmsService service = null;

	private ServiceConnection connection = new ThemePreviewServiceConnection(
			this);

	/**
	 * 테마적용된 layout 타입의 미리보기 화면을 출력.
	 */
	private void updateLayout() {
		// Only landscape shows the landscape image; any other orientation, square or undefined
		// included, shows portrait.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (landscape) {
			findViewById(R.id.theme_img_portrait).setVisibility(View.GONE);
			findViewById(R.id.theme_img_landscape).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.theme_img_landscape).setVisibility(View.GONE);
			findViewById(R.id.theme_img_portrait).setVisibility(View.VISIBLE);
		}

		if (selectedType == 1) {
			updateEasyMenuButton();
		} else {
			updatePaletteButton();
		}
	}

	final void updatePaletteButton() {
		// Portrait is the tested case here, so a square or undefined orientation uses the
		// landscape button.
		Button button = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? (Button) findViewById(R.id.theme_preview)
				: (Button) findViewById(R.id.theme_preview_land);
		button.setBackgroundResource(R.drawable.theme_palette_prev);
	}

	final void updateEasyMenuButton() {
		Button button = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? (Button) findViewById(R.id.theme_preview)
				: (Button) findViewById(R.id.theme_preview_land);
		button.setBackgroundResource(R.drawable.theme_easymenu_prev);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Other radio groups are ignored. A checked id outside the two themes, such as -1 when the
		// check is cleared, changes nothing.
		if (this.themeGroup == group) {
			if (checkedId == R.id.theme_easymenu) {
				updateEasyMenuButton();
				this.selectedType = 1;
			} else if (checkedId == R.id.theme_palette) {
				updatePaletteButton();
				this.selectedType = 2;
			}
		}
	}

	/**
	 * onConfigurationChanged() 콜백 함수
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, toString() + " onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// This callback runs only when the activity handles the change itself; otherwise the
		// activity is recreated and onCreate rebuilds the layout.
		updateLayout();
	}

	/*
	 * onCreate() 콜백함수 1.layout을 로딩한다 2.저장 버튼와 라디오 그룹에 이벤트를 설정한다. 3.
	 * updateLayout를 호출한다. 4. RmsService를 시작,바인드한다.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rms_theme_preview);

		((Button) findViewById(R.id.type_ok))
				.setOnClickListener(new SaveThemeClickListener(this));

		themeGroup = (RadioGroup) findViewById(R.id.theme_group);
		themeGroup.setOnCheckedChangeListener(this);

		updateLayout();

		// Started as well as bound, so the service keeps running after this activity unbinds in
		// onDestroy.
		this.startService(new Intent(this, RmsService.class));
		this.bindService(new Intent(this, RmsService.class), this.connection,
				BIND_AUTO_CREATE);
	}

	/*
	 * onDestroy()콜백함수 1. RmsService와 unBind한다.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must be the same connection object passed to bindService.
		this.unbindService(this.connection);
	}
}
