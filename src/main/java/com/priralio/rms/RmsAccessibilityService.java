/*
 * Accessibility service that asks RmsService to pause when a notification event comes from one
 * specific package, but only while active is true. The RmsService reference is static and set
 * through setService.
 */
package com.priralio.rms;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.view.accessibility.AccessibilityEvent;

public class RmsAccessibilityService extends AccessibilityService {
	private final StringBuilder eventBuilder = new StringBuilder();
	private boolean active = false;
	/**
	 * Must be set through setService before a matching event arrives with active true, because
	 * requestPause is called on it.
	 */
	public static RmsService service;
	
	public static void setService(RmsService rmsService) {
		service = rmsService;
	}
	
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
			if (active) {
				// Both branches do the same thing: the check is on the package name alone,
				// whatever the parcelable data is.
				if (event.getParcelableData() instanceof Notification) {
					if (event.getPackageName().equals("com.kakao.talk"))
						service.requestPause(RmsService.PAUSE_REASON_NOTIFICATION);
				}else {
					if (event.getPackageName().equals("com.kakao.talk"))
						service.requestPause(RmsService.PAUSE_REASON_NOTIFICATION);
				}
			}
		}else if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
			event.getEventType() != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
			event.getEventType();
		}
	}

	@Override
	public void onInterrupt() {}

	@Override
	public void onServiceConnected() {
		// With active true, only notification events are delivered, at most once per 100 ms for
		// each event type.
		if (active) {
			final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
			// Set the type of events that this service wants to listen to.  Others
			// won't be passed to this service.
			info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
			info.notificationTimeout = 100;
			info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;

			this.setServiceInfo(info);
		}
	}
}
