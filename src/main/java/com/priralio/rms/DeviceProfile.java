/*
 * Picks a vendor-specific profile from the build brand and manufacturer, and keeps static helpers
 * about device type and the combined orientation of the local and remote screens. The orientation
 * is computed from RmsService and cached in a static field, and the landscape and parity helpers
 * read that cached value. Subclasses supply the icon position, service filtering, speakerphone
 * control and reset behaviour.
 */
package com.priralio.rms;

import android.graphics.Point;
import android.os.Build;

import java.util.ArrayList;

public abstract class DeviceProfile {
	static ScreenRotation orientation = ScreenRotation.NONE;

	/**
	 * True for an even count when the local side is landscape and for an odd count otherwise; for
	 * example, 4 in LANDPORT gives true, and 3 in PORTPORT gives true.
	 */
	public static boolean isEvenDisplay(int count) {
			return (DeviceProfile.isLandscapeLike() && ((count % 2) == 0))
					|| (!DeviceProfile.isLandscapeLike() && ((count % 2) == 1));
	}

	/**
	 * Checked in this order: LG by brand, Pantech by manufacturer, Samsung by brand; any other
	 * device gets the default profile.
	 */
	public static DeviceProfile create() {
		if ("lge".equals(Build.BRAND))
			return new LgeDeviceProfile();
		else if ("PANTECH".equals(Build.MANUFACTURER))
			return new PantechDeviceProfile();
		else if ("samsung".equals(Build.BRAND))
			return new SamsungDeviceProfile();

		return new DefaultDeviceProfile();
	}

	public static boolean isTablet() {
		return false;
	}
	
	public static boolean isFoldable() {
		return false;
	}

	public static boolean isSpecialModel() {
		if ("SM-P605L".equals(Build.MODEL) && "samsung".equals(Build.BRAND))
			return true;

		return false;
	}

	public static boolean isLandscapeLike() {
		// True exactly when the local screen is landscape, whatever the remote side.
		return DeviceProfile.getOrientation() == ScreenRotation.LANDPORT || DeviceProfile.getOrientation() == ScreenRotation.LANDLAND;
	}

	public static boolean isPortraitLike() {
		// True exactly when the remote screen is landscape, per the mapping in getOrientation.
		return DeviceProfile.getOrientation() == ScreenRotation.PORTLAND || DeviceProfile.getOrientation() == ScreenRotation.LANDLAND;
	}

	public static ScreenRotation getOrientation() {
		// Computed only while the cached value is NONE, so later changes on either side are not
		// seen until it is reset.
		if (orientation == ScreenRotation.NONE) {
			boolean hostLand = RmsService.getInstance().isOwnLandscape();
			boolean clientLand = RmsService.getInstance().isRemoteLandscape();
			if (hostLand == false && clientLand == false)
				orientation = ScreenRotation.PORTPORT;
			else if (hostLand == false && clientLand == true)
				orientation = ScreenRotation.PORTLAND;
			else if (hostLand == true && clientLand == false)
				orientation = ScreenRotation.LANDPORT;
			else if (hostLand == true && clientLand == true)
				orientation = ScreenRotation.LANDLAND;
		}
		return orientation;
	}

	public abstract Point getIconPosition(Point screenSize, int statusBarHeight, int iconOffset);

	public abstract ArrayList filterServices(ArrayList srcList);

	abstract void reset();

	abstract boolean setSpeakerphone(boolean on);

	abstract void resetOrientation();
}
