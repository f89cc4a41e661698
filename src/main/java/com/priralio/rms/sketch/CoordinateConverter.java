package com.priralio.rms.sketch;

import android.view.MotionEvent;

import com.priralio.rms.DeviceProfile;

/**
 * Converts touch coordinates between screen pixels and normalized values
 */
public final class CoordinateConverter {
	/**
	 * Shared by all callers; 720 x 1280 applies until setScreenSize is called.
	 */
	private static float screenWidth = 720f;
	private static float screenHeight = 1280f;

	static int getScreenWidth() {
		return (int)screenWidth;
	}
	
	static void setScreenSize(float width, float height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Turns pixel coordinates into 0..1 values rotated by the display rotation (0 to 3). Landscape-like
	 * devices use a quarter-turn shifted case table, and any other value leaves the pixels
	 * unscaled.
	 */
	static void convertToSend(MotionEvent event, int rotation) {
		float x = event.getX(), y = event.getY();
		float z;
		
		if (DeviceProfile.isLandscapeLike()) {
			switch (rotation) {
			case 0:
				z = 1f - y / screenHeight;
				y = x / screenWidth;
				x = z;
				break;

			case 1:
				x = 1f - x / screenWidth;
				y = 1f - y / screenHeight;
				break;

			case 2:
				z = y / screenHeight;
				y = 1f - x / screenWidth;
				x = z;
				break;
			
			case 3:
				x /= screenWidth;
				y /= screenHeight;
				break;
			}
		} else {
			switch (rotation) {
			case 0:
				x /= screenWidth;
				y /= screenHeight;
				break;
			
			// Example on 720 x 1280: (180, 320) becomes x = 1 - 320/1280 = 0.75, y = 180/720 =
			// 0.25.
			case 1:
				z = 1f - y / screenHeight;
				y = x / screenWidth;
				x = z;
				break;
				
			case 2:
				x = 1f - x / screenWidth;
				y = 1f - y / screenHeight;
				break;
				
			case 3:
				z = y / screenHeight;
				y = 1f - x / screenWidth;
				x = z;
				break;
			}
		}
		
		event.setLocation(x, y);
	}

	/**
	 * Scales 0..1 values back to pixels of this screen, rotated by the display rotation. Values outside 0
	 * to 3 are left unscaled.
	 */
	static void convertToRecv(MotionEvent event, int rotation) {
		float x = event.getX(), y = event.getY();
		float z;
		
		if (DeviceProfile.isLandscapeLike()) {
			switch (rotation) {
			case 0:
				z = screenWidth * y;
				y = screenHeight * (1f - x);
				x = z;
				break;

			case 1:
				x = screenWidth * (1f - x);
				y = screenHeight * (1f - y);
				break;

			case 2:
				z = screenWidth * (1f - y);
				y = screenHeight * x;
				x = z;
				break;
				
			case 3:
				x *= screenWidth;
				y *= screenHeight;
				break;
			}
		} else {
			switch (rotation) {
			// Example on 720 x 1280: (0.5, 0.25) becomes (360, 320).
			case 0:
				x *= screenWidth;
				y *= screenHeight;
				break;

			case 1:
				z = screenWidth * y;
				y = screenHeight * (1f - x);
				x = z;
				break;
					
			case 2:
				x = screenWidth * (1f - x);
				y = screenHeight * (1f - y);
				break;

			case 3:
				z = screenWidth * (1f - y);
				y = screenHeight * x;
				x = z;
				break;
			}
		}

		event.setLocation(x, y);
	}

	static int getScreenHeight() {
		return (int)screenHeight;
	}
}
