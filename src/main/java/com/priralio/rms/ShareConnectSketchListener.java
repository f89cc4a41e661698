/*
 * Click handler that toggles a sketch share. When the service reports a connection, it disconnects
 * and sets the button text to Connect. Otherwise it hands a SHARE REQUEST carrying the sketch
 * payload for the typed address to the event dispatcher.
 */
package com.priralio.rms;

import android.view.View;
import android.widget.Button;

// 화면 공유 연결 버튼 리스너
final class ShareConnectSketchListener implements View.OnClickListener
{
	final RmsActivity activity;
	
	ShareConnectSketchListener(final RmsActivity act)
	{
		this.activity = act;
	}
	
	@Override
	public final void onClick(final View v)
	{
		// Same toggle as ShareConnectListener, except that the request is built by
		// buildSketchPayload.
		if (activity.service.isConnected())
		{
			activity.service.disconnect();
			((Button)v).setText(R.string.connect);
		}
		else
		{
			// 입력된 주소로 공유 요청
			activity.service.eventDispatcher.onRmsMessage("SHARE", "REQUEST", RmsMessageHandler.buildSketchPayload(activity.serverIpField.getText().toString()));
		}
	}
}
