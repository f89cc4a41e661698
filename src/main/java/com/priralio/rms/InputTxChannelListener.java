/*
 * Toggles the input transmit channel on each click, closing it when connected and requesting it
 * when not.
 */
package com.priralio.rms;

import android.view.View;

// 입력 송신용 채널 요청
final class InputTxChannelListener implements View.OnClickListener
{
	final RmsActivity activity;

	InputTxChannelListener(final RmsActivity act)
	{
		this.activity = act;
	}

	@Override
	public final void onClick(final View v)
	{
		// Connection state is looked up by the numeric id 7, while close and open requests use the
		// name INPUTTX.
		if (activity.service.isChannelConnected((short) 7))
		{
			activity.service.requestCloseChannel("INPUTTX");
		}
		else
		{
			activity.service.requestChannel("INPUTTX");
		}
	}
}
