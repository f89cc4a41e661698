/*
 * Routes clicks from the home view's buttons to RmsService actions by view id. MyApp, sketch,
 * volume and disconnect cancel the view's touchTimer and return. Input, pause, aspect, settings,
 * capture and unknown ids all break out of the switch and fall through to showIconMode.
 */
package com.priralio.rms.launcher;

import android.content.Intent;
import android.view.View;

import com.priralio.rms.R;
import com.priralio.rms.RmsService;
import com.priralio.rms.RmsSettings;
import com.priralio.rms.SessionEvent;

final class HomeClickListener implements View.OnClickListener
{
	final RmsHomeView view;
	
	HomeClickListener(RmsHomeView param)
	{
		this.view = param;
	}
	
	public final void onClick(View paramView)
	{
		switch (paramView.getId())
		{
		default:
			break;
		case R.id.btnMyApp:
			RmsHomeView.sendToMain(RmsMode.MYAPP);
			view.touchTimer.cancel();
			return;
		case R.id.btnSketch:
			RmsService.getInstance().startSketch();
			view.touchTimer.cancel();
			return;
		// With no input channel connected it requests INPUTRX. When connected it closes INPUTTX on
		// the service host and INPUTRX on a client, then the view returns to icon mode.
		case R.id.btnInput_ReqStop:
			if (RmsService.getInstance().isInputChannelConnected() == false) {
				RmsService.getInstance().requestChannel("INPUTRX");
			} else {
				if( RmsService.getInstance().isServiceHost() ) {
					RmsService.getInstance().requestCloseChannel("INPUTTX");
				} else {
					RmsService.getInstance().requestCloseChannel("INPUTRX");
				}
			}
			break;
		// Shows the volume dialog on host and client alike, with no checkClientVolume test.
		case R.id.btnVolume:
			RmsService.getInstance().showAlertDialog(SessionEvent.VOLUME, null);
			view.touchTimer.cancel();
			return;
		case R.id.btnDisconnect:
			RmsService.getInstance().showAlertDialog(SessionEvent.DISCONNECT, null);
			view.touchTimer.cancel();
			return;
		case R.id.btnPauseResume:
			// Toggles only the pause held under PAUSE_REASON_LAUNCHER.
			if (RmsService.getInstance().isPausedBy(RmsService.PAUSE_REASON_LAUNCHER) == true) {
				RmsService.getInstance().requestResume(RmsService.PAUSE_REASON_LAUNCHER);
			} else {
				RmsService.getInstance().requestPause(RmsService.PAUSE_REASON_LAUNCHER);
			}
			break;
		// Flips the destination ratio flag: true becomes false and false becomes true.
		case R.id.btnAspect:
			if (RmsService.getInstance().getDestinationRatio()) {
				RmsService.getInstance().setDestinationRatio(false);
			} else {
				RmsService.getInstance().setDestinationRatio(true);
			}
			break;
		case R.id.btnSetting:
			Intent localIntent = new Intent(this.view.getContext(), RmsSettings.class);
			localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.view.getContext().startActivity(localIntent);
			break;
		case R.id.btnCapture:
			RmsService.getInstance().captureScreen();
			break;
		}
		this.view.showIconMode();
	}
}
