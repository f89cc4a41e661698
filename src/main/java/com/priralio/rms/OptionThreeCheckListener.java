package com.priralio.rms;

import android.widget.CompoundButton;

// 권한3 체크용 리스너
final class OptionThreeCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final RmsAlertDialog dialog;

	OptionThreeCheckListener(final RmsAlertDialog dlg)
	{
		this.dialog = dlg;
	}

	// 권한3 체크된 경우 플래그에 0x4 설정, 해제되면 제거
	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		if (isChecked)
		{
			// Sets only bit 2, so the other two boxes keep their state.
			dialog.service.agreementFlags |= 4;
		}
		else
		{
			// ~4 clears only bit 2. For example, 7 & ~4 = 3, which AgreeListener rejects.
			dialog.service.agreementFlags &= (~4);
		}
	}
}
