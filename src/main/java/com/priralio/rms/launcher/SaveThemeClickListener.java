/*
 * On click, writes the theme preview's selected type to the default shared preferences under
 * "theme_type", then closes the preview. commit writes synchronously before finish runs.
 */
package com.priralio.rms.launcher;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.priralio.rms.RmsService;

final class SaveThemeClickListener implements View.OnClickListener{

	final RmsThemePreview themePreview;
	SaveThemeClickListener(RmsThemePreview paramRmsThemePreview) {
		super();
		
		themePreview = paramRmsThemePreview;
	}
	public final void onClick(View paramView) {
		SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(
                		RmsService.getInstance()).edit();
        editor.putInt("theme_type", themePreview.selectedType);
        editor.commit();
        
        themePreview.finish();
	}
}
