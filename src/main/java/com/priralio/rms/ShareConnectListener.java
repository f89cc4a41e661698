package com.priralio.rms;

import android.view.View;
import android.widget.Button;

// 화면 공유 연결 버튼 리스너
final class ShareConnectListener implements View.OnClickListener
{
	// 액티비티 객체의 멤버변수로 접근 가능
	final RmsActivity activity;
	
	ShareConnectListener(final RmsActivity act)
	{
		this.activity = act;
	}
	
	@Override
	public final void onClick(final View v)
	{
		// One button toggles. When connected it disconnects and resets the label. Otherwise it
		// requests sharing with the address typed in serverIpField.
		if (activity.service.isConnected())
		{
			// 연결 해제 후 버튼 문구를 연결로 변경
			activity.service.disconnect();
			((Button)v).setText(R.string.connect);
		}
		else
		{
			// 입력된 주소로 공유 요청
			activity.service.eventDispatcher.onRmsMessage("SHARE", "REQUEST", RmsMessageHandler.buildVideoAudioPayload(activity.serverIpField.getText().toString()));
		}
	}
}
