package com.priralio.rms;

import android.view.View;

// UI 테스트를 위한 버튼 커버하는 레이아웃 자체를 보이게 하는 리스너
final class ShowTestUiListener implements View.OnClickListener
{
	final RmsActivity activity;

	ShowTestUiListener(final RmsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v)
	{
		// Makes no service call, so this works even before the service is bound.
		activity.findViewById(R.id.test_ui).setVisibility(View.VISIBLE); // 테스트용 버튼이 있는 레이아웃 보이게
	}
}
