/*
 * On bind, stores the service from the LocalBinder in the theme preview, registers the preview
 * with it and syncs the theme radio group to the service's theme type. Type 1 checks the easy-menu
 * option and updates its button; any other value checks the palette option and updates that
 * button. On disconnect, the preview's service reference is cleared.
 */
package com.priralio.rms.launcher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.priralio.rms.LocalBinder;
import com.priralio.rms.R;

final class ThemePreviewServiceConnection implements ServiceConnection{
	
	final RmsThemePreview themePreview;
	ThemePreviewServiceConnection(RmsThemePreview paramRmsThemePreview) {
		super();
		
		themePreview = paramRmsThemePreview;
	}
    public final void onServiceConnected(ComponentName paramComponent,
            IBinder paramIBinder) {
    	themePreview.service = ((LocalBinder) paramIBinder).getService();
        if (themePreview.service != null) {
        	themePreview.service.setThemePreviewActivity(themePreview);
            int i = themePreview.service.getThemeType();
            if (i == 1) {
            	themePreview.themeGroup.check(R.id.theme_easymenu);
            	themePreview.updateEasyMenuButton();
            } else {
            	themePreview.themeGroup.check(R.id.theme_palette);
            	themePreview.updatePaletteButton();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName paramComponent) {
    	themePreview.service = null;
    }
}
