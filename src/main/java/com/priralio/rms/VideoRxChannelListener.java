/*
 * Toggles the video receive channel on each click, closing it when connected and requesting it
 * when not.
 */
package com.priralio.rms;

import android.view.View;

// 비디오 수신용 채널 요청
final class VideoRxChannelListener implements View.OnClickListener
{
	final RmsActivity activity;
	
	VideoRxChannelListener(final RmsActivity act)
	{
		this.activity = act;
	}
	
	@Override
	public final void onClick(final View v)
	{
		// Connection state is looked up by the numeric id 5, while close and open requests use the
		// name VIDEORX.
		if (activity.service.isChannelConnected((short) 5))
		{
			activity.service.requestCloseChannel("VIDEORX");
		}
		else
		{
			activity.service.requestChannel("VIDEORX");
		}
	}
}
