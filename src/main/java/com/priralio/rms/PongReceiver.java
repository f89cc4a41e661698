package com.priralio.rms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

// pong 브로드캐스트 수신 리시버
final class PongReceiver extends BroadcastReceiver
{
	final KeepAliveThread owner;
	/**
	 * Lets unregister be called repeatedly without unregistering the receiver a second time.
	 */
	boolean registered = false;
	
	PongReceiver(final KeepAliveThread aliveThread)
	{
		this.owner = aliveThread;
	}
	
	// UWA_PONG 브로드캐스트 수신 등록
	final void register()
	{
		owner.service.registerReceiver(this, new IntentFilter("com.uplus.agent.action.UWA_PONG"));
		registered = true;
	}
	
	// 등록된 경우에만 수신 해제
	final void unregister()
	{
		if (registered)
		{
			owner.service.unregisterReceiver(this);
		}
		
		registered = false;
	}
	
	// pong 수신 시 큐에 현재 시간 추가
	@Override
	public final void onReceive(final Context context, final Intent intent)
	{
		// Only the arrival time is recorded, in milliseconds; the intent content is ignored.
		owner.pongQueue.add(System.currentTimeMillis());
	}
}
