package com.priralio.rms;

import android.view.View;

// 모든 테스트 UI 숨기기 버튼 리스너 (service 객체 사용)
// 타입이 View.OnClickListener 상속받으므로 클래스가 클릭이벤트 처리하는 역할 담당
final class HideTestUiListener implements View.OnClickListener
{
	final RmsActivity activity;
	
	// 리스너 생성함과 동시에 액티비티 객체 가져옴
	HideTestUiListener(final RmsActivity act)
	{
		this.activity = act;
	}

	@Override
	public final void onClick(final View v)
	{
		// Needs a bound service. If service is null, this throws before the layout gets hidden.
		activity.service.test_ui_hideAll(); // 모든 테스트화면 안보이게 하기
		activity.findViewById(R.id.test_ui).setVisibility(View.GONE); // 테스트용 버튼이 있는 레이아웃 안보이게
	}
}
