package com.priralio.rms;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Sets the activity's service reference on connect and clears it on disconnect.
 */
final class RmsServiceConnection implements ServiceConnection
{
	// 액티비티 객체는 생성자로만 할당된다.
	final RmsActivity activity;
	
	// 액티비티 객체의 레퍼런스를 멤버변수로 복사
	RmsServiceConnection(final RmsActivity owner)
	{
		activity = owner;
	}

	// 서비스와 연결됨
	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder service)
	{
		Log.d(RmsActivity.logTag, toString() + " onServiceConnected(" + className + ")");
		// LocalBinder의 getService()는 RmsService 객체를 반환한다.
		activity.service = ((LocalBinder) service).getService();
		// 서비스에 액티비티 등록
		activity.service.registerActivity(activity);
		// Order matters: service is assigned and the activity registered before anything else
		// calls through it.
		activity.appendLog("test id : " + activity.service.getOwnNumber());
		activity.serviceStart();
		// 액티비티의 버튼 상태를 갱신
		activity.refreshButtons();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className)
	{
		Log.e(RmsActivity.logTag, toString() + " onServiceDisconnected(" + className + ")");
		// Until the service reconnects, listeners that call through activity.service will throw
		// NullPointerException.
		activity.service = null;
	}
}
