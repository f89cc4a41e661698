/*
 * Runs the app for a set time under Robolectric as a phone would, with system properties scripting
 * what the user, the network and the agent do. ConfiguredPhone sets the number, networks, cameras
 * and server settings before the app's own onCreate. run then creates the single RmsService, hands
 * its binder to bindService and starts RmsSettings. Each turn of the main loop advances the main
 * looper 50 ms and lets hostStep start what the app asked for and close what it finished; it then
 * fires the steps whose second has come, answers dialogs and draws the screen. The activities list
 * and the service field are shared by all these steps, and the last drawing is written as a PNG.
 */
package com.priralio.rms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.priralio.rms.launcher.RmsIconView;

/**
 * The host for a manual run (README, "Start"): Robolectric plays the phone. It gives the phone its
 * number and the server setting, starts the launcher activity, and does what Android does for the
 * app: it creates the services and activities the app starts, ends those it finishes and lets them bind RmsService. The
 * app's own classes do the rest. Not part of the test run; started with -Dtest=PhoneRun.
 * Properties: phone (number), seconds (run time), png (picture of the screen), server, port; to play
 * the user: call (a number: a call with it rings and is answered), share (a number: after 3 s type it in the debug console and press Connect), answer (yes
 * or no: press that button of each dialog that shows it; yes ticks the agreement's boxes first), stop
 * (seconds: then press the console's Connect/Disconnect button), relayonly (true: the relay-only setting), network
 * (wifi or lte, then second:network for a change, e.g. wifi,20:lte), icon (seconds, comma-separated: tap the floating icon then),
 * agent (second:cmd|arg|json, semicolon-separated: the agent's commands, as its bound IRmsMessage passes them).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PhoneRun.ConfiguredPhone.class)
public class PhoneRun {
	/**
	 * Every activity the host started, in start order and never removed. picture takes the last
	 * unfinished one as the top window, hostStep closes finished ones through their controllers,
	 * and answer searches the list for the agreement.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * The one service instance. Started-service intents without a component, or naming RmsService,
	 * go to its onStartCommand instead of building a new service, and agent steps transact on its
	 * binder.
	 */
	private RmsService service;

	@Test
	public void run() throws Exception {
		Application app = Install.grantManifestPermissions();
		service = Robolectric.buildService(RmsService.class).create().get();
		// Every bindService for the RmsService component then gets the binder of the instance just
		// created, rather than a service of its own.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RmsService.class),
				service.onBind(new Intent(app, RmsService.class)));
		// Going through start records the launcher activity in activities, so it is drawn and
		// later closed like any other.
		start(RmsSettings.class, new Intent(app, RmsSettings.class));
		if (System.getProperty("call") != null) {
			// Ringing, then off-hook: each state is broadcast, the looper is drained and hostStep
			// runs, so whatever the app starts on ringing exists before the call is answered.
			for (String state : new String[] { TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK }) {
				System.out.println("USER: call with " + System.getProperty("call") + ": " + state);
				app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state)
						.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, System.getProperty("call")));
				shadowOf(Looper.getMainLooper()).idle();
				hostStep(shadowOf(app));
			}
		}

		// Wall-clock end of the run: with seconds=30 it is start + 30000 ms, and without the
		// property 20 s after start.
		long start = System.currentTimeMillis(), end = start + 1000L * Long.getLong("seconds", 20);
		// The first network entry was already applied in ConfiguredPhone.onCreate, so only the
		// timed changes stay; "wifi,20:lte" leaves ["20:lte"].
		List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("network", "wifi").split(",")));
		steps.remove(0);
		// An unset property splits into one empty string, which is skipped; icon=5,12 adds
		// "5:icon" and "12:icon".
		for (String second : System.getProperty("icon", "").split(",")) {
			if (!second.isEmpty()) {
				steps.add(second + ":icon");
			}
		}
		// Only the first colon becomes ":agent:", so "4:cmd|arg|json" turns into
		// "4:agent:cmd|arg|json", and colons inside the JSON survive the three-part split below.
		for (String command : System.getProperty("agent", "").split(";")) {
			if (!command.isEmpty()) {
				steps.add(command.replaceFirst(":", ":agent:"));
			}
		}
		String share = System.getProperty("share");
		// Without the property the press lies 1000000 s away, past any run. Once pressed, stop
		// becomes Long.MAX_VALUE, so the press happens only once.
		long stop = start + 1000L * Long.getLong("stop", 1000000);
		RmsActivity console = null;
		// Timed on the wall clock: each turn advances the looper's clock 50 ms and also sleeps 50
		// ms of real time, so posted tasks and real threads both move on.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			hostStep(shadowOf(app));
			// Fires on the first turn after 3 s; clearing share afterwards keeps it to one
			// connect.
			if (share != null && System.currentTimeMillis() > start + 3000) {
				// Built directly rather than through start, so it is not in activities: hostStep
				// never closes it and picture never draws it. The stop press reuses this same
				// console.
				console = Robolectric.buildActivity(RmsActivity.class).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
				((EditText) console.findViewById(R.id.server_ip)).setText(share);
				System.out.println("USER: connect to " + share);
				console.findViewById(R.id.connect).performClick();
				share = null;
			}
			if (System.currentTimeMillis() > stop) {
				if (console == null) {
					console = Robolectric.buildActivity(RmsActivity.class).setup().get();
				}
				// The label is read before the click, so the log shows whether this press connects
				// or disconnects.
				System.out.println("USER: press " + ((Button) console.findViewById(R.id.connect)).getText());
				console.findViewById(R.id.connect).performClick();
				stop = Long.MAX_VALUE;
			}
			// A copy is iterated because due steps are removed from steps inside the loop, which
			// would make the list's own iterator fail.
			for (String step : new ArrayList<>(steps)) {
				// At most three parts: the second, the kind and, for agent steps, the command.
				// "20:lte" gives ["20", "lte"], and any kind that is neither icon nor agent is
				// taken as a network name.
				String[] at = step.split(":", 3);
				// A step is due once more than its second has passed since start; a second that is
				// not a number makes parseInt throw and ends the run.
				if (System.currentTimeMillis() > start + 1000L * Integer.parseInt(at[0])) {
					steps.remove(step);
					if (at[1].equals("icon")) {
						tapIcon();
					} else if (at[1].equals("agent")) {
						System.out.println("AGENT: " + at[2]);
						// Laid out as an AIDL proxy writes a call: interface token first, then the
						// string argument. Code 1 is IBinder.FIRST_CALL_TRANSACTION, the
						// interface's first method.
						Parcel data = Parcel.obtain();
						data.writeInterfaceToken("com.priralio.rms.intf.IRmsMessage");
						data.writeString(at[2]);
						service.onBind(new Intent("com.priralio.rms.intf.IRmsMessage")).transact(1, data, Parcel.obtain(), 0);
					} else {
						System.out.println("USER: network now " + at[1]);
						// The shadowed network state changes before the broadcast, so receivers
						// that query ConnectivityManager on CONNECTIVITY_ACTION already see the
						// new network.
						network(app, at[1]);
						app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
					}
				}
			}
			// Called every turn, so a new dialog showing the chosen button is answered within
			// about one turn.
			answer(System.getProperty("answer"));
			// the screen is drawn, as Android draws the shown windows
			picture(null);
			Thread.sleep(50);
		}
		// Only this last drawing is saved; the default path is target/phone.png.
		picture(System.getProperty("png", "target/phone.png"));
		// A dialog counts as left open when its RmsAlertDialog activity was started and is not
		// finishing.
		System.out.println("HOST: dialogs left open: " + activities.stream()
				.filter(a -> a.get() instanceof RmsAlertDialog && !a.get().isFinishing()).count());
	}

	/** The phone as installed and set up before the app starts: its number, its network and the app's settings. */
	public static class ConfiguredPhone extends RmsApplication {
		/**
		 * Everything is set before super.onCreate, so the app's own startup already finds the
		 * number, network state, cameras and server settings.
		 */
		@Override
		public void onCreate() {
			// Sends Robolectric's log output, including the app's own log lines, to standard
			// output beside the HOST and USER lines.
			ShadowLog.stream = System.out;
			// 01000000001 is used when no phone property is given.
			shadowOf((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(System.getProperty("phone", "01000000001"));
			network(this, System.getProperty("network", "wifi").split(",")[0]);
			// a back and a front camera
			Camera.CameraInfo front = new Camera.CameraInfo();
			front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			// A fresh CameraInfo has facing 0, which is CAMERA_FACING_BACK, so id 0 is the back
			// camera and id 1 the front one.
			ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
			ShadowCamera.addCameraInfo(1, front);
			// commit writes synchronously, so the values are in place when super.onCreate runs.
			// relayonly is true only when the system property holds the text "true".
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("server_address", System.getProperty("server", "127.0.0.1"))
					.putString("server_port", System.getProperty("port", "32000"))
					.putBoolean("relayonlymode", Boolean.getBoolean("relayonly")).commit();
			super.onCreate();
		}
	}

	/** The phone's networks: "wifi" (Wi-Fi up, LTE beside it) or "lte" (Wi-Fi down, LTE up). */
	static void network(Context app, String type) {
		// Both entries are set on every call. LTE is always connected, and Wi-Fi is connected only
		// for exactly "wifi", so any other type means LTE alone. The method is static so other
		// tests switch networks the same way.
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
				true, type.equals("wifi") ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE,
				TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
	}

	/** The user taps the floating icon. */
	private void tapIcon() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			// Only the first shown RmsIconView among the window manager's views is tapped; hidden
			// icons are skipped.
			if (view instanceof RmsIconView && view.isShown()) {
				System.out.println("USER: tap the icon");
				long t = SystemClock.uptimeMillis();
				// Down and up at the same point (10, 10), 50 ms apart, make a short tap rather
				// than a drag or a long press.
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
				view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
				return;
			}
		}
		System.out.println("USER: no icon to tap");
	}

	/** What Android does between two looper turns: start what the app asked to start, and end (pause, stop, destroy) what it finished. */
	private void hostStep(ShadowApplication host) throws Exception {
		Intent intent;
		while ((intent = host.getNextStartedService()) != null) {
			String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			// Intents without a component, and those for RmsService, go to the one running
			// instance. Any other service class is built, created and started anew for each
			// intent, with start id 1.
			if (name == null || name.equals(RmsService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else {
				Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			}
		}
		while ((intent = host.getNextStartedActivity()) != null) {
			// Only activities of this package are built, through start so they join activities;
			// intents for other apps are only logged.
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			} else {
				System.out.println("HOST: outside activity not started: " + intent);
			}
		}
		for (ActivityController<? extends Activity> controller : activities) {
			// close takes a finished activity through pause, stop and destroy; the isDestroyed
			// check keeps it from being closed again on later turns.
			if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
				controller.close();
			}
		}
	}

	/** The user presses the button of the dialog in front (agreement: the three boxes, then OK). */
	private void answer(String answer) {
		// Without the answer property the user leaves every dialog alone.
		if (answer == null) {
			return;
		}
		// Only the latest AlertDialog is considered. "yes" picks the positive button and any other
		// text the negative one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// a notice without that button (a Cancel-only "asking…") waits for the app
		Button button = dialog == null ? null : dialog.getButton(answer.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
		// The button is pressed only while the dialog shows and the button is visible, so a
		// dismissed dialog is not pressed again on later turns.
		if (button != null && dialog.isShowing() && button.getVisibility() == View.VISIBLE) {
			System.out.println("USER: " + answer + " to " + shadowOf(dialog).getMessage());
			button.performClick();
		}
		for (ActivityController<? extends Activity> controller : activities) {
			Activity activity = controller.get();
			// The agreement is taken to be an RmsAlertDialog that has an OK button. Each
			// unfinished one is answered every turn: its three boxes are ticked for yes and
			// cleared otherwise, then OK or Cancel is pressed.
			if (activity instanceof RmsAlertDialog && !activity.isFinishing() && activity.findViewById(R.id.btnOK) != null) {
				for (int id : new int[] { R.id.alert_cb1, R.id.alert_cb2, R.id.alert_cb3 }) {
					((CheckBox) activity.findViewById(id)).setChecked(answer.equals("yes"));
				}
				System.out.println("USER: " + answer + " to the user agreement");
				activity.findViewById(answer.equals("yes") ? R.id.btnOK : R.id.btnCancel).performClick();
			}
		}
	}

	/**
	 * setup takes the activity through create, start and resume and makes it visible before its
	 * controller is kept.
	 */
	private void start(Class<? extends Activity> type, Intent intent) {
		System.out.println("HOST: starting " + type.getSimpleName());
		activities.add(Robolectric.buildActivity(type, intent).setup());
	}

	/** The screen: the top activity's window, then the app's overlay windows and a showing dialog over it; kept in a file unless that is null. */
	private void picture(String file) throws Exception {
		// Drawing order is bottom to top: the top activity's decor view, then the views added to
		// the window manager, then a showing dialog.
		List<View> windows = new ArrayList<>();
		// Scanning from the end finds the most recently started activity that is not finishing.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).get().isFinishing()) {
				windows.add(activities.get(i).get().getWindow().getDecorView());
				break;
			}
		}
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		windows.addAll(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			windows.add(dialog.getWindow().getDecorView());
		}
		DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View window : windows) {
			// Windows without WindowManager.LayoutParams stay at the top left corner.
			Rect at = new Rect(0, 0, window.getWidth(), window.getHeight());
			if (window.getLayoutParams() instanceof WindowManager.LayoutParams) {
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
				// Gravity.apply places the window's size in the screen rectangle by its gravity
				// and x, y offsets; a 100×100 window with TOP|LEFT and x=20, y=30 lands at (20,
				// 30).
				Gravity.apply(lp.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), lp.x, lp.y, at);
			}
			// save and restore keep one window's translation from moving the next.
			canvas.save();
			canvas.translate(at.left, at.top);
			window.draw(canvas);
			canvas.restore();
		}
		// With null the windows are still drawn, as the main loop does each turn, but nothing is
		// written.
		if (file == null) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("HOST: picture of " + windows.size() + " windows in " + file);
	}
}
