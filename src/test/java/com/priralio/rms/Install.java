/*
 * Grants the test application every permission its manifest requests, as an install would, so
 * permission checks pass as on a phone, and returns that application.
 */
package com.priralio.rms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

/** What installing the app on a phone does first: it grants the permissions the manifest asks for. */
final class Install {
	static Application grantManifestPermissions() throws PackageManager.NameNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		return app;
	}
}
