/*
 * Builds a full-screen easy-mode panel with up to five app shortcut buttons plus sketch and
 * input-control buttons, shown in a portrait or landscape server layout or in a single client
 * layout. onShown refreshes the panel and starts touchTimer. onRefresh binds views and listeners
 * on its first call, reloads the app list on every call, fills the buttons for the current
 * orientation, and then picks a layout from viewMode and from whether this device is the service
 * host. Touches hold touchTimer off until release, and an orientation change refreshes the panel
 * only when the orientation actually flips.
 */
package com.priralio.rms.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.priralio.rms.R;
import com.priralio.rms.RmsService;

import java.util.ArrayList;

public class RmsEasymodeView extends RmsChildView {

    private TextView titleText;
    private ImageTextButton sketchButton;
    private ImageTextButton inputRequestButton;
    private ImageTextButton sketchLandButton;
    private ImageTextButton inputRequestLandButton;
    private ImageTextButton sketchClientButton;
    private ImageTextButton inputRequestClientButton;
    private ArrayList<AppEntry> appList = null;
    /**
     * Slot i of each array holds the i-th app button for that orientation (btn_em_1 to btn_em_5
     * and their _land twins); the slots stay null until the first onRefresh fills them.
     */
    private ImageTextButton[] portraitAppButtons = new ImageTextButton[5];
    private ImageTextButton[] landscapeAppButtons = new ImageTextButton[5];
    /**
     * Orientation drawn by the last onRefresh; onConfigurationChanged compares the new orientation
     * against it to skip refreshes that would change nothing.
     */
    private boolean isLandscape = false;
    private int viewMode = 0x0;	/** 0 : default, 1 : server layout, 2 : client layout */
    /**
     * Decided once, on the first onRefresh: it becomes true when the scenario returned a null
     * list, and from then on every refresh loads MyApplication's apps instead.
     */
    private boolean usesDefaultApps = false;

    public RmsEasymodeView(Context c, AttributeSet attrs) {
        super(c, attrs);

        // to receive touch event.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        // The flags above keep this window from taking key focus, let touches outside it reach the
        // windows behind, and lay it out against the whole screen; with NO_GRAVITY, x and y of 0
        // anchor it at the top-left corner.
        lp.gravity = Gravity.NO_GRAVITY;

        lp.x = 0;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;

        setLayoutParams(lp);
    }

    /**
     * Returns the scenario's easy-mode apps with their activity icons loaded. If the scenario call
     * throws, the result is an empty list. The result is null only when the scenario itself
     * returns null, and onRefresh reads null as "use the default apps".
     */
    private static ArrayList<AppEntry> loadAppList(Context c) {
        ArrayList<AppEntry> list;
        try {
            ArrayList<AppEntry> emptyList = new ArrayList<AppEntry>();
            // Any exception here, including a NullPointerException when there is no service
            // instance or profile, is logged and turned into an empty list rather than null.
            list = RmsService.getInstance().getDeviceProfile().filterServices(emptyList);
        } catch (Exception ex) {
            Log.e("RMS", Log.getStackTraceString(ex));
            return new ArrayList<AppEntry>();
        }

        if (list != null) {
            int size = list.size();
            // i advances only on success; on failure the entry is removed and size shrinks, so the
            // element shifted into slot i is tried next. Example: if B's icon fails in [A, B, C],
            // B is removed, C is loaded at index 1, and the result is [A, C].
            int i = 0;
            // entries whose activity icon cannot be loaded are dropped
            while (i < size) {
                try {
                    AppEntry entry = list.get(i);
                    entry.icon = c.getPackageManager().getActivityIcon(
                            new ComponentName(entry.packageName, entry.className));
                    i++;
                } catch (Exception ex) {
                    Log.e("RMS", Log.getStackTraceString(ex));
                    list.remove(i);
                    size--;
                }
            }
        }

        return list;
    }

