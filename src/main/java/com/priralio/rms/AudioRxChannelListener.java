package com.priralio.rms;

import android.view.View;

// 오디오 수신용 채널 요청
final class AudioRxChannelListener implements View.OnClickListener
{
	final RmsActivity activity;
	
	AudioRxChannelListener(final RmsActivity act)
	{
		this.activity = act;
	}
	
	@Override
	public final void onClick(final View v)
	{
		// 채널이 연결되어 있으면 close 요청
		if (activity.service.isChannelConnected((short) 3))
		{
			// The connection check uses id 3, while close and request both use the name AUDIORX.
			activity.service.requestCloseChannel("AUDIORX");
		}
		else
		{
			// 채널 연결 요청
			activity.service.requestChannel("AUDIORX");
		}
	}
}
