/*
 * Forwards each click to the service's test_ui_showUserAgreement. It relies on the activity's
 * service field having been set when the service connected.
 */
package com.priralio.rms;

import android.view.View;

// 사용자 동의서 UI 보이기
final class ShowUserAgreementListener implements View.OnClickListener
{
	final RmsActivity activity;

	ShowUserAgreementListener(final RmsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v)
	{
		activity.service.test_ui_showUserAgreement();
	}
}
