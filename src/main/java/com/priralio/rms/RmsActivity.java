/*
 * Main screen that starts and binds RmsService. Once serviceStart reports the binding, it wires
 * every test and sharing button and shows the saved server IP. Other threads reach the UI through
 * requestRefresh and postLogMessage, which post messages to uiHandler instead of touching views.
 * refreshButtons reads connection and channel state from the service to set button labels and
 * enablement, and runs again on each resume. The options menu opens RmsSettings.
 */
package com.priralio.rms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class RmsActivity extends Activity {
	static String logTag = "RMS";
	static String prefsName = "RMS";
	static String serverIpKey = "server_ip";
	/**
	 * Fallback shown in the server IP field when nothing is saved under serverIpKey.
	 */
	static String defaultServerIp = "010";
	private static Intent settingsIntent = null;
	
	private boolean accessibilityRequested = false;
	
	private ServiceConnection serviceConnection = new RmsServiceConnection(this);
	
	RmsService service;
	
	private TextView logView;
	EditText serverIpField;	
	
	Handler uiHandler = new ActivityHandler(this);
	
	// 버튼 리스너를 등록하고 저장된 서버 IP를 표시한다.
	static void setupControls(RmsActivity activity) {
		((Button)activity.findViewById(R.id.connect)).setOnClickListener(new ShareConnectListener(activity));
		((Button)activity.findViewById(R.id.connect_sketch)).setOnClickListener(new ShareConnectSketchListener(activity));
		((Button)activity.findViewById(R.id.connect_audio)).setOnClickListener(new ShareConnectAudioListener(activity));
		((Button)activity.findViewById(R.id.share_my_screen)).setOnClickListener(new VideoRxChannelListener(activity));
		((Button)activity.findViewById(R.id.share_my_sound)).setOnClickListener(new AudioRxChannelListener(activity));
		((Button)activity.findViewById(R.id.share_my_input)).setOnClickListener(new InputTxChannelListener(activity));
		((Button)activity.findViewById(R.id.start_testUI)).setOnClickListener(new ShowTestUiListener(activity));
		((Button)activity.findViewById(R.id.stop_testUI)).setOnClickListener(new HideTestUiListener(activity));
		((Button)activity.findViewById(R.id.test_icon)).setOnClickListener(new HideLauncherListener(activity));
		((Button)activity.findViewById(R.id.test_home)).setOnClickListener(new ShowLauncherListener(activity));
		((Button)activity.findViewById(R.id.test_sketch)).setOnClickListener(new ShowSketchListener(activity));
		((Button)activity.findViewById(R.id.test_easymode)).setOnClickListener(new ShowEasymodeListener(activity));
		((Button)activity.findViewById(R.id.test_easymode_client)).setOnClickListener(new ShowEasymodeClientListener(activity));
		((Button)activity.findViewById(R.id.test_agreement)).setOnClickListener(new ShowUserAgreementListener(activity));
		((Button)activity.findViewById(R.id.test_gohome)).setOnClickListener(new GoHomeListener(activity));
		((Button)activity.findViewById(R.id.test_test)).setOnClickListener(new RunTestListener(activity));
		((Button)activity.findViewById(R.id.test_hideAll)).setOnClickListener(new HideAllListener(activity));
		((Button)activity.findViewById(R.id.test_camera)).setOnClickListener(new TestCameraListener(activity));
		// Needs serverIpField, which onCreate assigns, and the buttons from the main layout, so
		// this must run only after setContentView.
		String serverIp = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(serverIpKey, defaultServerIp);
		activity.serverIpField.setText(serverIp);
	}
	
	// Called by RmsServiceConnection once the service is bound: the listeners call through service.
	final void serviceStart() {
		setupControls(this);
	}
	
	final void appendLog(String s) {
		// Works on views directly, so it must run on the UI thread; other threads go through
		// postLogMessage.
		s += "\n";
		logView.append(s);
		Layout layout = logView.getLayout();
		// layout is null before the view has been laid out, and then no scrolling is tried.
		if (layout != null) {
			// Distance from the bottom of the visible area to the bottom of the last line. A last
			// line ending at 1200 px, with scrollY 400 and height 600, gives 200, so the view
			// scrolls down 200 px and the newest line stays visible.
			int scrollDelta = layout.getLineBottom(logView.getLineCount() - 1)
					- logView.getScrollY() - logView.getHeight();
			if (scrollDelta > 0) {
				logView.scrollBy(0, scrollDelta);
			}
		}
	}
	
	private void logLocalAddresses() {
		try {
			appendLog("enumerate server IP..");
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Every non-loopback address of every interface is listed, IPv4 and IPv6
					// alike; a SocketException ends the listing and is only logged.
					if (!inetAddress.isLoopbackAddress()) {
						String s;
						s = intf.getName()+" : ";
						s += inetAddress.getHostAddress().toString();
						appendLog(s);
					}
				}
			}
		} catch (SocketException ex) {
			Log.e(logTag, ex.toString());
		}
	}
	
	public final void requestRefresh() {
		Message refreshMsg = Message.obtain(uiHandler, ConfigurationChanged);
        uiHandler.sendMessage(refreshMsg);
	}
	
	public final void postLogMessage(String message) {
		Message logMessage = Message.obtain(uiHandler, LogMessageUpdate);
		// The log text is carried in the message's obj field.
		logMessage.obj = message;
        uiHandler.sendMessage(logMessage);
	}
	
	public final void refreshButtons() {
		// Does nothing while service is null.
		if (service != null) {
			((Button)findViewById(R.id.connect)).setText(service.isConnected() ? R.string.disconnect : R.string.connect);
			
			// Channel 5 sets the screen button, and the sound and input buttons are enabled only
			// while it is connected.
			if (service.isChannelConnected((short) 5)) {
				((Button)findViewById(R.id.share_my_screen)).setText(R.string.stop_share_my_screen);
				((Button)findViewById(R.id.share_my_sound)).setEnabled(true);
				((Button)findViewById(R.id.share_my_input)).setEnabled(true);
			}
			else {
				((Button)findViewById(R.id.share_my_screen)).setText(R.string.share_my_screen);
				((Button)findViewById(R.id.share_my_sound)).setEnabled(false);
				((Button)findViewById(R.id.share_my_input)).setEnabled(false);
			}
			
			// Channel 3 is the type AudioTxChannel reports; channel 7 below sets the input button
			// label.
			if (service.isChannelConnected((short) 3))
				((Button)findViewById(R.id.share_my_sound)).setText(R.string.stop_share_my_sound);
			else
				((Button)findViewById(R.id.share_my_sound)).setText(R.string.share_my_sound);
			
			if (service.isChannelConnected((short) 7))
				((Button)findViewById(R.id.share_my_input)).setText(R.string.stop_share_my_input);
			else
				((Button)findViewById(R.id.share_my_input)).setText(R.string.share_my_input);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(logTag, this.toString()+" onCreate");
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        logView = (TextView)findViewById(R.id.log);
        serverIpField = (EditText)findViewById(R.id.server_ip);
        
        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy, until it is stopped.
        startService(new Intent(this, RmsService.class));
		bindService(new Intent(this, RmsService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        
		logLocalAddresses();
	
		if (accessibilityRequested)
			settingsIntent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
    }
	
	/**
	 * Message what codes: requestRefresh sends 2 and postLogMessage sends 1.
	 */
	final static int ConfigurationChanged = 2;
	final static int LogMessageUpdate = 1;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);

    	// SETTING_ACTIVITY serves both as this item's id and as the request code when the settings
    	// screen opens.
    	menu.add(0, SETTING_ACTIVITY, 0, R.string.settings_name);
    	return true;
    }
    
    @Override
    protected void onDestroy() {
    	Log.d(logTag, this.toString()+" onDestroy");
    	
    	super.onDestroy();
    	
    	// Clears the service's activity reference before unbinding, so the service is not left
    	// holding this destroyed activity.
    	if (service != null)
    		service.setActivity(null);

		if (serviceConnection != null)
			unbindService(serviceConnection);
    }
    
    final static int SETTING_ACTIVITY = 1;
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);

    	boolean handled = true;
		switch (item.getItemId()) {
		case SETTING_ACTIVITY:
			Intent intent = new Intent(this, RmsSettings.class);
			startActivityForResult(intent, SETTING_ACTIVITY);
			break;
		default:
			// Any other item falls through to false, marking it unhandled.
			handled = false;
		}

		return handled;
    }
       
    @Override
    public void onOptionsMenuClosed(Menu menu) {
    	super.onOptionsMenuClosed(menu);
    }
	    
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(logTag, this.toString()+" onPause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Labels are refreshed on every resume, so they match channel state that changed while the
		// screen was hidden.
		refreshButtons();
		
		Log.i(logTag, this.toString()+" onResume");
	}
}
