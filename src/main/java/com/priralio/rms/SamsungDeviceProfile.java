/*
 * Adds device-specific overrides to DefaultDeviceProfile, each chosen by comparing Build.MODEL
 * with fixed model strings. The static block may switch ImageTextButton to large text once, at
 * class load. getIconPosition picks either a fixed point or one derived from the screen.
 * filterServices appends five launcher entries, choosing the browser package by model.
 * setSpeakerphone broadcasts speaker changes and falls back to AudioManager, and reset does
 * nothing.
 */
package com.priralio.rms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.priralio.rms.launcher.AppEntry;
import com.priralio.rms.launcher.ImageTextButton;

import java.util.ArrayList;

/**
 * Overrides for Samsung devices, keyed on Build.MODEL.
 */
final class SamsungDeviceProfile extends DefaultDeviceProfile
{
	/**
	 * Runs once when the class loads.
	 */
	static
	{
		if (Build.MODEL.equals("SM-C105L"))
			ImageTextButton.useLargeText();
	}
	
	@Override
	public final Point getIconPosition(Point screenSize, int statusBarHeight, int iconOffset)
    {
		Log.i("RMS", "Default RmsIcon Pos : for sec!!");
		
		Point iconPos;

		// One model gets a fixed point. Every other model gets x 1000 and a y derived from the
		// status bar height, the screen height and the offset.
		if (Build.MODEL.equals("SM-N900L"))
		{
			iconPos = new Point(1000, 120);
		}
		else
		{
				// Example: statusBarHeight 200, screenSize.y 1920, iconOffset 1500 gives -100 - 307 +
				// 1500 = 1093.
				int y = -statusBarHeight / 2 - (int)(0.16 * (float)screenSize.y) + iconOffset;
				iconPos = new Point(1000, y);
		}
		return iconPos;
    }
	
	/**
	 * The caller's list is changed in place and also returned, so each call adds five more
	 * entries, and a second call duplicates them.
	 */
	@Override
	public final ArrayList filterServices(ArrayList services)
	{
		// Models in this list get the sbrowser entry. All others get the stock browser. The other
		// four entries are the same in both branches.
		if (Build.MODEL.equals("SHV-E300L") ||
			Build.MODEL.equals("SHV-E310L") ||
			Build.MODEL.equals("SHV-E330L") ||
			Build.MODEL.equals("SM-N900L") ||
			Build.MODEL.equals("SM-C105L") || 
			Build.MODEL.equals("SHV-E500L") ||
			Build.MODEL.equals("SM-P605L"))
		{
			services.add(new AppEntry("YouTube 같이 보기", "com.google.android.youtube.app.honeycomb.Shell$HomeActivity", "com.google.android.youtube"));
			services.add(new AppEntry("웹서핑 같이 하기", "com.sec.android.app.sbrowser.SBrowserMainActivity", "com.sec.android.app.sbrowser"));
			services.add(new AppEntry("카메라 같이 보기", "com.sec.android.app.camera.Camera", "com.sec.android.app.camera"));
			services.add(new AppEntry("지도 같이 보기", "com.google.android.maps.MapsActivity", "com.google.android.apps.maps"));
			services.add(new AppEntry("사진/영상 같이 보기", "com.sec.android.gallery3d.app.Gallery", "com.sec.android.gallery3d"));
		}
		else
		{
			services.add(new AppEntry("YouTube 같이 보기", "com.google.android.youtube.app.honeycomb.Shell$HomeActivity", "com.google.android.youtube"));
			services.add(new AppEntry("웹서핑 같이 하기", "com.android.browser.BrowserActivity", "com.android.browser"));
			services.add(new AppEntry("카메라 같이 보기", "com.sec.android.app.camera.Camera", "com.sec.android.app.camera"));
			services.add(new AppEntry("지도 같이 보기", "com.google.android.maps.MapsActivity", "com.google.android.apps.maps"));
			services.add(new AppEntry("사진/영상 같이 보기", "com.sec.android.gallery3d.app.Gallery", "com.sec.android.gallery3d"));
		}
		return services;
	}

	@Override
	final boolean setSpeakerphone(boolean on)
	{
		boolean changed = false;
		// Needs a live RmsService instance for both the audio manager and the broadcast.
		AudioManager audioManager = (AudioManager)RmsService.getInstance().getSystemService(Context.AUDIO_SERVICE);
		// Acts only when the requested state differs, so true means a change was requested.
		if (on != audioManager.isSpeakerphoneOn())
		{
			Log.i("RMS", "sendBroadcast : com.priralio.ltecall.ACTION_SPEAKER_ON_OFF");
			Intent intent = new Intent("com.priralio.ltecall.ACTION_SPEAKER_ON_OFF");
			// The "set" extra carries the requested state, and "intentfrom" tags this app as the
			// sender.
			intent.putExtra("intentfrom", "fromRMS");
			intent.putExtra("set", on);
			RmsService.getInstance().sendBroadcast(intent);	
			
			// The broadcast goes out on every change. AudioManager is set directly only when no
			// audio hook is available.
			if (!RmsService.getInstance().isAudioHookAvailable())
			{
				audioManager.setSpeakerphoneOn(on);
			}
			changed = true;
		}
		// False means the speaker already matched and nothing was sent; for example, on true while
		// already on.
		return changed;
	}

	/**
	 * No state is kept here, so there is nothing to clear.
	 */
	@Override
	final void reset()
	{
		
	}
}
