/*
 * Supplies the base device behaviour that brand profiles extend: a fixed icon position, launcher
 * service filtering, speakerphone switching and reset. A speakerphone change goes out as a
 * broadcast and then to AudioManager. resetOrientation clears the inherited orientation so that it
 * is computed again.
 */
package com.priralio.rms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * Fallback profile for devices that match no brand check in DeviceProfile.create.
 */
class DefaultDeviceProfile extends DeviceProfile {
	/**
	 * Holds no fields of its own; all state lives in DeviceProfile.
	 */
	DefaultDeviceProfile() {}

	/**
	 * All three arguments are ignored; every call returns a new Point with the same coordinates.
	 */
	public Point getIconPosition(Point screenSize, int statusBarHeight, int iconOffset ) 
	{
			// Fixed position, whatever the arguments.
			Point globalPoint = new Point(1000,-258);
			Log.i("RMS", "Default RmsIcon Pos : default!!");
			
        
        return globalPoint;
    }
	
	public ArrayList filterServices(ArrayList list) {
		// Returns null rather than a filtered list.
		return null;
	}

	boolean setSpeakerphone(boolean on) {		
		boolean update = false;
		// Looked up through the service singleton, so RmsService must have been created;
		// getInstance returns null before onCreate and after onDestroy.
		AudioManager am = (AudioManager) RmsService.getInstance().getSystemService(Context.AUDIO_SERVICE);
		
		// Acts only when the requested state differs; true means the speaker state was changed.
		if(on != am.isSpeakerphoneOn()) {
			update = true;
			
			Log.i("RMS", "sendBroadcast : com.priralio.ltecall.ACTION_SPEAKER_ON_OFF");
			// The broadcast goes out before AudioManager is switched.
			Intent intent = new Intent("com.priralio.ltecall.ACTION_SPEAKER_ON_OFF");
			intent.putExtra("intentfrom", "fromRMS");
			intent.putExtra("set", on);
			RmsService.getInstance().sendBroadcast(intent);
			
			am.setSpeakerphoneOn(on);
		}
		
		return update;
	}
	
	/**
	 * Does nothing for the default profile; subclasses may override it to send their own
	 * broadcast.
	 */
	void reset() {
	}

	final void resetOrientation() {
		// Clears the cached orientation so the next getOrientation call recomputes it.
		orientation = ScreenRotation.NONE;
	}
}