    /**
     * Shows the server layout that matches the current configuration and hides the other two; the
     * input-request button of that layout appears only while the input channel is connected.
     */
    private void showServerLayout(boolean connectedInput) {
        // show server layout
        findViewById(R.id.em_layout_client).setVisibility(View.GONE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.em_layout_server_land).setVisibility(View.GONE);
            findViewById(R.id.em_layout_server).setVisibility(View.VISIBLE);

            if (connectedInput) {
                inputRequestButton.setVisibility(View.VISIBLE);
            } else {
                inputRequestButton.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.em_layout_server).setVisibility(View.GONE);
            findViewById(R.id.em_layout_server_land).setVisibility(View.VISIBLE);

            if (connectedInput) {
                inputRequestLandButton.setVisibility(View.VISIBLE);
            } else {
                inputRequestLandButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Hides both server layouts and shows the client layout without checking orientation; the
     * input-request button takes the unlock icon and label when the input channel is connected,
     * and the lock ones otherwise.
     */
    private void showClientLayout(boolean connectedInput) {
        findViewById(R.id.em_layout_server).setVisibility(View.GONE);
        findViewById(R.id.em_layout_server_land).setVisibility(View.GONE);
        findViewById(R.id.em_layout_client).setVisibility(View.VISIBLE);

        sketchClientButton.setIconResource(R.drawable.easy_rms_ic_sketch, "화면 위에 손글씨 쓰기", true);

        if (connectedInput) {
            inputRequestClientButton.setIconResource(R.drawable.easy_rms_ic_touch_unlock, "화면 제어권한 해제", true);
        } else {
            inputRequestClientButton.setIconResource(R.drawable.easy_rms_ic_touch_lock, "화면 제어권한 요청하기", true);
        }
    }

    /**
     * Requires appList to be non-null. Copies icon and label onto the first min(size, 5) buttons
     * and clears the rest: with 3 apps, slots 0 to 2 are filled and slots 3 to 4 are cleared; with
     * 7 apps only the first 5 show and the clearing loop does not run.
     */
    private void fillAppButtons(boolean isPortrait) {
        int size = appList.size();
        if (isPortrait) {
            for (int i=0; i<size && i<5; i++) {
                AppEntry entry = appList.get(i);
                portraitAppButtons[i].setIconDrawable(entry.icon, entry.label);
            }
            for (int i=size; i<5; i++) {
                portraitAppButtons[i].setIconDrawable(null, null);
            }

            sketchButton.setIconResource(R.drawable.easy_rms_ic_sketch, "화면 위에 손글씨 쓰기", true);
            inputRequestButton.setIconResource(R.drawable.easy_rms_ic_touch_unlock, "화면 제어권한 해제", false);
        } else {
            for (int i=0; i<size && i<5; i++) {
                AppEntry entry = appList.get(i);
                landscapeAppButtons[i].setIconDrawable(entry.icon, entry.label);
            }
            for (int i=size; i<5; i++) {
                landscapeAppButtons[i].setIconDrawable(null, null);
            }

            sketchLandButton.setIconResource(R.drawable.easy_rms_ic_sketch, "화면 위에 손글씨 쓰기", true);
            inputRequestLandButton.setIconResource(R.drawable.easy_rms_ic_touch_unlock, "화면 제어권한 해제", false);

        }
    }

    /**
     * Refreshes the panel, then starts touchTimer, which onHidden cancels again.
     */
    @Override
    final void onShown() {
        super.onShown();
        onRefresh();
        touchTimer.schedule();
    }

    /**
     * The index counts from the start of appList. An index past the current list, or an entry with
     * a null package name, does nothing. FLAG_ACTIVITY_NEW_TASK lets startActivity work even when
     * the view's context is not an Activity.
     */
    final void launchApp(int index) {
        if (index < appList.size()) {
            AppEntry entry = appList.get(index);
            if (entry.packageName != null) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.setClassName(entry.packageName, entry.className);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        }
    }

    @Override
    final void onHidden() {
        super.onHidden();

        touchTimer.cancel();
    }

    /**
     * Guards the one-time view lookup and listener binding in onRefresh; the child views must
     * already be inflated when onRefresh first runs, because the findViewById results are cast and
     * used directly.
     */
    boolean initialized = false;

    @Override
    public final void onRefresh() {
        boolean isServer = RmsService.getInstance().isServiceHost();

        if (initialized == false) {
            initialized = true;

            titleText = (TextView)findViewById(R.id.tvEasymodeTitle);

            findViewById(R.id.em_btn_close).setOnClickListener(clickListener);
            findViewById(R.id.em_btn_exit).setOnClickListener(clickListener);
            findViewById(R.id.em_btn_volume).setOnClickListener(clickListener);
            findViewById(R.id.em_btn_pause).setOnClickListener(clickListener);
            findViewById(R.id.em_btn_setting).setOnClickListener(clickListener);

            findViewById(R.id.btn_em_sketch).setOnClickListener(clickListener);
            findViewById(R.id.btn_em_inputreq).setOnClickListener(clickListener);

            findViewById(R.id.btn_em_1).setOnClickListener(clickListener);
            findViewById(R.id.btn_em_2).setOnClickListener(clickListener);
            findViewById(R.id.btn_em_3).setOnClickListener(clickListener);
            findViewById(R.id.btn_em_4).setOnClickListener(clickListener);
            findViewById(R.id.btn_em_5).setOnClickListener(clickListener);

            findViewById(R.id.btn_em_1_land).setOnClickListener(clickListener);
            findViewById(R.id.btn_em_2_land).setOnClickListener(clickListener);
            findViewById(R.id.btn_em_3_land).setOnClickListener(clickListener);
            findViewById(R.id.btn_em_4_land).setOnClickListener(clickListener);
            findViewById(R.id.btn_em_5_land).setOnClickListener(clickListener);

            findViewById(R.id.btn_em_sketch_land).setOnClickListener(clickListener);
            findViewById(R.id.btn_em_inputreq_land).setOnClickListener(clickListener);

            findViewById(R.id.btn_em_sketch_client).setOnClickListener(clickListener);
            findViewById(R.id.btn_em_inputreq_client).setOnClickListener(clickListener);

            setOnTouchListener(new EasymodeTouchListener(this));

            // Only a null from the scenario switches to the default apps; a failed scenario call
            // yields an empty list and keeps the scenario path.
            appList = loadAppList(getContext());
            if (appList == null) {
                usesDefaultApps = true;
                appList = MyApplication.loadMyApps(getContext());
            }

            portraitAppButtons[0] = (ImageTextButton)findViewById(R.id.btn_em_1);
            landscapeAppButtons[0] = (ImageTextButton)findViewById(R.id.btn_em_1_land);
            portraitAppButtons[1] = (ImageTextButton)findViewById(R.id.btn_em_2);
            landscapeAppButtons[1] = (ImageTextButton)findViewById(R.id.btn_em_2_land);
            portraitAppButtons[2] = (ImageTextButton)findViewById(R.id.btn_em_3);
            landscapeAppButtons[2] = (ImageTextButton)findViewById(R.id.btn_em_3_land);
            portraitAppButtons[3] = (ImageTextButton)findViewById(R.id.btn_em_4);
            landscapeAppButtons[3] = (ImageTextButton)findViewById(R.id.btn_em_4_land);
            portraitAppButtons[4] = (ImageTextButton)findViewById(R.id.btn_em_5);
            landscapeAppButtons[4] = (ImageTextButton)findViewById(R.id.btn_em_5_land);

            sketchButton = (ImageTextButton)findViewById(R.id.btn_em_sketch);
            sketchLandButton = (ImageTextButton)findViewById(R.id.btn_em_sketch_land);
            sketchClientButton = (ImageTextButton)findViewById(R.id.btn_em_sketch_client);

            inputRequestButton = (ImageTextButton)findViewById(R.id.btn_em_inputreq);
            inputRequestLandButton = (ImageTextButton)findViewById(R.id.btn_em_inputreq_land);
            inputRequestClientButton = (ImageTextButton)findViewById(R.id.btn_em_inputreq_client);
        }

        /** reload applist */
        if (usesDefaultApps) {
            // Each refresh clears the old list in place and loads a fresh one, so any other holder
            // of the old reference also sees it emptied.
            appList.clear();
            appList = null;
            appList = MyApplication.loadMyApps(getContext());
        } else {
            if (appList != null) {
                appList.clear();
            }
            appList = null;
            appList = loadAppList(getContext());
        }

        /** start to setting UI  */
        if (this.viewMode == 0x0) {
            if (isServer) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    fillAppButtons(true);
                } else {
                    fillAppButtons(false);
                }
            }
        } else if (this.viewMode == 0x1) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                fillAppButtons(true);
            } else {
                fillAppButtons(false);
            }
        } else if (this.viewMode == 0x2) {

        }

        boolean connectedInput = RmsService.getInstance().isInputChannelConnected();
        boolean isPaused = RmsService.getInstance().isPausedBy(RmsService.PAUSE_REASON_LAUNCHER);
        // The resume drawable is shown while the launcher pause reason is active, and the pause
        // drawable otherwise.
        findViewById(R.id.em_btn_pause).setBackgroundResource(isPaused ? R.drawable.em_btn_resume : R.drawable.em_btn_pause);

        // Mode 0 picks the layout from isServer; modes 1 and 2 force the server or client layout;
        // any other value leaves layout visibility untouched.
        if (this.viewMode == 0x0) {
            if (isServer) {
                showServerLayout(connectedInput);
            } else {
                showClientLayout(connectedInput);
            }
        } else if (this.viewMode == 0x1) {
            showServerLayout(connectedInput);
        } else if (this.viewMode == 0x2){
            showClientLayout(connectedInput);
        }

        // Recorded after drawing, so onConfigurationChanged can tell whether a new orientation
        // differs from the one the buttons were filled for.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        } else {
            isLandscape = true;
        }

        titleText.setText(getContext().getString(R.string.title_easymode, RmsService.getInstance().getCurrentRmsServiceModeName()));
    }

    private View.OnClickListener clickListener = new EasymodeClickListener(this);

    // handler, timer
    private Handler handler = new EasymodeHandler(this);
    /**
     * Must stay after handler: field initializers run in text order, so moving this line above
     * handler would pass null to EasymodeTimeoutTask.
     */
    DelayedTask touchTimer = new EasymodeTimeoutTask(this, handler);

    /**
     * Stops touchTimer before asking the main view to switch to ICON mode.
     */
    final void showIconMode() {
        touchTimer.cancel();
        RmsMainView.getInstance().setMode(RmsMode.ICON);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshes only on a real flip relative to isLandscape; a configuration change that stays
        // in landscape causes no refresh.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isLandscape) {
                isLandscape = false;
                onRefresh();
            }
        } else {
            if (!isLandscape) {
                isLandscape = true;
                onRefresh();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN holds touchTimer off, and ACTION_UP or ACTION_CANCEL schedules it again, so
        // the timer runs only while no finger is down; the event still goes to the superclass.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchTimer.cancel();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchTimer.schedule();
                break;
        }

        return super.onTouchEvent(event);
    }
}
