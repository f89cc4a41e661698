/*
 * Owns the service's foreground notification. startForegroundNotification promotes the service and
 * registers a click receiver and a settings observer, stopForegroundNotification undoes all three,
 * and isForeground makes each take effect once per change. updateNotification rebuilds the
 * notification from the current UI status while foreground. Tapping it broadcasts an action that
 * StatusBarReceiver turns into onStatusBarClicked; playNotification is a separate static
 * vibrate-and-sound helper.
 */
package com.priralio.rms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

public final class StatusBarNotifier {
    static String TAG = "RMS";
	/**
	 * One id serves both startForeground and notify, so each update replaces the foreground
	 * notification.
	 */
	private static int notiId = 1;
	RmsService service = null;
	private NotificationManager notificationManager = null;
	private boolean isForeground = false;

	private StatusBarReceiver receiver = new StatusBarReceiver(this);
	VolumeObserver observer = null;

	StatusBarNotifier(RmsService service) {
		this.service = service;
		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// new Handler() binds to the constructing thread's Looper, so onChange runs on that
		// thread.
		observer = new VolumeObserver(this, new Handler());
	}

	private Notification buildNotification(int iconResource, boolean isConnected) {
		Notification.Builder builder = new Notification.Builder(service);
		// Agent mode shows the agent name as title; otherwise the sharing label, or the default
		// mode name only when the label is null.
		if (service.isAgentMode()) {
			builder.setContentTitle(service.getString(R.string.agent_name));
		} else {
			String sharingLabel = buildSharingLabel();
			builder.setContentTitle(sharingLabel==null?service.getDefaultRmsServiceModeName():sharingLabel);
		}
		if (service.isAgentMode()) {
			// An empty label is not null, so it still gets the suffix; only a null label becomes a
			// single space.
			String tempString = buildSharingLabel();
			if (tempString != null) {
				tempString += " 중..";
			}
			builder.setContentText(tempString==null ? " " : tempString);
		} else {
			builder.setContentText(service.getString(R.string.noti_svc_running_app));
		}
		builder.setSmallIcon(iconResource);
        Resources resources;
        int largeIcon;
        if (service.isAgentMode()) {
            resources = service.getResources();
            largeIcon = R.drawable.uwa_indicator;
        } else {
            resources = service.getResources();
            largeIcon = isConnected?R.drawable.rms_ic_connect_64x64:R.drawable.rms_ic_ready_64x64;
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, largeIcon));

		Intent intent = new Intent();
		intent.setAction("com.priralio.rms.action_statusbar");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every rebuild;
		// StatusBarReceiver, registered only while foreground, handles its broadcast.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.getNotification();
		return notification;
	}

	final void log(String what) {
        Log.i(TAG, getClass().getSimpleName() + "! " + what);
	}

	static void playNotification(boolean flagVibrate, boolean flagSound) {
        Log.i(TAG,"notification: (sound:"+flagSound+", vib:"+flagVibrate+")");

		if (flagVibrate) {
			int duration = 700;
			RmsService.getInstance().vibrate(duration);
    	}

		try {
			AudioManager audioManager = (AudioManager) RmsService.getInstance().getSystemService(
					Context.AUDIO_SERVICE);
			// Sound plays only when requested and the music stream is not muted, using the default
			// notification ringtone routed to the music stream; any failure is logged, not thrown.
			if (flagSound && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone notification = RingtoneManager.getRingtone(RmsService.getInstance(), uri);
				notification.setStreamType(AudioManager.STREAM_MUSIC);
				notification.play();
			}
		} catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	/**
	 * Returns null only when getServices returns null; a list with none of the four modes yields
	 * an empty string.
	 */
	private String buildSharingLabel() {
		ArrayList sharingMode = service.getServices();
        String label = null;
		if (sharingMode != null) {
			StringBuffer sb = new StringBuffer();
			if (sharingMode.contains("video")) {
				sb.append(", 화면공유");

			}
			if (sharingMode.contains("camera")) {
				sb.append(", 카메라공유");
			}
            if (sharingMode.contains("audio")) {
                sb.append(", 음악공유");

            }
			if (sharingMode.contains("sketch")) {
				sb.append(", 스케치");
			}
			// Each label is prefixed with a comma and space; deleting the first two characters
			// strips the leading one, so video and sketch give two labels joined by ", ".
			if (sb.length()>2) {
				sb.delete(0, 2);
			}

            label = sb.toString();
		}

        return label;
	}

    /** Starts this service as a foreground service. */
	final void startForegroundNotification() {
		if (!isForeground) {
			isForeground = true;
			log("startForeground!!");
			service.startForeground(notiId, buildNotification(R.drawable.rms_status_ready, false));
			service.registerReceiver(receiver, new IntentFilter("com.priralio.rms.action_statusbar"));
            if (observer != null) {
                service.getContentResolver().registerContentObserver(
                        Settings.System.CONTENT_URI, true, observer);
            }
		}
	}

	/** Stops this service as a foreground service. */
	final void stopForegroundNotification() {
		if (isForeground) {
			// Cleared before the unregister calls, so a failure there is logged yet the state
			// still reads not foreground.
			isForeground = false;
			log("stopForeground!!");
			try {
				service.unregisterReceiver(receiver);
				service.stopForeground(true);
                if (observer != null) {
                    service.getContentResolver().unregisterContentObserver(observer);
                }
			} catch (Exception e) {
                Log.e(TAG, e.getMessage());
			}
		}
	}

	final void updateNotification() {
		int icon;
        boolean isConnected = false;

		if (isForeground) {
			UiStatus status = service.getCurrentUiStatus();
			// Unknown statuses fall through to READY. Every status except READY marks connected,
			// including DISCONNECT; agent mode always uses the agent indicator.
			switch (status) {
				default:
				case READY:
					icon = service.isAgentMode()?R.drawable.uwa_indicator:R.drawable.rms_status_ready;
					break;

				case CONNECT:
                    icon = service.isAgentMode()?R.drawable.uwa_indicator:R.drawable.rms_status_connect;
                    isConnected = true;
					break;
				case CONNECT_INPUT:
                    icon = service.isAgentMode()?R.drawable.uwa_indicator:R.drawable.rms_status_touch;
                    isConnected = true;
					break;
				case PAUSE:
                    icon = service.isAgentMode()?R.drawable.uwa_indicator:R.drawable.rms_status_pause;
                    isConnected = true;
					break;
                case DISCONNECT:
                    icon = service.isAgentMode()?R.drawable.uwa_indicator:R.drawable.rms_status_disconnect;
                    isConnected = true;
                    break;
			}
			notificationManager.notify(notiId, buildNotification(icon, isConnected));
		}
	}
}
