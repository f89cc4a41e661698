package com.priralio.rms;

import android.view.View;

// 카메라 테스트를 위한 리스너 객체 - service 객체 사용
final class TestCameraListener implements View.OnClickListener
{
	final RmsActivity activity;

	TestCameraListener(final RmsActivity act)
	{
		this.activity = act;
	}

	@Override
	public final void onClick(final View v)
	{
		activity.service.test_ui_test_camera();
	}
}
