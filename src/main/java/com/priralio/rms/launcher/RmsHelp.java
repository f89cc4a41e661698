/*
 * Shows help from a bundled HTML asset in a JavaScript-enabled WebView, choosing the first page
 * when RmsService.checkAudioHookAvailable() is true and the other page otherwise, and keeps
 * RmsService bound for as long as the activity lives.
 */
package com.priralio.rms.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.webkit.WebView;

import com.priralio.rms.R;
import com.priralio.rms.RmsService;

public class RmsHelp extends Activity {
    WebView webView;

    RmsService service = null;

    // Service connect / Disconnect
    private ServiceConnection serviceConnection = new HelpServiceConnection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rms_help_web);

        webView = (WebView)findViewById(R.id.help_webview);
        webView.getSettings().setJavaScriptEnabled(true);

        if (RmsService.checkAudioHookAvailable()) {
            webView.loadUrl("file:///android_asset/rms_help.html");
        } else {
            webView.loadUrl("file:///android_asset/rms_help_viewer_uplus.html");
        }

        // BIND_AUTO_CREATE creates the service if needed; this binding is released in onDestroy,
        // so the two calls must stay paired.
        Intent intent = new Intent(this, RmsService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindService(serviceConnection);
    }
}
