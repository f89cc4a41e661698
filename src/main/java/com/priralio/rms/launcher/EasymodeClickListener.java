/*
 * Routes clicks from the easy-mode screen's buttons by view id. The portrait and landscape twin of
 * each app button pass the same slot, 0 to 4, to launchApp. Sketch, input-channel, disconnect and
 * volume actions cancel the view's touchTimer and return while the screen is kept. Every other
 * handled id, and any unknown id, breaks out of the switch and reaches showIconMode.
 */
package com.priralio.rms.launcher;

import android.content.Intent;
import android.view.View;

import com.priralio.rms.R;
import com.priralio.rms.RmsService;
import com.priralio.rms.RmsSettings;
import com.priralio.rms.SessionEvent;

final class EasymodeClickListener implements View.OnClickListener
{
	final RmsEasymodeView view;
	
	EasymodeClickListener(RmsEasymodeView param)
	{
		this.view = param;
	}
	
	public final void onClick(View paramView)
	{
		// A case that returns skips the final showIconMode; a case that breaks, and any unmatched
		// id, reaches it.
		switch (paramView.getId())
		{
		default:
			break;
		case R.id.btn_em_1:
		case R.id.btn_em_1_land:
			this.view.launchApp(0);
			break;
		case R.id.btn_em_2:
		case R.id.btn_em_2_land:
			this.view.launchApp(1);
			break;
		case R.id.btn_em_3:
		case R.id.btn_em_3_land:
			this.view.launchApp(2);
			break;
		case R.id.btn_em_4:
		case R.id.btn_em_4_land:
			this.view.launchApp(3);
			break;
		case R.id.btn_em_5:
		case R.id.btn_em_5_land:
			this.view.launchApp(4);
			break;
		// Sends RmsMode.ICON to the main side, then falls through to the showIconMode call after
		// the switch.
		case R.id.em_btn_close:
			RmsEasymodeView.sendToMain(RmsMode.ICON);
			break;
		case R.id.btn_em_sketch:
		case R.id.btn_em_sketch_land:
		case R.id.btn_em_sketch_client:
			RmsService.getInstance().startSketch();
			view.touchTimer.cancel();
			return;
		// Works as a toggle: with no input channel connected it requests INPUTRX. When a channel
		// is connected it closes INPUTTX on the service host and INPUTRX on a client.
		case R.id.btn_em_inputreq:
		case R.id.btn_em_inputreq_land:
		case R.id.btn_em_inputreq_client:
			if (RmsService.getInstance().isInputChannelConnected() == false) {
				RmsService.getInstance().requestChannel("INPUTRX");
			} else {
				if( RmsService.getInstance().isServiceHost() ) {
					RmsService.getInstance().requestCloseChannel("INPUTTX");
				} else {
					RmsService.getInstance().requestCloseChannel("INPUTRX");
				}
			}
			view.touchTimer.cancel();
			return;
		case R.id.em_btn_exit:
			RmsService.getInstance().showAlertDialog(SessionEvent.DISCONNECT, null);
			view.touchTimer.cancel();
			return;
		// The host always gets the volume dialog, and a client gets it only when checkClientVolume
		// returns false.
		case R.id.em_btn_volume:
			if (RmsService.getInstance().isServiceHost() == true) {
				RmsService.getInstance().showAlertDialog(SessionEvent.VOLUME, null);
			} else {
				if(!RmsService.getInstance().checkClientVolume()) {
					RmsService.getInstance().showAlertDialog(SessionEvent.VOLUME, null);
				} 
			}
			view.touchTimer.cancel();
			return;
		// NEW_TASK allows starting from a context that is not an activity. CLEAR_TOP finishes any
		// activities above an existing RmsSettings in its task.
		case R.id.em_btn_setting:
			Intent localIntent = new Intent(this.view.getContext(), RmsSettings.class);
			localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.view.getContext().startActivity(localIntent);
			break;
		case R.id.em_btn_pause:
			// Toggles only the pause held under PAUSE_REASON_LAUNCHER.
			if (RmsService.getInstance().isPausedBy(RmsService.PAUSE_REASON_LAUNCHER) == true) {
				RmsService.getInstance().requestResume(RmsService.PAUSE_REASON_LAUNCHER);
			} else {
				RmsService.getInstance().requestPause(RmsService.PAUSE_REASON_LAUNCHER);
			}
			break;
		}
		this.view.showIconMode();
	}
	
	
}
