package com.priralio.rms;

import android.view.View;
import android.widget.Toast;

// 닫기 버튼을 위한 리스너
final class DismissListener implements View.OnClickListener
{
	final RmsAlertDialog dialog;

	DismissListener(final RmsAlertDialog dlg)
	{
		this.dialog = dlg;
	}

	// 연결이 불가능한 상태이면 동의하지 않음을 알리고 닫음
	@Override
	public final void onClick(final View v)
	{
		// The rejection always happens; the toast appears only when no connection is available.
		if (!dialog.service.isConnectionAvailable())
		{
			Toast.makeText(dialog.service, R.string.agree_no, Toast.LENGTH_SHORT).show();
		}

		dialog.rejectAgreement();
	}
}
