/*
 * Overrides the default profile for one brand's devices. It appends five share shortcuts to the
 * launcher list, sends a reset broadcast only when this phone hosts outside agent mode, and
 * announces a speakerphone change under two action names. The local AudioManager is switched only
 * when the native audio hook is missing. All three overrides go through RmsService.getInstance, so
 * they need a live service.
 */
package com.priralio.rms;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.priralio.rms.launcher.AppEntry;

import java.util.ArrayList;

// 장치에 따라 다른 기능 구현하기 위해 만듦
final class PantechDeviceProfile extends DefaultDeviceProfile
{
	// Begin Overrides of DefaultDeviceProfile

	// 런처 버튼 추가 및 변경
	@Override
	public final ArrayList filterServices(final ArrayList entries)
	{
		// Only this exact model gets the news entry; every other model gets the camera entry in
		// that slot. All five entries are added after whatever the caller already put in the list.
		if (Build.MODEL.equals("IM-A850L"))
		{
			// entries must not be null, since add is called on it directly; each AppEntry takes a
			// label, an activity class name and a package name, in that order.
			entries.add(new AppEntry("YouTube 같이 보기", "com.google.android.youtube.app.honeycomb.Shell$HomeActivity", "com.google.android.youtube"));
			entries.add(new AppEntry("웹서핑 같이 하기", "com.android.browser.BrowserActivity", "com.android.browser"));
			entries.add(new AppEntry("뉴스 같이 보기", "com.google.android.apps.genie.geniewidget.activities.NewsActivity", "com.google.android.apps.genie.geniewidget"));
			entries.add(new AppEntry("지도 같이 보기", "com.google.android.maps.MapsActivity", "com.google.android.apps.maps"));
			entries.add(new AppEntry("사진/영상 같이 보기", "com.android.gallery3d.app.Gallery", "com.android.gallery3d"));
		}
		else
		{
			entries.add(new AppEntry("YouTube 같이 보기", "com.google.android.youtube.app.honeycomb.Shell$HomeActivity", "com.google.android.youtube"));
			entries.add(new AppEntry("웹서핑 같이 하기", "com.android.browser.BrowserActivity", "com.android.browser"));
			entries.add(new AppEntry("카메라 같이 보기", "com.pantech.app.vegacamera.Camera", "com.pantech.app.vegacamera"));
			entries.add(new AppEntry("지도 같이 보기", "com.google.android.maps.MapsActivity", "com.google.android.apps.maps"));
			entries.add(new AppEntry("사진/영상 같이 보기", "com.android.gallery3d.app.Gallery", "com.android.gallery3d"));
		}

		// The caller's own list is returned after being changed in place, so the caller sees the
		// five new entries through either reference.
		return entries;
	}
	
	// 서비스 호스트이면서 에이전트 모드가 아닐 때 RMS_AOT 브로드캐스트 전송
	@Override
	final void reset()
	{
		// The broadcast is sent only on the service host outside agent mode; in any other state
		// reset does nothing.
		if (RmsService.getInstance().isServiceHost() && !RmsService.getInstance().isAgentMode())
		{
			// A new Intent carrying only the action is built on each reset; no extras are
			// attached.
			final Intent resetIntent = new Intent("com.pantech.action.RMS_AOT");
			RmsService.getInstance().sendBroadcast(resetIntent);
			Log.i("RMS", "sendBroadcast " + resetIntent);
		}
	}
	
	// 오디오 출력 장치 선택
	@Override
	final boolean setSpeakerphone(final boolean on)
	{
		boolean changed = false;
		// isSpeakerphoneOn is read before either broadcast goes out, so a receiver that switches
		// the speaker itself cannot change this decision. The return value matters to callers: in
		// RmsService.refreshAudioRoute a true result turns ui.speakerOn off and a false one leaves
		// it on.
		final AudioManager audioManager = (AudioManager) RmsService.getInstance().getSystemService(Context.AUDIO_SERVICE);
		// If the speakerphone is already in the requested state, nothing is sent and false is
		// returned.
		if (on != audioManager.isSpeakerphoneOn())
		{
			// The same on/off request goes out under two action names, so a receiver listening for
			// either one gets it.
			Log.i("RMS", "sendBroadcast : com.lge.ltecall.ACTION_SPEAKER_ON_OFF");
			final Intent speakerIntent = new Intent("com.lge.ltecall.ACTION_SPEAKER_ON_OFF");
			// intentfrom marks the request as coming from this app and set carries the wanted
			// state; the default profile uses the same two extras.
			speakerIntent.putExtra("intentfrom", "fromRMS");
			speakerIntent.putExtra("set", on);
			RmsService.getInstance().sendBroadcast(speakerIntent);

			Log.i("RMS", "sendBroadcast : com.priralio.ltecall.ACTION_SPEAKER_ON_OFF");
			final Intent priralioSpeakerIntent = new Intent("com.priralio.ltecall.ACTION_SPEAKER_ON_OFF");
			priralioSpeakerIntent.putExtra("intentfrom", "fromRMS");
			priralioSpeakerIntent.putExtra("set", on);
			RmsService.getInstance().sendBroadcast(priralioSpeakerIntent);
			
			// The local AudioManager is switched only when no audio hook is available; otherwise
			// only the broadcasts are sent.
			if (!RmsService.getInstance().isAudioHookAvailable())
				audioManager.setSpeakerphoneOn(on);
			// Set even when the hook is present and AudioManager was left alone, because the
			// broadcasts have still gone out.
			changed = true;
		}
		
		return changed;
	}

	// End Overrides of DefaultDeviceProfile
}
