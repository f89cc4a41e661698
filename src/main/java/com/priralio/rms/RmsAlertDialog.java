/*
 * Hosts a session prompt as an activity. On creation it collapses the status bar, blocks the
 * status bar from expanding through reflected StatusBarManager calls, and binds to RmsService
 * through DialogServiceConnection. The alert controller's event type decides the behaviour: a user
 * agreement is finished by close and rejected when the user backs out or leaves the app, while any
 * other prompt is dismissed or cancelled. Expansion is blocked again in onResume and allowed again
 * in onPause. The static activeDialog lets turnScreenOn reach the latest instance from outside.
 */
package com.priralio.rms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import java.lang.reflect.Method;

public class RmsAlertDialog extends Activity implements RmsListener, SessionDialog
{
	static String logTag = "RMS";
	/**
	 * Holds the instance most recently created, which turnScreenOn acts on. Null until the first
	 * onCreate and again once that instance is destroyed.
	 */
	static Activity activeDialog = null;

	/**
	 * Cleared in onDestroy. While it is null, getEventType reports UNKNOWN and close does nothing.
	 */
	AlertDialogController alertController = null;
	/**
	 * Set by onUserLeaveHint and cleared in onResume, so onPause rejects or cancels the prompt
	 * only when the user is leaving the app, not on every pause.
	 */
	private boolean leavingApp = false;
	private final boolean closable = true;
	/**
	 * Taken in onResume for a channel-accept prompt and released in onDestroy. Being non-null also
	 * stops a second acquire on a later resume.
	 */
	PowerManager.WakeLock wakeLock = null;
	RmsService service = null;
	private ServiceConnection serviceConnection = new DialogServiceConnection(this);
	
	/* Looks up the dialog mode for an ordinal; null when none matches */
	static SessionEvent modeOf(int ordinal)
	{
		// Scans values() in order. For example, ordinal 0 returns the first constant, and a
		// negative or too-large ordinal falls through to null instead of throwing as
		// values()[ordinal] would.
		for (SessionEvent mode : SessionEvent.values())
		{
			if (ordinal == mode.ordinal())
			{
				return mode;
			}
		}
		return null;
	}
	
	/**
	 * Clears the service's dialog state, then takes one of two paths. With a channel request
	 * pending, it rejects that request and leaves this activity open. With none pending, it closes
	 * the dialog, tells the service it closed, resets the client set and stops mirror chat. It
	 * requires service to be bound, since service is used without a null check.
	 */
	final void rejectAgreement()
	{
		service.dialogState = 0;
		if (service.pendingChannelRequest)
		{
			service.pendingChannelRequest = false;
			service.rejectChannelForClient();
		}
		else
		{
			close();
			service.closeRmsAlertDialog();
			service.clientSet.reset();
			service.stopMirrorChat(true);
		}
	}
	
	/**
	 * Looks up StatusBarManager by name and calls disable(flags) reflectively. Any failure, such
	 * as a missing service, missing method or denied permission, is only logged, so the dialog
	 * carries on either way.
	 */
	private static void setStatusBarFlags(Context context, int flags)
	{
		try {
			Object service = context.getSystemService("statusbar");
			Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
			Method disable = statusbarManager.getMethod("disable", int.class);
			disable.setAccessible(true);
			disable.invoke(service, flags);
		} catch (Exception e) {
			Log.i(logTag, "disableStatusBar exception");
		}
	}
	
	/**
	 * Shows the agreement layout locked to portrait. Listeners are attached only when service is
	 * non-null, so calling this before binding leaves buttons that do nothing. Each checkbox is
	 * optional in the layout and is skipped when absent.
	 */
	static void showAgreement(RmsAlertDialog dialog)
	{
		dialog.setContentView(R.layout.rms_alertdialog_agreement);
		dialog.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (dialog.service != null)
		{
			((Button)dialog.findViewById(R.id.btnOK)).setOnClickListener(new AgreeListener(dialog));
			((Button)dialog.findViewById(R.id.btnCancel)).setOnClickListener(new DismissListener(dialog));
			CheckBox check1 = (CheckBox)dialog.findViewById(R.id.alert_cb1);
			if (check1 != null)
			{
				check1.setOnCheckedChangeListener(new OptionOneCheckListener(dialog));
			}
			CheckBox check2 = (CheckBox)dialog.findViewById(R.id.alert_cb2);
			if (check2 != null)
			{
				check2.setOnCheckedChangeListener(new OptionTwoCheckListener(dialog));
			}
			CheckBox check3 = (CheckBox)dialog.findViewById(R.id.alert_cb3);
			if (check3 != null)
			{
				check3.setOnCheckedChangeListener(new OptionThreeCheckListener(dialog));
			}
		}
	}
	
