package com.priralio.rms;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

// 동의 버튼 동작을 위한 리스너 - Prefs에 user agreement 값 0 저장
final class AgreeListener implements View.OnClickListener
{
	final RmsAlertDialog dialog;

	AgreeListener(final RmsAlertDialog dlg)
	{
		this.dialog = dlg;
	}

	@Override
	public final void onClick(final View v)
	{
		// 세 항목(0x1, 0x2, 0x4)이 모두 체크된 경우 동의 처리
		if (dialog.service.agreementFlags == 7)
		{
			// The value 0 is saved with commit, which writes synchronously, before any accept or
			// sharing step runs.
			final SharedPreferences userAgreementPrefs = PreferenceManager.getDefaultSharedPreferences(RmsService.getInstance());
			final SharedPreferences.Editor editor = userAgreementPrefs.edit();
			editor.putInt("user agreement", 0);
			editor.commit();

			if (dialog.service.pendingClientAccept)
			{
				// The flag is cleared first, so a repeated click cannot run the pending accept
				// twice.
				dialog.service.pendingClientAccept = false;
				// 먼저 다이얼로그 종료
				dialog.service.closeRmsAlertDialog();

				// The ack is sent before the channel is accepted for the client.
				dialog.service.sendAgreementAck();
				dialog.service.acceptChannelForClient();
			}
			else
			{
				// The agreement closes before the checks, which may show the next notice.
				dialog.service.closeRmsAlertDialog();
				if (dialog.service.isConnectionAvailable() && !dialog.service.checkCloseTopapps() && !dialog.service.checkLTECharge() && !dialog.service.checkViewerAudio())
				{
					// Sharing starts only if a connection is available and all three checks return
					// false.
					dialog.service.startSharing();
				}
			}
		}
		else
		{
			// Any value other than 7 rejects. For example, 3 means the third box is unchecked.
			dialog.rejectAgreement();
			// 동의하지 않음을 알림
			Toast.makeText(dialog.service, R.string.agree_no, Toast.LENGTH_SHORT).show(); 
		}
	}
}
