/*
 * Device profile that adds a fixed set of shared-use app entries to the service list and turns the
 * speakerphone on or off through a broadcast, calling AudioManager directly only on two named
 * models. reset does nothing.
 */
package com.priralio.rms;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.priralio.rms.launcher.AppEntry;

import java.util.ArrayList;

final class LgeDeviceProfile extends DefaultDeviceProfile {
    @Override
    final void reset() {
    }

    @Override
    public final ArrayList filterServices(ArrayList list) {
        // Appends to the caller's list and returns that same list; nothing is removed, so calling
        // it twice adds the five entries twice.
        AppEntry entry = new AppEntry("YouTube 같이 보기", "com.google.android.youtube.app.honeycomb.Shell$HomeActivity", "com.google.android.youtube");
        list.add(entry);
        entry = new AppEntry("웹서핑 같이 하기", "com.android.browser.BrowserActivity", "com.android.browser");
        list.add(entry);
        // The camera entry depends on the platform level: from KITKAT upward it targets
        // com.android.camera2, and below that it targets the other camera package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            entry = new AppEntry("카메라 같이 보기", "com.android.camera.CameraLauncher", "com.android.camera2");
            list.add(entry);
        } else {
            entry = new AppEntry("카메라 같이 보기", "com.lge.camera.CameraApp", "com.lge.camera");
            list.add(entry);
        }
        entry = new AppEntry("지도 같이 보기", "com.google.android.maps.MapsActivity", "com.google.android.apps.maps");
        list.add(entry);
        entry = new AppEntry("사진/영상 같이 보기", "com.android.gallery3d.app.Gallery", "com.android.gallery3d");
        list.add(entry);
        return list;
    }

    @Override
    final boolean setSpeakerphone(boolean on) {
        boolean changed = false;
        // RmsService.getInstance() must return a running service; a null instance throws here.
        AudioManager audioManager = (AudioManager) RmsService.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // Acts only when the requested state differs from the current one, so the result is true
        // when a change was requested and false when the speaker already matched; the broadcast's
        // effect is not checked.
        if (on != audioManager.isSpeakerphoneOn()) {
            Log.i("RMS", "sendBroadcast : com.lge.ltecall.ACTION_SPEAKER_ON_OFF");
            Intent intent = new Intent("com.lge.ltecall.ACTION_SPEAKER_ON_OFF");
            intent.putExtra("intentfrom", "fromRMS");
            intent.putExtra("set", on);
            RmsService.getInstance().sendBroadcast(intent);
            // Only these two models also set the speakerphone through AudioManager; all others
            // rely on the broadcast alone.
            if (Build.MODEL.equals("LG-F120L") || Build.MODEL.equals("LG-F100L")) {
                Log.i("RMS", "setSpeakerPhoneMode for " + Build.MODEL);
                audioManager.setSpeakerphoneOn(on);
            } else {
                Log.i("RMS", "skip to setSpeakerPhoneMode for " + Build.MODEL);
            }
            changed = true;
        }
        return changed;
    }
}