	/**
	 * Acts on the most recently created instance and does nothing when there is none. The window
	 * flag is added before ScreenWaker is handed the activity and told to wake.
	 */
	static void turnScreenOn()
	{
		if (activeDialog != null)
		{
			activeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			ScreenWaker.setActivity(activeDialog);
			ScreenWaker.wake();
		}
	}
	
	@Override
	public final void close()
	{
		// An agreement finishes the whole activity, while any other type only dismisses the
		// controller and leaves the activity running.
		if (alertController != null)
		{
			if (alertController.getType() == SessionEvent.USER_AGREEMENT)
			{
				finish();	//this activity will be destroyed
			}
			else if (alertController != null) {
				alertController.dismiss();
			}
		}
	}

	@Override
	public final SessionEvent getEventType()
	{
		return alertController != null ? alertController.getType() : SessionEvent.UNKNOWN;
	}
	
	@Override
	public void onBackPressed()
	{
		// Back on an agreement counts as a rejection instead of simply finishing.
		if (getEventType() == SessionEvent.USER_AGREEMENT)
		{
			rejectAgreement();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try {
			// Collapses an already open status bar through the reflected collapse() before
			// expansion is disabled below. A failure is logged and ignored.
			Object service = getSystemService("statusbar");
			Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
			Method collapse = statusbarManager.getMethod("collapse");
			collapse.setAccessible(true);
			collapse.invoke(service);
		} catch (Exception e) {
			Log.i(logTag, "collapseStatusBar exception");
		}
		setStatusBarFlags(this, 0x00010000);	// StatusBarManager.DISABLE_EXPAND
	
		Log.i(logTag, toString() + " onCreate");
		// Undone by unbindService in onDestroy.
		bindService(new Intent(this, RmsService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		// A newer instance replaces an older one here.
		activeDialog = this;		
	}

	@Override
	protected void onDestroy()
	{
		Log.i(logTag, toString() + " onDestroy");
		super.onDestroy();
		// From here on, close on this instance does nothing and getEventType reports UNKNOWN.
		alertController = null;
		unbindService(serviceConnection);
		// Clears the static only if no newer instance has replaced this one.
		if (activeDialog == this)
		{
			activeDialog = null;
		}
		if (wakeLock != null)
		{
			wakeLock.release();
		}
	}

	@Override
	protected void onPause()
	{
		Log.i(logTag, toString() + " onPause");
		// Only a pause caused by the user navigating away rejects the agreement or cancels the
		// prompt.
		if (alertController != null && leavingApp)
		{
			if (alertController.getType() == SessionEvent.USER_AGREEMENT)
			{
				rejectAgreement();
			}
			else
			{
				alertController.cancel();
			}
		}
		super.onPause();
		// Lets the status bar expand again while this activity is not in front.
		setStatusBarFlags(this, 0);	// StatusBarManager.DISABLE_NONE
	}

	@Override
	protected void onResume()
	{
		Log.i(logTag, toString() + " onResume");
		super.onResume();
		setStatusBarFlags(this, 0x00010000);	// StatusBarManager.DISABLE_EXPAND
		// Reset so that a later ordinary pause is not treated as leaving.
		leavingApp = false;
		// The channel-accept prompt must be seen. ACQUIRE_CAUSES_WAKEUP turns the screen on, and
		// the lock, taken on the first resume only, is released in onDestroy.
		if (alertController != null && alertController.getType() == SessionEvent.CHANNEL_ACCEPT && wakeLock == null)
		{
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, logTag);
			wakeLock.acquire();
		}
	}	

	@Override
	protected void onUserLeaveHint()
	{
		Log.i(logTag, toString() + " onUserLeaveHint");
		// Runs before onPause when the user navigates away, which is what lets onPause see the
		// flag.
		leavingApp = true;
		super.onUserLeaveHint();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
}
