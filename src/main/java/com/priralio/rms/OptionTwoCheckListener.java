package com.priralio.rms;

import android.widget.CompoundButton;

// 권한2 체크용 리스너
final class OptionTwoCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final RmsAlertDialog dialog;

	OptionTwoCheckListener(final RmsAlertDialog dlg)
	{
		this.dialog = dlg;
	}

	// 권한2 체크된 경우 플래그에 0x2 설정, 해제되면 제거
	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		if (isChecked)
		{
			// Sets only bit 1, so the other two boxes keep their state.
			dialog.service.agreementFlags |= 2;
		}
		else
		{
			// ~2 clears only bit 1. For example, 7 & ~2 = 5, which AgreeListener rejects.
			dialog.service.agreementFlags &= (~2);
		}
	}
}
