package com.priralio.rms;

import android.widget.CompoundButton;

// 권한1 체크용 리스너
final class OptionOneCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final RmsAlertDialog dialog;

	OptionOneCheckListener(final RmsAlertDialog dlg)
	{
		this.dialog = dlg;
	}

	// 권한1 체크된 경우 플래그에 0x1 설정, 해제되면 제거
	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		if (isChecked)
		{
			// Each box owns one bit, so the boxes change independently. All three checked gives 7,
			// which AgreeListener requires.
			dialog.service.agreementFlags |= 1;
		}
		else
		{
			// ~1 clears only bit 0. For example, 7 & ~1 = 6.
			dialog.service.agreementFlags &= (~1);
		}
	}
}
