package com.priralio.rms;

import android.os.Handler;
import android.os.Message;

// UI를 건드리기 위한 Handler
final class ActivityHandler extends Handler
{
	// 액티비티 객체 주입
    final RmsActivity activity;

    // 액티비티 객체 생성자로 가져옴
    ActivityHandler(final RmsActivity act)
    {
    	this.activity = act;
    }

    @Override
    public final void handleMessage(final Message msg)
    {	
    	// what 1 appends msg.obj as a String log line and 2 refreshes the buttons. Any other value
    	// is ignored.
    	switch (msg.what)
    	{
			case RmsActivity.ConfigurationChanged:
				activity.refreshButtons();
				break;
				
			case RmsActivity.LogMessageUpdate:
				activity.appendLog((String) msg.obj);
				break;
    	}
    }
}
