package com.priralio.rms.launcher;

/**
 * RMS 모드. 뷰 교체시 확인용도.
 * 
 * 
 */
public enum RmsMode {
	/**
	 * NONE has no layout, so selecting it leaves every view hidden.
	 */
	NONE, ICON, POPUP, HOME, MYAPP, EASYMODE, SKETCH_ICON;
}
