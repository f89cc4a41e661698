/*
 * Declares callbacks for when a view is shown or hidden.
 */
package com.priralio.rms.launcher;

import android.view.View;

public interface ViewActionListener {
	void onViewShown(View view);

	void onViewHidden(View view);
}
