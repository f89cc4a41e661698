/*
 * Launches the app behind a tapped palette button. The button's index in the view's appButtons
 * list picks the AppEntry at the same index in apps, and the palette goes back to icon mode before
 * the activity starts.
 */
package com.priralio.rms.launcher;

import android.content.Intent;
import android.util.Log;
import android.view.View;

final class AppButtonClickListener implements View.OnClickListener {
	final RmsMyAppView view;

	AppButtonClickListener(RmsMyAppView rmsMyAppView) {
		this.view = rmsMyAppView;
	}

	@Override
	public final void onClick(View clicked) {
		for (int i = 0; i < this.view.appButtons.size(); ++i) {
			if (clicked.equals(this.view.appButtons.get(i))) {
				// A button past the end of the loaded apps has nothing to launch. For example,
				// with 3 apps a tap on index 5 is skipped.
				if (i >= this.view.apps.size()) {
					continue;
				}

				final AppEntry app = (AppEntry) this.view.apps.get(i);

				if (app != null) {
					this.view.returnToIcon();
					try {
						Intent sintent = new Intent(Intent.ACTION_MAIN, null);
						sintent.setClassName(app.packageName, app.className);
						sintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						this.view.getContext().startActivity(sintent);
					} catch (Exception e) {
						Log.e(RmsView.TAG, e.toString());
					}
				}
			}
		}
	}
}
