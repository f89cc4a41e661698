/*
 * Binds the alert activity to the running service, then builds and shows the controller for the
 * event named in the launching intent. The activity finishes at once when the intent or its extras
 * are missing, or when the event differs from the service's current alert type.
 */
package com.priralio.rms;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

final class DialogServiceConnection implements ServiceConnection {
    final RmsAlertDialog dialog;
    
    DialogServiceConnection(final RmsAlertDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        Log.d(RmsAlertDialog.logTag, this.toString() + " onServiceConnected(" + className + ")");
        
        // Binder 객체를 통해서 RmsService 객체를 얻는다.
        this.dialog.service = ((LocalBinder)service).getService();
        
        // 에러가 발생하면 바로 액티비티 종료
        final Intent intent = this.dialog.getIntent();
        if (intent == null) {
            this.dialog.finish();
            return;
        }
        
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            this.dialog.finish();
            return;
        }
        
        // AlertDialogType -> Activity의 LocalMode Type 으로 변환
        final SessionEvent mode = RmsAlertDialog.modeOf(extras.getInt("type"));
        if (mode != this.dialog.service.getAlertDialogType()) {
            this.dialog.finish();
            return;
        }
        
        // 파라미터 설정
        this.dialog.alertController = new AlertDialogController(this.dialog, mode,
                                                                    extras.getString("Channel"),
                                                                    extras.getString("phoneNumber"),
                                                                    extras.getInt("code"));
        // attach and setListener run before show, and the service is then handed the activity.
        this.dialog.alertController.attach(this.dialog.service, extras.getInt("serviceMode"));
        this.dialog.alertController.setListener(this.dialog);
        this.dialog.service.setRmsAlertDialog(this.dialog);
        
        // shouldShow 계산
        if (mode == SessionEvent.USER_AGREEMENT) {
            RmsAlertDialog.showAgreement(this.dialog);
        }
        else {
            final boolean shouldShow = !this.dialog.alertController.isPersistent();
            this.dialog.alertController.show(shouldShow);
        }
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        Log.d(RmsAlertDialog.logTag, this.toString() + " onServiceDisconnected(" + className + ")");
        // Only the activity's reference is cleared; the controller keeps the service reference it
        // got from attach.
        this.dialog.service = null;
    }
}
