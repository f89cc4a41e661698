/*
 * Runs as the app's long-lived Android service and ties together the parts of a sharing session.
 * onCreate builds every helper, registers receivers and starts the server link. Push intents,
 * agent AIDL calls and agent text messages come in through onStartCommand, onBind and
 * handleRmsMessage. A session begins in onConnectionMade, which opens the COMMAND channel and the
 * status timer. Peer text commands reach processMessage and drive channel pairs through REQ,
 * ACCEPT, REJECT, BUSY and STOP. closeAllConnection is the common teardown path, and link errors
 * and peer commands are posted to handler before they touch session state.
 */
package com.priralio.rms;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import com.priralio.rms.compatoverlay.CompatTouchOverlay;
import com.priralio.rms.controloverlay.ControlTouchOverlay;
import com.priralio.rms.core.MediaScanner;
import com.priralio.rms.core.ToastHelper;
import com.priralio.rms.launcher.CallAlertDialogHelper;
import com.priralio.rms.launcher.MyApplication;
import com.priralio.rms.launcher.RmsHelp;
import com.priralio.rms.launcher.RmsMainView;
import com.priralio.rms.launcher.RmsMode;
import com.priralio.rms.launcher.RmsThemePreview;
import com.priralio.rms.message.Device;
import com.priralio.rms.message.InviteMessage;
import com.priralio.rms.overlay.TouchOverlay;
import com.priralio.rms.sketch.SketchController;
import com.priralio.rms.surfaceoverlay.SurfaceTouchOverlay;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's hub: owns the server link, the session, the channels, the UI state and the phone,
 * network and preference listeners, and routes events between them.
 */
public class RmsService extends Service implements ConnectionStateListener, ExceptionListener {
	public static String TAG = "RMS";
	/**
	 * Set in onCreate and cleared at the end of onDestroy, so getInstance returns null outside
	 * that window; static helpers such as readImsi and isBluetoothConnected depend on it.
	 */
	private static RmsService instance = null;

	// pause reasons, one bit each
	static final int PAUSE_REASON_CALL = 1;
	static final int PAUSE_REASON_MESSAGE = 2;
	static final int PAUSE_REASON_NOTIFICATION = 4;
	public static final int PAUSE_REASON_LAUNCHER = 8;
	/**
	 * isResumeBlocked ignores only this bit. Example: reasons 16 | 1 = 17 give 17 & ~16 = 1, so a
	 * call pause still blocks resume.
	 */
	static final int PAUSE_REASON_AGENT = 16;
	static final int PAUSE_REASON_VIDEO = 32;

	// one bit per service type, in the order of SERVICE_NAMES
	static final String[] SERVICE_NAMES = { "video", "audio", "sketch", "camera", "input" };

	/**
	 * When true, requestShare always uses startRelay; when false it uses startConnect.
	 * requestMultiShare uses the relay either way.
	 */
	static boolean ALWAYS_USE_RELAY_SERVER = true;
	static boolean multiShareOnly = false;
	static boolean useSystemVolume = false;
	/**
	 * Read by onMusicVolumeChanged: only the host forwards its music volume, and only while this
	 * is true.
	 */
	public static boolean volumeSyncEnabled = true;

	/**
	 * Together with serverPort this forms the "address:port" pair that applyServerSettings
	 * compares with appliedServer.
	 */
	String serverAddress = "127.0.0.1";
	int serverPort = 32000;
	/**
	 * Null until applyServerSettings first runs, so the first call only records the pair and never
	 * restarts the link.
	 */
	private String appliedServer;
	boolean tcpEnabled = false;
	/**
	 * Set in onCreate from whether the agent app is installed and enabled; when true,
	 * showAlertDialog and onAlertDialogResult post ServiceEventTask instead of acting here.
	 */
	boolean agentMode = false;

	ServiceMessageHandler handler;
	LocalBinder binder;
	RmsMessageImpl messageStub;
	RmsServer rmsServer;
	/**
	 * startConnection and handleRmsMessage both feed requests into its onRmsMessage.
	 */
	public RmsMessageHandler eventDispatcher;
	RmsUi ui;
	ServiceMode serviceMode;
	CallStateManager callStateManager;
	final RmsSwitch rmsSwitch = new RmsSwitch(this);
	ClientSet clientSet;
	StatusBarNotifier notifier;
	NetworkStatusReceiver networkReceiver;
	BluetoothA2dpReceiver a2dpReceiver;
	SmsReceiver smsReceiver;
	RmsPreferences preferences;
	MirrorChatController mirrorChat;
	final KeepAliveTimer sessionTracker = new KeepAliveTimer();
	/**
	 * One instance for the service's lifetime; channels such as KeyEventSender take its current
	 * counters, and onConnectionMade resets the snapshot and times for each session.
	 */
	final TrafficStats trafficStats = new TrafficStats();
	AudioConfig audioConfig;
	DeviceProfile deviceProfile;
	public RmsMainView launcher;
	ToastHelper toast;
	SketchController sketchController;
	SketchController remoteSketch = null;
	Object mirrorSession = null;
	Runnable disconnectTask = null;
	PopupWindow floatingMenu = null;
	ScreenKeeper screenKeeper;
	SessionDialog popupView = null;
	CompatTouchOverlay compatTouchOverlay = null;
	ControlTouchOverlay controlTouchOverlay = null;
	SurfaceTouchOverlay surfaceTouchOverlay = null;
	TouchOverlay touchOverlay = null;
	String featureInfo = "";

	final ConnectionState connectionState = new ConnectionState();
	final CallInfo callInfo = new CallInfo();
	final ReconnectManager reconnectManager = new ReconnectManager();
	final RcsInfo rcsInfo = new RcsInfo();
	final NoticeManager noticeManager = new NoticeManager();
	final StatusReporter statusReporter = new StatusReporter();
	final PauseManager pauseManager = new PauseManager();
	final HomeTimer homeTimer = new HomeTimer();
	final ConnectTimeout connectTimeout = new ConnectTimeout();
	final ScreenController screenController = new ScreenController();
	final VideoSettings videoSettings = new VideoSettings();
	/**
	 * Replaced by a new StatusTimer on each connection and set to null by stopStatusTimer.
	 */
	StatusTimer statusTimer = null;

	// session
	boolean serviceHost = false;
	boolean sharing = false;
	/**
	 * Either this flag or more than two known clients makes isMultiTarget true.
	 */
	boolean multiMode = false;
	String sessionId = null;
	int inviteState = 0;
	boolean suspended = false;
	boolean ignoreServiceNotice = false;
	/**
	 * Client id of the phone that asked for or holds the input channel; stored as int but sent
	 * back as a byte target when a dialog is answered.
	 */
	int inputClientId = 0;
	String remoteCtn = null;
	String remoteImsi = null;
	String localImsi = null;
	String ownNumber = "";
	/**
	 * Raw text of an incoming invite, kept until acceptInvite dispatches it to the server or
	 * rejectInvite declines it; null means no invite is waiting.
	 */
	String pendingPush = null;
	/**
	 * True while the pending question is an incoming invite rather than a channel request;
	 * acceptChannelForClient, rejectChannelForClient and onAlertDialogResult branch on it.
	 */
	boolean clientAlert = false;
	boolean remoteLandscape = false;
	boolean audioRxClosed = false;
	boolean destinationRatio = true;
	/**
	 * Bit set of PAUSE_REASON_* values; 0 means this side is not pausing. closeAllConnection
	 * resets it to 0 without sending RESUME.
	 */
	int pauseReasons = 0;
	/** The sharer's PAUSE holds this viewer's picture until its RESUME. */
	boolean pausedByPeer = false;
	/**
	 * -1 means no reason. closeAllConnection moves any other value into ui.disconnectReason and
	 * resets the field, so a reason is used for one teardown only.
	 */
	int closeReason = -1;
	Connection mediaConnection = null;
	CommandChannel commandChannel = null;
	/**
	 * Keyed by channel name, such as COMMAND, VIDEOTX or INPUTRX; closeChannel removes both names
	 * of a pair.
	 */
	final HashMap<String, MediaChannel> channels = new HashMap<String, MediaChannel>();
	BitmapCallback bitmapCallback = null;

	// dialogs and activities
	SessionEvent alertDialogType = SessionEvent.UNKNOWN;
	/**
	 * Name of the channel last requested in either direction; CHANNEL_ACCEPT answers with a null
	 * channel fall back to it.
	 */
	String requestedChannel = null;
	int alertCode = 0;
	int dialogState = 0;
	/**
	 * Bit set written by the three agreement checkbox listeners, bits 0 to 2 for items one to
	 * three.
	 */
	int agreementFlags = 0;
	boolean pendingChannelRequest = false;
	boolean pendingClientAccept = false;
	/**
	 * Filled by SaveTopAppsState; checkCloseTopapps shows its dialog when either one is true.
	 */
	public boolean vuTalkOnTop = false;
	public boolean quickMemoOnTop = false;
	RmsActivity activity = null;
	VideoDecoderActivity videoDecoderActivity = null;
	RmsCameraActivity cameraActivity = null;
	Activity settingsActivity = null;
	RmsHelp helpActivity = null;
	MyApplication myApplicationActivity = null;
	RmsThemePreview themePreviewActivity = null;
	RmsListener serviceEventListener = null;

	// call info that DefaultCallStateManager fills
	String callNumber = null;
	String lastCallNumber = null;
	String contactName = null;

	public static RmsService getInstance() {
		return instance;
	}

	/** Holds the state of the current peer connection. */
	static final class ConnectionState {
		/**
		 * 1 after onConnectionMade and 0 after closeAllConnection.
		 */
		int state = 0;
		/**
		 * Starts true; isConnected needs it false and mediaConnection set.
		 */
		boolean closed = true;
		int networkType = 0;
		String ownerCtn = null;
	}

	/** The pending peer request: notification text and whether the peer accepted. */
	static final class CallInfo {
		boolean acceptedFlag = false;
		boolean remoteEnded = false;
		String title = null;
		String message = null;
	}

	/** RCS (carrier rich call) session; no RCS stack here, so the session stays null. */
	static final class RcsInfo {
		Object session = null;
	}

	/** Reconnect after a dropped session: active while one is wanted, pending until it is tried. */
	final class ReconnectManager {
		boolean active = false;
		boolean videoCall = false;
		boolean pending = false;
		boolean reconnecting = false;

		boolean isPending() {
			return pending;
		}

		/**
		 * The user's yes to a reconnect sets both active and reconnecting, and this needs both;
		 * stop clears all four flags.
		 */
		boolean isReconnecting() {
			return active && reconnecting;
		}

		void stop() {
			active = false;
			pending = false;
			reconnecting = false;
			videoCall = false;
		}
	}

	/** User notices after a session ends. */
	final class NoticeManager {
		void show(NoticeType type) {
			if (type == NoticeType.RECONNECT) {
				showAlertDialog(SessionEvent.RECONNECT, null);
			}
		}

		void showDisconnected() {
			showAlertDialog(SessionEvent.DISCONNECTED_BY_PEER, null);
		}

		void showError(int code) {
			// The code is stored before the dialog is requested, because showAlertDialog puts
			// alertCode into its intent.
			alertCode = code;
			showAlertDialog(SessionEvent.DISCONNECTED_BY_ERROR, null);
		}
	}

	/** Sends this side's status to the peer on each tick of ServiceStatusTask. */
	final class StatusReporter {
		boolean reported = false;
		/** Whether a report of this connection had gone out before the latest one. */
		private boolean reportedBefore = false;

		/**
		 * Busy means there is no command channel or no live connection to report over.
		 */
		boolean isBusy() {
			return commandChannel == null || !isConnected();
		}

		void report(byte role) {
			// getStatusJson may return null; then no STATUS goes out, but the report still counts
			// below.
			JSONObject status = RmsBase.getStatusJson();
			if (status != null) {
				// The role byte is written as a decimal number, e.g. "STATUS 1 {...}", and the
				// receiver skips it by looking for the first brace.
				sendRequest("STATUS " + role + " " + status.toString());
			}
			// reportedBefore takes the old value before reported is set, so hasReported is false
			// on the first report of a connection and true from the second; onConnectionMade
			// resets reported to false.
			reportedBefore = reported;
			reported = true;
		}

		boolean hasReported() {
			return reportedBefore;
		}
	}

	/** Runs ServiceStatusTask every second while it is the session's timer. */
	final class StatusTimer {
		/**
		 * A fresh ServiceStatusTask for each timer, so timers do not share a status task.
		 */
		final Runnable status = new ServiceStatusTask(RmsService.this);
		final Runnable task = () -> {
			status.run();
			// The task reposts itself only while this timer is still the service's statusTimer, so
			// replacing or nulling that field ends the loop even if a run was already queued.
			if (statusTimer == this) {
				scheduleNext();
			}
		};

		void scheduleNext() {
			// Removing first keeps at most one pending run, so calling scheduleNext twice does not
			// double the rate.
			handler.removeCallbacks(task);
			handler.postDelayed(task, 1000L);
		}

		void cancel() {
			handler.removeCallbacks(task);
		}
	}

	/** Agent pause bookkeeping, replayed after a reconnect (AgentStateTask). */
	final class PauseManager {
		boolean canPause() {
			return isConnected() && isServiceHost() && !isPausedBy(PAUSE_REASON_CALL);
		}

		void onAgentPaused(String why) {
			// Agent pauses use their own bit, so they combine with other reasons in requestPause.
			requestPause(PAUSE_REASON_AGENT, why);
		}

		void onAgentResumed(boolean notify) {
			requestResume(PAUSE_REASON_AGENT);
			// Only with notify does serviceMode hear of the resume; requestResume itself does not
			// call onResumed.
			if (notify) {
				serviceMode.onResumed(true);
			}
		}
	}

	/** Returns the launcher to its icon after a while in a palette. */
	final class HomeTimer implements Runnable {
		public void run() {
			// A launcher already showing the icon or a popup is left as it is; any other mode
			// falls back to ICON.
			if (launcher != null && launcher.getMode() != RmsMode.ICON && launcher.getMode() != RmsMode.POPUP) {
				launcher.setMode(RmsMode.ICON);
			}
		}

		void cancel() {
			// handler is null before onCreate, so cancel is skipped then.
			if (handler != null) {
				handler.removeCallbacks(this);
			}
		}

		void release() {
			cancel();
		}
	}

	/** Deadline for a started connection to reach the room or the peer. */
	final class ConnectTimeout implements Runnable {
		public void run() {
			// If the UI has not marked the session connected within 60 s of start, the usual
			// failure path runs with code 202.
			if (!isRmsConnected()) {
				SafeLog.error(TAG, "connect timeout");
				onConnectionFail(202);
			}
		}

		void start() {
			// Cancelling first makes a restart move the 60 s deadline instead of adding a second
			// one.
			cancel();
			handler.postDelayed(this, 60000L);
		}

		void cancel() {
			if (handler != null) {
				handler.removeCallbacks(this);
			}
		}
	}

	/** The service-owned video surface, used while the viewer activity is not in front. */
	final class ScreenController {
		boolean surfaceEnabled = false;

		void setSurfaceEnabled(boolean enabled) {
			surfaceEnabled = enabled;
		}

		void refresh() {
			if (ui != null) {
				ui.refreshUi();
			}
		}
	}

	/** Keeps the screen on while a call or a session runs. */
	final class ScreenKeeper {
		PowerManager.WakeLock lock;

		void keepScreenOn() {
			// The wake lock is created once and reused; with reference counting off, one release
			// frees it however many times acquire ran.
			if (lock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// SCREEN_BRIGHT_WAKE_LOCK keeps the screen lit, and ON_AFTER_RELEASE keeps it lit
				// a little longer once released.
				lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG + ":screen");
				lock.setReferenceCounted(false);
			}
			lock.acquire();
		}

		void refresh() {
			// Re-acquires only a lock already held; it never takes the lock for the first time.
			if (lock != null && lock.isHeld()) {
				lock.acquire();
			}
		}

		void release() {
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}
	}

	/** Codec settings: asynchronous MediaCodec callbacks when the preference asks for them. */
	final class VideoSettings {
		boolean isAsyncCodec() {
			// Read from default preferences on each call, so a changed setting applies to the next
			// codec without a restart.
			return PreferenceManager.getDefaultSharedPreferences(RmsService.this).getBoolean("video_async", false);
		}
	}

	// ---------------------------------------------------------------- lifecycle

	@Override
	public void onCreate() {
		super.onCreate();
		// The instance is published first, so helpers constructed below can already reach the
		// service through getInstance.
		instance = this;
		// The handler is created before anything that posts to it; the timers and tasks below all
		// use it.
		handler = new ServiceMessageHandler(this);
		binder = new LocalBinder(this);
		messageStub = new RmsMessageImpl(this);
		ownNumber = readOwnNumber();
		agentMode = RmsApplication.isAgentInstalledAndEnabled();
		clientSet = new ClientSet(this);
		audioConfig = new AudioConfig(this);
		// The profile is picked once here; setSpeakerPhoneMode and getDeviceProfile use this
		// instance from then on.
		deviceProfile = DeviceProfile.create();
		toast = new ToastHelper(this);
		screenKeeper = new ScreenKeeper();
		networkReceiver = new NetworkStatusReceiver(this);
		a2dpReceiver = new BluetoothA2dpReceiver(this);
		smsReceiver = new SmsReceiver(this);
		rmsServer = new RmsServer();
		eventDispatcher = new RmsMessageHandler(this);
		mirrorChat = new MirrorChatController(this);
		serviceMode = ServiceMode.create(this);
		callStateManager = CallStateManager.create(this);
		notifier = new StatusBarNotifier(this);
		ui = new RmsUi(this);
		launcher = new RmsMainView();
		preferences = new RmsPreferences(this);
		// The foreground notification starts before the preference listener and receivers are
		// registered, so the service is already in the foreground when the first event can arrive.
		notifier.startForegroundNotification();
		preferences.registerListener(this);
		networkReceiver.register();
		a2dpReceiver.register();
		RmsAccessibilityService.setService(this);
		if (agentMode) {
			RmsApplication.markRmsInstalledAgent();
			RmsApplication.hideRmsIcon();
		} else {
			RmsApplication.showRmsIcon();
		}
		RmsApplication.restorePushRefresh();
		// Both tasks are posted rather than run, so they execute after onCreate has returned.
		handler.post(new VersionCheckTask(this));
		handler.post(new ServiceRefreshTask(this));
		rmsServer.startIfEnabled();
		ui.onServiceStart();
		SafeLog.info(TAG, "RmsService created, own number " + ownNumber + ", server " + serverAddress + ":" + serverPort);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		logIntent("onStartCommand", intent);
		// A null intent comes from the system restarting this sticky service; there is nothing to
		// act on.
		if (action == null) {
			return START_STICKY;
		}
		if ("com.priralio.rms.GCM_PUSH".equals(action)) {
			String pushId = intent.getStringExtra("pushid");
			// A non-empty push id resets the retry count and starts the link; a missing or empty
			// one disables the push refresh instead.
			if (pushId != null && pushId.length() > 0) {
				RmsApplication.resetPushRetry();
				rmsServer.startIfEnabled();
			} else {
				RmsApplication.disablePushRefresh();
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			// The "msg" extra is the JSON array that onPushMessage parses; a missing extra arrives
			// as null, which it ignores.
			onPushMessage(intent.getStringExtra("msg"));
		} else if ("com.priralio.rms.GCM_PUSH_REFRESH".equals(action)) {
			// retry asks for a fresh registration; otherwise the link starts and FlagSetTask is
			// posted.
			if (intent.getBooleanExtra("retry", false)) {
				RmsApplication.registerGcm();
			} else {
				rmsServer.startIfEnabled();
				handler.post(new FlagSetTask(this));
			}
		} else if ("com.priralio.rms.CHECK_VERSION".equals(action)) {
			RmsApplication.checkRmsVersion();
			if (agentMode) {
				RmsApplication.checkAgentVersion();
			}
		} else if ("android.intent.action.PHONE_STATE".equals(action)) {
			// Phone state and outgoing-call broadcasts are passed on unchanged to the call state
			// manager.
			callStateManager.handleCallStateChange(intent);
		} else if ("android.intent.action.NEW_OUTGOING_CALL".equals(action)) {
			callStateManager.handleOutgoingCall(intent);
		}
		// Every path returns START_STICKY, so the system recreates the service if it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// the agent binds with the AIDL action, the app's own screens bind by class
		if (intent != null && "com.priralio.rms.intf.IRmsMessage".equals(intent.getAction())) {
			return messageStub;
		}
		return binder;
	}

	@Override
	public void onDestroy() {
		SafeLog.info(TAG, "RmsService destroyed");
		// Receivers and listeners go first, then the session through closeAllConnection, the
		// server link and the tracker.
		preferences.unregisterListener();
		networkReceiver.unregister();
		a2dpReceiver.unregister();
		smsReceiver.unregister();
		notifier.stopForegroundNotification();
		closeAllConnection();
		rmsServer.closeUdpConnection();
		sessionTracker.stop();
		// Passing null removes every pending message and callback on the handler, including timers
		// and delayed disconnects.
		handler.removeCallbacksAndMessages(null);
		// The instance is cleared only after teardown, so code running inside closeAllConnection
		// still finds the service.
		instance = null;
		super.onDestroy();
	}

	/** A push carries a server message: an incoming share request (conn/invite) or a udm. */
	final void onPushMessage(String message) {
		if (message == null) {
			return;
		}
		try {
			// Element 2 of the array names the work; a shorter array or text that is not an array
			// throws, and the catch only logs it.
			JSONArray msg = new JSONArray(message);
			String work = msg.getString(2);
			if ("conn".equals(work) || "invite".equals(work)) {
				InviteMessage invite = new InviteMessage(message);
				// The raw text is kept so acceptInvite can later dispatch it to the server
				// unchanged.
				pendingPush = message;
				// An invited phone is the viewer, and no earlier acceptance carries over.
				serviceHost = false;
				callInfo.acceptedFlag = false;
				// the accept prompt names what the inviter offers, as this side will receive it
				String offer = invite.options.isEmpty() ? "video" : (String) invite.options.get(0);
				// Example: offer "audio" gives "AUDIORX", offer "sketch" stays "SKETCH", and no
				// options gives "VIDEORX".
				requestedChannel = "sketch".equals(offer) ? "SKETCH" : offer.toUpperCase() + "RX";
				serviceMode.onInvited(invite);
				// Checked again because serviceMode.onInvited runs in between; if pendingPush is
				// null afterwards, the invite's devices are not added.
				if (pendingPush != null) {
					// the invite names the inviter cid 1 and this phone cid 2, as a P2P link names a sender
					for (Object device : invite.devices) {
						clientSet.addClient((Device) device);
					}
				}
			} else if ("udm".equals(work)) {
				// A udm body is element 4. Only an rms body holding SHARE STOP on a live
				// connection ends the session here; other rms bodies are dropped, and non-rms
				// bodies go to the agent as UDM RECEIVE.
				JSONObject body = msg.getJSONObject(4);
				if ("rms".equals(body.optString("type"))) {
					JSONArray cmd = new JSONArray(body.getString("msg"));
					if ("SHARE".equals(cmd.optString(0)) && "STOP".equals(cmd.optString(1)) && isConnected()) {
						disconnect();
					}
				} else {
					sendEventWithData("UDM", "RECEIVE", body);
				}
			} else {
				// Any other work type goes to the server's dispatcher as the raw string.
				rmsServer.dispatchMessage(message);
			}
		} catch (Exception e) {
			SafeLog.error(TAG, SafeLog.getStackTrace(e));
		}
	}

	// ---------------------------------------------------------------- identity

	/** The own number as the phone reports it. */
	private String readOwnNumber() {
		String number = null;
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// A SecurityException leaves number null, which normalizeNumber passes through and the
			// return below turns into "".
			number = tm.getLine1Number();
		} catch (SecurityException e) {
			SafeLog.error(TAG, "no permission to read the phone number");
		}
		number = normalizeNumber(number);
		return number == null ? "" : number;
	}

	/** Digits only; a +82 country prefix becomes the national 0. null stays null. */
	static String normalizeNumber(String number) {
		if (number == null) {
			return null;
		}
		// Example: "+82 (10) 1111-2222" keeps digits and plus as "+821011112222", which becomes
		// "01011112222".
		String digits = number.replaceAll("[^0-9+]", "");
		if (digits.startsWith("+82")) {
			digits = "0" + digits.substring(3);
		}
		// Plus signs left after the prefix step are dropped, so "+1 234" becomes "1234".
		return digits.replace("+", "");
	}

	String getOwnNumber() {
		return ownNumber;
	}

	boolean isPhoneNumberValid() {
		// Valid means eight or more digits and nothing else, so the "" from readOwnNumber fails.
		return ownNumber != null && ownNumber.matches("[0-9]{8,}");
	}

	String getCtn() {
		return remoteCtn;
	}

	String getLocalId() {
		return ownNumber;
	}

	String getImsi() {
		return remoteImsi;
	}

	void setImsi(String imsi) {
		remoteImsi = imsi;
	}

	String getLocalImsi() {
		return localImsi;
	}

	void setLocalImsi(String imsi) {
		localImsi = imsi;
	}

	/** The peer's IMSI is known only once it has sent it. */
	String lookupImsi(String ctn) {
		// Only the current peer's ctn resolves; any other number, or null, gives null.
		return ctn != null && ctn.equals(remoteCtn) ? remoteImsi : null;
	}

	/** The own IMSI; "0" where the phone does not give it. */
	static String readImsi(String ctn) {
		try {
			// instance must be set; any exception here, including one from a null instance, ends
			// in the "0" fallback.
			TelephonyManager tm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			if (imsi != null) {
				return imsi;
			}
		} catch (Exception e) {
			SafeLog.error(TAG, "imsi: " + e.getMessage());
		}
		return "0";
	}

	int getClientType() {
		return DeviceProfile.isTablet() ? 2 : 1;
	}

	int getNetworkType() {
		return networkReceiver.getNetworkType();
	}

	String getNetworkOperatorName() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getNetworkOperatorName();
		} catch (Exception e) {
			return "";
		}
	}

	boolean isWifiConnected() {
		return networkReceiver.isWifiConnected();
	}

	boolean isRoaming() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			return tm.isNetworkRoaming();
		} catch (Exception e) {
			return false;
		}
	}

	List<InetAddress> getLocalAddresses() {
		return LocalAddressHelper.getLocalAddresses(this);
	}

	String getServerAddress() {
		return serverAddress;
	}

	int getServerPort() {
		return serverPort;
	}

	/** Where the request came from: 1 from the agent, 0 from the app itself. */
	int getCapabilities() {
		return agentMode ? 1 : 0;
	}

	JSONObject getRmsInfo() {
		JSONObject info = new JSONObject();
		// On any exception the partly filled object is still returned.
		try {
			info.put("version", RmsApplication.getAppVersionName());
			info.put("host", isServiceHost());
			info.put("landscape", isOwnLandscape());
			info.put("audiohook", isAudioHookAvailable());
		} catch (Exception e) {
			SafeLog.error(TAG, SafeLog.getStackTrace(e));
		}
		return info;
	}

	boolean isOwnLandscape() {
		return getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
	}

	boolean isRemoteLandscape() {
		return remoteLandscape;
	}

	// ---------------------------------------------------------------- settings and registration

	boolean isServiceEnabled() {
		return rmsSwitch.isEnabled();
	}

	boolean isPushRequired() {
		// Push is needed unless agent mode is on and the agent is unavailable.
		return !agentMode || RmsApplication.isAgentAvailable();
	}

	boolean isRegistered(boolean refresh) {
		return RmsApplication.isRegisteredOnServer();
	}

	boolean isVersionCheckRequired() {
		// A stored 0, or no value at all, means no version check has been scheduled yet.
		return RmsApplication.getRmsPreferences().getLong("check_version_at", 0) == 0;
	}

	/** The store found no newer version: the next check goes on the 72 h schedule. */
	boolean requestUpdateCheck(boolean auto) {
		// An unregistered phone schedules nothing and gets false.
		if (!isRegistered(false)) {
			return false;
		}
		RmsApplication.registerCheckVersionIntent(getOwnNumber());
		return true;
	}

	void handleAppUpdate(String pid) {
		RmsApplication.updateApp(pid);
	}

	/** Device features from the agent; empty when there is no agent. */
	String loadFeatureInfo() {
		return agentMode ? String.valueOf(RmsApplication.isAgentAvailable()) : "";
	}

	/** Restarts the server link when the address or port has changed since it was last applied. */
	void applyServerSettings() {
		String server = serverAddress + ":" + serverPort;
		// Example: applied "a:32000" then current "a:32001" gives changed true; the link restarts
		// only if it exists and no session is running, otherwise the new pair just becomes the
		// applied one.
		boolean changed = appliedServer != null && !appliedServer.equals(server);
		appliedServer = server;
		if (changed && rmsServer != null && rmsServer.udpConnectionBuilder != null && !isConnected()) {
			rmsServer.closeUdpConnection();
			rmsServer.startIfEnabled();
		}
	}

	void applyPreferences() {
		if (notifier != null) {
			notifier.updateNotification();
		}
		if (ui != null) {
			ui.refreshUi();
		}
	}

	public int getThemeType() {
		return preferences.themeType;
	}

	void restart() {
		rmsServer.closeUdpConnection();
		rmsServer.startIfEnabled();
	}

	void runDelayedTask() {
		rmsServer.startIfEnabled();
	}

	// ---------------------------------------------------------------- connection state

	boolean isConnected() {
		// onConnectionMade sets both conditions together and closeAllConnection clears both.
		return mediaConnection != null && !connectionState.closed;
	}

	boolean isRmsConnected() {
		// Follows the UI's connected flag, which can lag isConnected while a room join answer is
		// still awaited.
		return ui != null && ui.connected;
	}

	public boolean isConnectionAvailable() {
		return callStateManager != null && callStateManager.isConnectionAvailable();
	}

	boolean isConnectionValid() {
		// A link still being built counts as valid, so checkShareAvailable refuses a new share
		// during it.
		return isConnected() || (rmsServer.udpConnectionBuilder != null && rmsServer.udpConnectionBuilder.isConnecting());
	}

	boolean isP2p() {
		// relayMode is static, so it is shared by every session.
		return !UdpConnectionBuilder.relayMode;
	}

	boolean isP2pConnected() {
		return isConnected() && isP2p();
	}

	public boolean isServiceHost() {
		return serviceHost;
	}

	public boolean isAgentMode() {
		return agentMode;
	}

	boolean isMultiTarget() {
		// Example: three known clients count as multi even while multiMode is false.
		return multiMode || clientSet.clients.size() > 2;
	}

	Handler getHandler() {
		return handler;
	}

	/** This phone's push registration id: the server can reach it once it is known. */
	String getSessionId() {
		// A non-empty push registration id wins; otherwise the stored sessionId is returned, which
		// may be null.
		String pushId = RmsApplication.getGcmRegistrationId();
		return pushId.length() > 0 ? pushId : sessionId;
	}

	public void onConnectionAvailable() {
		callStateManager.setConnectionAvailable();
		if (isAlertOn("first excute")) {
			// the icon can share in this call: the first-run notice tells of it until "don't show again"
			showAlertDialog(SessionEvent.FIRST_EXECUTE, null);
		}
		ui.refreshUi();
		// The agent hears RMS AVAILABLE after the UI has been refreshed.
		sendEvent("RMS", "AVAILABLE");
	}

	public void onConnectionFail(int code) {
		SafeLog.error(TAG, "onConnectionFail " + code);
		// The 60 s timeout is cancelled first so it cannot report a second failure; the code is
		// stored before serviceMode and the teardown run.
		connectTimeout.cancel();
		alertCode = code;
		serviceMode.onDisconnectedByError(code);
		closeAllConnection();
		ui.onRmsStopped();
	}

	public void onConnectionMade(ConnectionThread thread) {
		connectTimeout.cancel();
		Connection conn = thread.getConnection();
		// mediaConnection and closed=false are set together here; isConnected checks exactly these
		// two.
		mediaConnection = conn;
		conn.setListener(this);
		connectionState.closed = false;
		connectionState.state = 1;
		connectionState.networkType = getNetworkType();
		clientSet.markActive();
		// A connection with no config is given "{}" before any channel is created on it.
		if (conn.config == null) {
			conn.setConfig("{}");
		}
		// COMMAND is the first channel of every connection; sendRequest and sendMessageTo write
		// through it.
		commandChannel = (CommandChannel) MediaChannel.createChannel(conn, "COMMAND", false);
		channels.put("COMMAND", commandChannel);
		// reported=false makes the next STATUS count as the first of this connection, see
		// StatusReporter.
		statusReporter.reported = false;
		trafficStats.snapshot = null;
		// Start and last-update times get the same value, so the first interval is measured from
		// the session start.
		trafficStats.sessionStartTime = trafficStats.lastUpdateTime = System.currentTimeMillis();
		// Message 5 reaches ServiceMessageHandler 10 s after the link is made.
		handler.sendEmptyMessageDelayed(5, 10000L);
		// Only the host with privacy messages on listens for SMS; closeAllConnection unregisters
		// the receiver.
		if (isServiceHost() && preferences.privacyMessage) {
			smsReceiver.register();
		}
		if (conn.isConnected()) {
			// the room join answer (CommandChannel) reports the session as connected
			commandChannel.sendClientStatus();
			connectTimeout.start();
		} else {
			// Otherwise the UI is told on a later handler turn, after this method has finished.
			handler.post(ui::onRmsConnected);
		}
		// Replacing the field stops any older timer from rescheduling, because its task no longer
		// matches statusTimer.
		statusTimer = new StatusTimer();
		statusTimer.scheduleNext();
	}

	public void onConnectionStart(ConnectionThread thread) {
		// closed stays true while the link is being built, so isConnected is false until
		// onConnectionMade.
		connectionState.closed = true;
		connectTimeout.start();
		// Only the invited side outside agent mode sees the connecting dialog.
		if (!isServiceHost() && !agentMode) {
			showAlertDialog(SessionEvent.CONNECTING, null);
		}
	}

	public void onServerError(ConnectionThread thread) {
		showAlertDialog(SessionEvent.RMS_SERVER_ERROR, null);
		closeAllConnection();
	}

	void onServerMessage() {
		rmsServer.startUdpConnection();
	}

	/** Icon or notification tapped during a call: the consent chain passed, ask the call peer. */
	void startConnection() {
		// No call number means there is no call peer to ask, so nothing happens.
		String number = callStateManager.getNumber();
		if (number == null) {
			return;
		}
		try {
			JSONObject request = RmsMessageHandler.buildVideoAudioPayload(number);
			// The request goes into the same dispatcher entry the agent uses, as SHARE REQUEST.
			eventDispatcher.onRmsMessage("SHARE", "REQUEST", request);
		} catch (Exception e) {
			SafeLog.error(TAG, SafeLog.getStackTrace(e));
		}
	}

	void startSharing() {
		startConnection();
	}

	/** The call peer may use RMS: ask the server. */
	void startSession() {
		rmsServer.checkAvailability();
	}

	int checkShareAvailable() {
		// The first failing check wins: a valid or building link first, then network type 0; 0
		// means the share can go ahead.
		if (isConnectionValid()) {
			return 3402;
		}
		if (getNetworkType() == 0) {
			return 9004;
		}
		return 0;
	}

	void prepareShare() {
		// This side becomes host before the link starts, so onConnectionMade already sees
		// isServiceHost true.
		sharing = true;
		serviceHost = true;
		callInfo.acceptedFlag = false;
		rmsServer.startUdpConnection();
	}

	void requestShare(List<Device> devices) {
		if (ALWAYS_USE_RELAY_SERVER) {
			rmsServer.startRelay(devices);
		} else {
			rmsServer.startConnect(devices);
		}
	}

	void requestMultiShare(List<Device> devices) {
		rmsServer.startRelay(devices);
	}

	void inviteUsers(List<Device> devices) {
		rmsServer.inviteRequest(devices);
	}

	void restoreDevices(List<Device> devices) {
		inviteUsers(devices);
	}

	void refreshDevices() {
		clientSet.logClientList("refreshDevices");
		ui.refreshUi();
	}

	void stopShare() {
		sharing = false;
		// With a live connection the signalling stays up; without one the server side is told to
		// disconnect.
		if (!isConnected()) {
			rmsServer.onDisconnect();
		}
	}

	void clearShareState() {
		sharing = false;
		clientSet.setCallTypes(null);
	}

	/** The incoming request was accepted here: join the room or answer the peer. */
	final void acceptInvite() {
		// Without a pending invite nothing happens, so a repeated accept has no effect.
		if (pendingPush == null) {
			return;
		}
		rmsServer.startUdpConnection();
		rmsServer.dispatchMessage(pendingPush);
		pendingPush = null;
		clientAlert = false;
	}

	void rejectInvite(String ctn, boolean busy) {
		if (pendingPush != null) {
			rmsServer.sendJoinDecline(pendingPush, busy);
		}
		// The invite is dropped whether or not a decline was sent.
		pendingPush = null;
		clientAlert = false;
	}

	void onShareAccepted(String ctn) {
		acceptInvite();
	}

	void onShareRejected(String ctn, boolean busy) {
		rejectInvite(ctn, busy);
		endSession();
	}

	void onDeviceAccepted(String ctn) {
		serviceMode.onAccepted(ctn);
	}

	void onDeviceBusy(String ctn) {
		serviceMode.onBusy(ctn);
	}

	void onDeviceRejected(String ctn) {
		serviceMode.onRejected(ctn);
	}

	void onClientJoined(String ctn) {
		serviceMode.onUserAccepted(ctn);
		ui.refreshUi();
	}

	void onClientLeft(String ctn) {
		serviceMode.onUserDisconnected(ctn);
	}

	void onLeaveRoom() {
		closeAllConnection();
	}

	void onKeepAlive() {
		SafeLog.verbose(TAG, "relay keep alive");
	}

	/** The relay's keep-alive (status query) answer: the status is broadcast again; no service changed, so the UI stays. */
	void onChangeService() {
		ui.broadcastRmsStatus();
	}

	void sendRelayKeepAlive() {
		if (commandChannel != null) {
			commandChannel.sendStatusQuery();
		}
	}

	/** After an agent event on one member: the invite ends, and its signalling too unless a member accepted or this phone is in the session. */
	void endSession() {
		pendingPush = null;
		// A null result is treated the same as no accepted member.
		ArrayList<?> accepted = clientSet.getClientsByStatus("accepted");
		if (!isConnected() && (accepted == null || accepted.isEmpty())) {
			rmsServer.onDisconnect();
		}
	}

	void finishSession(int code) {
		if (rmsServer.udpConnectionBuilder != null) {
			rmsServer.reportConnectionStatus(code);
		}
	}

	/** Tells the peer and the relay, then closes once the write thread has sent that. */
	public void disconnect() {
		// The peer receives DISCONNECT 0, which its processMessage handles as a normal hang-up
		// through PeerDisconnectTask; on a relay the room list request follows.
		sendError(0);
		if (commandChannel != null && !isP2p()) {
			commandChannel.sendRoomList();
		}
		// the link of this session closes once the peer has been told; a new session's link stays
		final Connection link = mediaConnection;
		// The close waits 500 ms on the handler, and closeAllConnection itself then waits up to 50
		// × 10 ms for the write queue.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (link == null || link == mediaConnection) {
					closeAllConnection();
				}
			}
		}, 500);
	}

	/** The session's link broke (read or write error): it ends with its error notice. */
	public void onConnectionException(final Connection connection) {
		// Posted so the teardown runs on the handler's thread; an error from a link already
		// replaced is ignored.
		handler.post(new Runnable() {
			public void run() {
				if (connection == mediaConnection) {
					// The reason is stored here and reaches ui.disconnectReason inside
					// closeAllConnection.
					setCloseReason(4007);
					closeAllConnection();
				}
			}
		});
	}

	/** The read is retried after a timeout (RtpConnection.read), so a quiet link only gets logged. */
	public void onConnectionReceiveTimeout(Connection connection) {
		SafeLog.verbose(TAG, "receive timeout");
	}

	/** Closes every channel and the link; the UI then shows the disconnected state. */
	void closeAllConnection() {
		connectTimeout.cancel();
		// Timers go first, so neither the timeout nor a status tick runs during teardown.
		stopStatusTimer();
		// a command queued just before (the peer's DISCONNECT) is written before its channel and the link close; a broken link's writer has ended
		for (int i = 0; mediaConnection != null && mediaConnection.writeThread.isAlive() && !mediaConnection.writeQueue.isEmpty() && i < 50; i++) {
			try {
				// At most 50 rounds of 10 ms, about half a second; an interrupt ends the wait at
				// once.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Iterates over a copy, so a close that removes map entries through closeChannel does not
		// break the loop.
		for (MediaChannel channel : new ArrayList<MediaChannel>(channels.values())) {
			channel.close();
		}
		channels.clear();
		// The command channel was in the map and was closed above; this only drops the reference.
		commandChannel = null;
		if (mediaConnection != null) {
			mediaConnection.onClosed();
		}
		mediaConnection = null;
		// wasOpen is read before closed is set; a repeated call with nothing open and the UI
		// already disconnected does not notify again.
		boolean wasOpen = !connectionState.closed;
		connectionState.closed = true;
		connectionState.state = 0;
		clientSet.markClosedFlag();
		if (rmsServer != null) {
			// The server link closes too, so every teardown also ends the signalling.
			rmsServer.closeUdpConnection();
		}
		smsReceiver.unregister();
		// Pause state is cleared without sending RESUME, so the next connection starts unpaused.
		pauseReasons = 0;
		pausedByPeer = false;
		if (closeReason != -1) {
			ui.disconnectReason = closeReason;
			closeReason = -1;
		}
		if (wasOpen || ui.connected) {
			ui.onRmsDisconnected();
		}
	}

	void resetConnection() {
		closeAllConnection();
	}

	void setCloseReason(int reason) {
		closeReason = reason;
	}

	void resetState() {
		clientSet.reset();
		requestedChannel = null;
		clientAlert = false;
		callInfo.acceptedFlag = false;
		callInfo.remoteEnded = false;
		if (ui != null) {
			ui.refreshUi();
		}
	}

	void clearSession() {
		sessionId = null;
		remoteCtn = null;
		sharing = false;
		multiMode = false;
		serviceHost = false;
		channels.clear();
	}

	void sendBusy(String ctn) {
		// Only a known ctn gets BUSY, and it goes to that device's cid alone.
		Device device = clientSet.getDeviceByCtn(ctn);
		if (device != null) {
			sendMessageTo("BUSY", (byte) device.cid);
		}
	}

	void sendError(int code) {
		if (commandChannel != null) {
			sendRequest("DISCONNECT " + code);
		}
	}

	void sendRequest(String cmd) {
		// Every text command is dropped silently while no command channel is open.
		if (commandChannel != null) {
			commandChannel.sendCommand(cmd);
		}
	}

	void broadcastMessage(String cmd) {
		sendRequest(cmd);
	}

	void sendMessageTo(String cmd, byte target) {
		if (commandChannel != null) {
			commandChannel.send(cmd, target);
		}
	}

	void setRemotePhone(String ctn) {
		setRemoteCtn(ctn);
	}

	void setTargetCtn(String ctn) {
		setRemoteCtn(ctn);
	}

	void setRemoteCtn(String ctn) {
		remoteCtn = ctn;
		// The notification title and message are refreshed together with the peer.
		callInfo.title = getString(R.string.app_name);
		callInfo.message = getRemoteDeviceName();
	}

	String getCurrentCtn() {
		return remoteCtn;
	}

	public String getRemoteDeviceName() {
		// The contact name is used only when the peer is the current call's number; otherwise the
		// ctn is used, or "" when there is no peer.
		if (contactName != null && remoteCtn != null && remoteCtn.equals(callNumber)) {
			return contactName;
		}
		return remoteCtn == null ? "" : remoteCtn;
	}

	void onNetworkStateChanged() {
		if (isConnected()) {
			// A live session gets a ReconnectTask with false; the UDP link is refreshed whether or
			// not a session runs.
			handler.post(new ReconnectTask(this, false));
		}
		if (rmsServer.udpConnectionBuilder != null) {
			rmsServer.refreshUdpConnection();
		}
		ui.refreshUi();
	}

	// ---------------------------------------------------------------- pause

	public void requestPause(int reason) {
		requestPause(reason, null);
	}

	/** Adds the reason; the first reason pauses the outgoing screen and tells the peer. */
	public void requestPause(int reason, String why) {
		// Example: reasons 0, then CALL: this is the first, so channels pause and "PAUSE 1" is
		// sent; then MESSAGE: reasons become 3 but nothing is sent again.
		boolean first = pauseReasons == 0;
		pauseReasons |= reason;
		if (!first) {
			return;
		}
		pauseChannels(true);
		sendRequest("PAUSE " + reason);
		serviceMode.onPaused(why);
		ui.refreshUi();
	}

	/** Removes the reason; once none is left the screen resumes. */
	public void requestResume(int reason) {
		// Example: reasons 3, resume CALL leaves 2 and nothing happens; resume MESSAGE leaves 0,
		// so channels resume and RESUME is sent.
		if (pauseReasons == 0) {
			return;
		}
		pauseReasons &= ~reason;
		if (pauseReasons != 0) {
			return;
		}
		pauseChannels(false);
		sendRequest("RESUME");
		ui.refreshUi();
	}

	private void pauseChannels(boolean pause) {
		for (MediaChannel channel : channels.values()) {
			short type = channel.getChannelType();
			// Only channels reporting type 5 or 10 pause; others, such as the input channel with
			// type 8, keep running.
			if (type == 5 || type == 10) {
				if (pause) {
					channel.pause();
				} else {
					channel.resume();
				}
			}
		}
	}

	boolean isPaused() {
		return pauseReasons != 0 || pausedByPeer;
	}

	public boolean isPausedBy(int reason) {
		return isPausedBy(pauseReasons, reason);
	}

	static boolean isPausedBy(int reasons, int reason) {
		return (reasons & reason) != 0;
	}

	/** A pause that the agent did not set is still held. */
	boolean isResumeBlocked() {
		return (pauseReasons & ~PAUSE_REASON_AGENT) != 0;
	}

	// ---------------------------------------------------------------- mirror chat

	public boolean isMirrorChatMode() {
		return mirrorChat != null && mirrorChat.isActive();
	}

	void stopMirrorChat(boolean notify) {
		if (mirrorChat != null) {
			mirrorChat.stop();
		}
	}

	// ---------------------------------------------------------------- services and channels

	/** Maps a channel name to its media type. */
	static ChannelType channelFromName(String name) {
		if (name == null) {
			return null;
		}
		// Prefix match, so "VIDEOTX" and "VIDEORX" both give VIDEO; an unknown name gives null.
		if (name.startsWith("VIDEO")) {
			return ChannelType.VIDEO;
		} else if (name.startsWith("AUDIO")) {
			return ChannelType.AUDIO;
		} else if (name.startsWith("SKETCH")) {
			return ChannelType.SKETCH;
		} else if (name.startsWith("CAMERA")) {
			return ChannelType.CAMERA;
		} else if (name.startsWith("INPUT")) {
			return ChannelType.INPUT;
		}
		return null;
	}

	/** The service names of the bits set in the mask (see getServiceMask). */
	static ArrayList<String> serviceListFromMask(byte mask) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < SERVICE_NAMES.length; i++) {
			// Bit i stands for SERVICE_NAMES[i]; mask 5 (binary 101) gives [video, sketch].
			if ((mask & (1 << i)) != 0) {
				list.add(SERVICE_NAMES[i]);
			}
		}
		return list;
	}

	static byte maskFromServiceList(List<String> services) {
		int mask = 0;
		if (services != null) {
			for (int i = 0; i < SERVICE_NAMES.length; i++) {
				// Unknown names are ignored; [audio, input] gives 2 + 16 = 18, and all five bits
				// fit in a byte.
				if (services.contains(SERVICE_NAMES[i])) {
					mask |= 1 << i;
				}
			}
		}
		return (byte) mask;
	}

	byte getServiceMask() {
		return maskFromServiceList(getServices());
	}

	ArrayList<String> getServices() {
		ArrayList<String> types = clientSet.callTypes;
		// A null list becomes a new empty list; otherwise the stored list itself is returned, not
		// a copy.
		return types == null ? new ArrayList<String>() : types;
	}

	void setServices(ArrayList<String> services) {
		// A copy is stored, so later changes to the caller's list do not reach the client set.
		clientSet.setCallTypes(services == null ? null : new ArrayList<String>(services));
	}

	boolean hasService(String type) {
		return clientSet.hasCallType(type);
	}

	public boolean hasMultipleServiceTypes() {
		return clientSet.getCallTypeCount() > 1;
	}

	public boolean isMediaEnabled(String type) {
		if (!isConnected() || !clientSet.hasCallType(type)) {
			return false;
		}
		// Either channel of the listed pair counts as enabled.
		if ("video".equals(type)) {
			return isChannelConnected((short) 4) || isChannelConnected((short) 5);
		} else if ("audio".equals(type)) {
			return isChannelConnected((short) 2) || isChannelConnected((short) 3);
		} else if ("camera".equals(type)) {
			return isChannelConnected((short) 9) || isChannelConnected((short) 10);
		}
		// Sketch and input need only the service type on a live connection.
		return true;
	}

	boolean isFeatureEnabled(String type) {
		return clientSet.hasCallType(type);
	}

	boolean isRunning(String type) {
		return isMediaEnabled(type);
	}

	boolean isChannelActive(String type) {
		return isMediaEnabled(type);
	}

	boolean isChannelConnected(short type) {
		// An unknown type code gives a null name and therefore false.
		String name = MediaChannel.typeToName(type);
		return name != null && channels.containsKey(name);
	}

	boolean isChannelConnected(String name) {
		return channels.containsKey(name);
	}

	public boolean isInputChannelConnected() {
		return channels.containsKey("INPUTRX") || channels.containsKey("INPUTTX");
	}

	/** The local side of a channel pair; the key is its own type name. */
	private void openChannel(String name, boolean isRemote) {
		final String key = isRemote ? name : MediaChannel.getPairedName(name);
		// a relay room's further member shares the channel already open to all
		if (mediaConnection == null || channels.containsKey(key)) {
			return;
		}
		// createChannel may return null for an unknown name; nothing is stored then.
		MediaChannel channel = MediaChannel.createChannel(mediaConnection, name, isRemote);
		if (channel == null) {
			return;
		}
		if ("SKETCH".equals(name)) {
			// the sketch opens on both phones once the other one has accepted
			ui.startSketch();
		}
		// The channel is stored before its listener is set, so an exception callback finds it
		// under key.
		channels.put(key, channel);
		channel.setEventListener(new ChannelEventListener() {
			public void onChannelException() {
				// A failing channel closes itself and its pair through closeChannel.
				closeChannel(key);
			}
		});
		if (activity != null) {
			activity.requestRefresh();
		}
		// The new channel set is broadcast after every open.
		ui.broadcastRmsStatus();
	}

	/** Closes both names of a pair on this side. */
	private void closeChannel(String name) {
		// Example: closing "VIDEOTX" also removes its paired name if stored; a name that pairs to
		// itself or to null is removed once.
		String pair = MediaChannel.getPairedName(name);
		MediaChannel channel = channels.remove(name);
		if (channel != null) {
			channel.close();
		}
		if (pair != null && !pair.equals(name)) {
			channel = channels.remove(pair);
			if (channel != null) {
				channel.close();
			}
		}
		if (activity != null) {
			activity.requestRefresh();
		}
		if (ui != null) {
			ui.broadcastRmsStatus();
		}
	}

	public void requestChannel(String name) {
		requestChannel(name, (byte) 0);
	}

	/** Asks the peer to take the named role; this side opens the opposite one on acceptance. */
	public void requestChannel(String name, byte target) {
		// Stored first, so a later dialog answer with a null channel falls back to this name.
		requestedChannel = name;
		if (target == 0) {
			sendRequest(name + " REQ");
		} else {
			sendMessageTo(name + " REQ", target);
		}
		// Input asks use their own serviceMode callback; AUDIORX and VIDEORX asks get none, and
		// every other channel reports onChannelRequesting.
		if (name.startsWith("INPUT")) {
			serviceMode.onInputRequesting();
		} else if (!"AUDIORX".equals(name) && !"VIDEORX".equals(name)) {
			serviceMode.onChannelRequesting(name);
		}
	}

	public void requestCloseChannel(String name) {
		requestCloseChannel(name, (byte) 0);
	}

	public void requestCloseChannel(String name, byte target) {
		// STOP goes out before the local close, while the command channel is still open.
		if (target == 0) {
			sendRequest(name + " STOP");
		} else {
			sendMessageTo(name + " STOP", target);
		}
		closeChannel(name);
		onInputChannelChanged(name);
	}

	/** The viewer's control button and soft keys follow the input channel and the answers to its request. */
	private void onInputChannelChanged(String name) {
		// Only INPUT names notify, and the listener is cast to VideoDecoderActivity, so it must be
		// one whenever it is set.
		if (name.startsWith("INPUT") && serviceEventListener != null) {
			((VideoDecoderActivity) serviceEventListener).onInputChannelChanged();
		}
	}

	void acceptChannel(String name, byte target) {
		// The channel is opened before ACCEPT is sent, so it exists when the asker starts using
		// its side.
		openChannel(name, true);
		if (name.startsWith("INPUT")) {
			// For input, the asker becomes inputClientId.
			inputClientId = target;
		}
		sendMessageTo(name + " ACCEPT", target);
	}

	void rejectChannel(String name, byte target) {
		sendMessageTo(name + " REJECT", target);
	}

	void acceptChannelForClient() {
		pendingClientAccept = false;
		// A channel request is accepted with target 0; an invite is accepted through acceptInvite.
		if (!clientAlert) {
			acceptChannel(requestedChannel, (byte) 0);
		} else {
			acceptInvite();
		}
	}

	void rejectChannelForClient() {
		if (!clientAlert) {
			rejectChannel(requestedChannel, (byte) 0);
		} else {
			rejectInvite(remoteCtn, false);
		}
	}

	void sendChannelAccepted(boolean accepted, String name) {
		sendRequest(name + (accepted ? " ACCEPT" : " REJECT"));
	}

	void closeInputRxChannel() {
		requestCloseChannel("INPUTRX");
		inputClientId = 0;
	}

	void addChannel(String type) {
		clientSet.addCallType(type);
		updateChannels();
	}

	void removeChannel(String type) {
		clientSet.removeCallType(type);
		updateChannels();
	}

	void removeChannelToChange(String type) {
		removeChannel(type);
	}

	void removeMultiChannelToChange(String type) {
		clientSet.removeClientsType(type);
		removeChannel(type);
	}

	void removeHostMultiChannel(String type) {
		clientSet.removeClientsType(type);
		removeChannel(type);
		sendServiceList();
	}

	void removeClientMultiChannel(String type) {
		clientSet.removeClientType(new Device(getOwnNumber()), type);
		removeChannel(type);
	}

	void syncMultiChannels() {
		sendServiceList();
		updateChannels();
	}

	private void sendServiceList() {
		if (commandChannel != null) {
			commandChannel.sendServiceList();
		}
	}

	/** Opens or closes this host's outgoing channels to match the session's service types. */
	void updateChannels() {
		// Only the connected host manages outgoing channels; a viewer returns at once.
		if (!isConnected() || !isServiceHost()) {
			return;
		}
		// This chain does one step at most: start video, stop video or ask for the camera; camera
		// teardown, audio and sketch are checked separately below.
		if (hasService("video") && !isChannelConnected((short) 5)) {
			startScreenShare();
		} else if (!hasService("video") && isChannelConnected((short) 5)) {
			stopScreenShare();
		} else if (hasService("camera") && !isChannelConnected((short) 10)) {
			requestChannel("CAMERARX");
		}
		// Once camera is no longer a service type, CAMERATX is closed and the camera screen
		// finished.
		if (!hasService("camera") && isChannelConnected((short) 10)) {
			resetCamera();
		}
		if (hasService("audio") && !isChannelConnected((short) 3)) {
			startAudioShare();
		} else if (!hasService("audio") && isChannelConnected((short) 3)) {
			stopAudioShare();
		}
		// The sketch stops locally only: close is false, so no STOP is sent.
		if (!hasService("sketch") && ui.sketchActive) {
			stopSketch(false, false);
		}
	}

	void updateTargets() {
		clientSet.logClientList("updateTargets");
		ui.refreshUi();
	}

	void updateServices() {
		ui.broadcastRmsStatus();
		ui.refreshUi();
	}

	void onServicesChanged() {
		if (notifier != null) {
			notifier.updateNotification();
		}
	}

	void releaseService(String type) {
		clientSet.removeCallType(type);
		// Only video and audio have a stop step here; other types are just removed from the list.
		if ("video".equals(type)) {
			stopScreenShare();
		} else if ("audio".equals(type)) {
			stopAudioShare();
		}
	}

	void startScreenShare() {
		// When camera is a session type the camera channel is asked for instead of the screen.
		if (hasService("camera")) {
			requestChannel("CAMERARX");
		} else {
			requestChannel("VIDEORX");
		}
	}

	void stopScreenShare() {
		if (channels.containsKey("VIDEOTX")) {
			requestCloseChannel("VIDEOTX");
		}
		if (channels.containsKey("CAMERATX")) {
			requestCloseChannel("CAMERATX");
		}
	}

	void startAudioShare() {
		if (isServiceHost()) {
			requestChannel("AUDIORX");
		}
	}

	void stopAudioShare() {
		if (channels.containsKey("AUDIOTX")) {
			requestCloseChannel("AUDIOTX");
		}
	}

	public TouchChannel getSketchChannel() {
		// The cast throws if SKETCH holds another channel class; a missing entry gives null.
		return (TouchChannel) channels.get("SKETCH");
	}

	KeyEventSender getKeyEventSender() {
		MediaChannel channel = channels.get("INPUTTX");
		// instanceof guards the cast, so a missing or different INPUTTX entry gives null.
		return channel instanceof KeyEventSender ? (KeyEventSender) channel : null;
	}

	TrafficStats getTrafficStats() {
		return trafficStats;
	}

	void configureAudio(int sampleRate, int channels, int pcmFormat, int codec, int quality) {
		audioConfig.sampleRate = sampleRate;
		audioConfig.channels = channels;
		audioConfig.pcmFormat = pcmFormat;
		audioConfig.codec = codec;
		audioConfig.quality = quality;
	}

	JSONObject getAudioInfo() {
		JSONObject info = new JSONObject();
		try {
			info.put("codec", audioConfig.codec);
			info.put("samplingrate", audioConfig.sampleRate);
			info.put("channel", audioConfig.channels);
			info.put("pcm", audioConfig.pcmFormat);
			info.put("quality", audioConfig.quality);
		} catch (Exception e) {
			SafeLog.error(TAG, SafeLog.getStackTrace(e));
		}
		return info;
	}

	void setBitmapCallback(BitmapCallback callback) {
		bitmapCallback = callback;
	}

	void reportStatus(String message) {
		addLog(message);
	}

	/** The last frame of the shared screen, taken by the encoder thread (null when not sharing). */
	public Bitmap getShareScreenBitmap() {
		MediaChannel channel = channels.get("VIDEOTX");
		if (!(channel instanceof VideoTxChannel)) {
			return null;
		}
		// Blocks the calling thread for up to 2 s while the encoder thread captures a frame.
		return takeScreenshot((VideoTxChannel) channel, new ScreenshotTask((VideoTxChannel) channel)).bitmap;
	}

	/** Hands the task to the encoder thread, which captures the next frame and wakes us. */
	private static ScreenshotTask takeScreenshot(VideoTxChannel channel, ScreenshotTask task) {
		// The task is published and waited on inside the same monitor, so the encoder's notify
		// cannot come before the wait begins; wait releases the lock meanwhile.
		synchronized (task) {
			channel.screenshotTask = task;
			try {
				task.wait(2000L);
			} catch (InterruptedException e) {
				// The interrupt flag is restored so the caller can still see it.
				Thread.currentThread().interrupt();
			}
			// Cleared after the wait, whether it ended by notify, timeout or interrupt, so the
			// encoder stops using this task.
			channel.screenshotTask = null;
		}
		return task;
	}

	/** Saves the shared screen as a JPEG in a folder named after the app. */
	public void captureScreen() {
		MediaChannel channel = channels.get("VIDEOTX");
		if (!(channel instanceof VideoTxChannel)) {
			return;
		}
		final VideoTxChannel video = (VideoTxChannel) channel;
		// Uses shared external storage, in a folder named by the app_name string resource.
		final File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
		// The current time in milliseconds keeps each capture's file name distinct.
		final String name = "capture_" + System.currentTimeMillis() + ".jpg";
		dir.mkdirs();
		// The wait runs on a new thread so the caller is not blocked; the media scanner is started
		// once the wait ends.
		new Thread() {
			public void run() {
				takeScreenshot(video, new ScreenshotTask(video, dir.getPath(), name));
				new MediaScanner(RmsService.this, new File(dir, name).getPath());
			}
		}.start();
	}

	// ---------------------------------------------------------------- peer messages

	void onCommandReceive(String cmd, byte type) {
		// The command goes to the handler's thread as message 1 with the sender's type in arg1;
		// processing happens there.
		handler.obtainMessage(1, type, 0, cmd).sendToTarget();
	}

	void handleCommand(String cmd) {
		processMessage(cmd, (byte) 0);
	}

	/** Text commands between the two apps: "<CHANNEL> REQ|ACCEPT|REJECT|BUSY|STOP" and a few words. */
	void processMessage(String message, byte from) {
		if (message == null) {
			return;
		}
		addLog("<= " + message);
		// Example: "VIDEORX ACCEPT" splits into head "VIDEORX" and rest "ACCEPT"; "RESUME" has no
		// space, so rest is "".
		int space = message.indexOf(' ');
		String head = space < 0 ? message : message.substring(0, space);
		String rest = space < 0 ? "" : message.substring(space + 1);
		try {
			if (MediaChannel.isKnownChannelName(head)) {
				onChannelCommand(head, rest, from);
			} else if ("ACCEPTED".equals(head)) {
				// ACCEPTED marks the pending request as accepted, and the host then switches its
				// UI.
				callInfo.acceptedFlag = true;
				serviceMode.onUserAccepted(remoteCtn);
				if (isServiceHost()) {
					ui.onHostSwitch();
				}
			} else if ("STATUS".equals(head) || "HANDSHAKE".equals(head)) {
				// The JSON starts at the first brace, so "STATUS 1 {...}" skips the role; a rest
				// without a brace gives indexOf -1, substring throws and the catch logs it.
				JSONObject status = new JSONObject(rest.substring(rest.indexOf('{')));
				JSONObject rms = status.optJSONObject("rms");
				if (rms != null) {
					remoteLandscape = rms.optBoolean("landscape", false);
				}
				// A viewer takes the host's status as its connection config when it carries video
				// settings.
				if (!isServiceHost() && mediaConnection != null && status.has("video")) {
					mediaConnection.setConfig(status.toString());
				}
				// A viewer switches its UI on STATUS or HANDSHAKE only until it has sent its own
				// first report.
				if (!isServiceHost() && !statusReporter.reported) {
					ui.onHostSwitch();
				}
			} else if ("PAUSE".equals(head)) {
				// Only a viewer is held by the peer's PAUSE; a host still passes it to serviceMode
				// but does not set pausedByPeer.
				pausedByPeer = !isServiceHost();
				serviceMode.onPaused("remote");
				ui.refreshUi();
				ui.startDecoderView();
			} else if ("RESUME".equals(head)) {
				pausedByPeer = false;
				serviceMode.onResumed(true);
				ui.refreshUi();
				ui.startDecoderView();
			} else if ("DISCONNECT".equals(head)) {
				// A code that is not a number throws and is only logged.
				int code = Integer.parseInt(rest.trim());
				boolean othersStay = false;
				// Becomes true when any accepted member has a cid other than the sender's; e.g.
				// accepted cids 2 and 3 with from 2 gives true.
				for (Object member : clientSet.getClientsByStatus("accepted")) {
					othersStay |= ((Device) member).cid != from;
				}
				if (isServiceHost() && !isP2p() && othersStay) {
					// a member left a room that others are still in: its room status ends only its part
					addLog("member " + from + " left the room");
				} else if (code == 0) {
					// Code 0 is a normal hang-up handled by PeerDisconnectTask on a later turn;
					// any other code tears down now and keeps the code as close reason.
					handler.post(new PeerDisconnectTask(this));
				} else {
					setCloseReason(code);
					closeAllConnection();
				}
			} else if ("VOLUME".equals(head)) {
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// The value is parsed as a long and cast to int; flags 0 sets the volume without
				// showing the volume UI.
				am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Long.parseLong(rest.trim()), 0);
			} else if ("SENDMESSAGE".equals(head)) {
				serviceMode.onSendMessage(rest);
			} else if ("CHANGECHANNEL".equals(head)) {
				serviceMode.onChangeChannel(rest);
			} else if ("BUSY".equals(head)) {
				serviceMode.onBusy(remoteCtn);
			}
		} catch (Exception e) {
			SafeLog.error(TAG, SafeLog.getStackTrace(e));
		}
	}

	private void onChannelCommand(String name, String verb, byte from) {
		boolean input = name.startsWith("INPUT");
		if ("REQ".equals(verb)) {
			// Every REQ records the name, so a later dialog answer with a null channel applies to
			// it.
			requestedChannel = name;
			if (input) {
				// One input channel at a time: a second asker gets BUSY back.
				if (isInputChannelConnected()) {
					sendMessageTo(name + " BUSY", from);
				} else {
					pendingChannelRequest = true;
					inputClientId = from;
					serviceMode.onInputRequested(name);
				}
			} else if (("SKETCH".equals(name) || name.startsWith("CAMERA") && !isServiceHost()) && !agentMode) {
				// the user is asked, yes or no (onAlertDialogResult answers the asking phone)
				pendingChannelRequest = true;
				// && binds tighter than ||, so SKETCH asks the user on either side, while CAMERA
				// asks only on the viewer; in agent mode neither asks and the channel is accepted
				// at once.
				inputClientId = from;
				showAlertDialog(SessionEvent.CHANNEL_ACCEPT, name);
			} else {
				acceptChannel(name, from);
			}
		} else if ("ACCEPT".equals(verb)) {
			// ACCEPT opens this side's opposite channel of the pair, stored under its paired name.
			openChannel(name, false);
			if (input) {
				closeRmsAlertDialog();
				serviceMode.onInputAccepted(name);
			} else {
				serviceMode.onAcceptedChannel(true, name, null);
			}
			if (name.startsWith("VIDEO") || name.startsWith("CAMERA")) {
				ui.refreshUi();
			}
		} else if ("REJECT".equals(verb)) {
			// the "asking…" notice gives way to the answer
			closeRmsAlertDialog();
			if (input) {
				serviceMode.onInputRejected();
			} else {
				serviceMode.onAcceptedChannel(false, name, null);
			}
		} else if ("BUSY".equals(verb)) {
			// BUSY is reported as an input busy whatever the channel name.
			serviceMode.onInputBusy();
		} else if ("STOP".equals(verb)) {
			// STOP closes both names of the pair locally without a reply.
			closeChannel(name);
			if (input) {
				serviceMode.onInputStopped(name);
			} else {
				serviceMode.onStopChannel(name, null);
			}
		}
		// Both follow-ups run for every verb, unknown ones included.
		onInputChannelChanged(name);
		updateDecoderView(name, verb);
	}

	/** The viewer opens and shows an accepted video or camera channel, and hides its picture once both have stopped. */
	private void updateDecoderView(String name, String verb) {
		if (!isServiceHost() && (name.startsWith("VIDEO") || name.startsWith("CAMERA"))) {
			// Types 4 and 9 are the first channels of the video and camera pairs in
			// isMediaEnabled; if either is open, the decoder is brought to front when none is
			// registered.
			if (isChannelConnected((short) 4) || isChannelConnected((short) 9)) {
				if (videoDecoderActivity == null) {
					moveVideoDecoderActivityToFront();
				}
				ui.startDecoderView();
			} else if ("STOP".equals(verb)) {
				ui.stopDecoderView();
			}
		}
	}

	void handleTouchEvent(MotionEvent event) {
		TouchInputChannel.injectInputEvent(event);
		// From API 19 the compat overlay also follows the touch's raw screen position.
		if (Build.VERSION.SDK_INT >= 19 && compatTouchOverlay != null) {
			compatTouchOverlay.moveTo((int) event.getRawX(), (int) event.getRawY());
		}
		// The class is the token, so the previous PlatformCleanupTask is removed and cleanup runs
		// once, 1 s after the last touch.
		handler.removeCallbacksAndMessages(PlatformCleanupTask.class);
		handler.postAtTime(new PlatformCleanupTask(this), PlatformCleanupTask.class, android.os.SystemClock.uptimeMillis() + 1000L);
	}

	void handleKeyEvent(KeyEvent event) {
		TouchInputChannel.injectInputEvent(event);
	}

	/** AIDL entry from the agent: "cmd|arg|json". */
	int handleRmsMessage(String message) {
		try {
			// Example: "SHARE|REQUEST|{...}" gives cmd SHARE, arg REQUEST and a parsed object;
			// "RMS" alone gives arg "" and no data. The limit 3 keeps any | inside the JSON.
			String[] parts = message.split("\\|", 3);
			JSONObject data = parts.length > 2 && parts[2].length() > 0 ? new JSONObject(parts[2]) : null;
			return eventDispatcher.onRmsMessage(parts[0], parts.length > 1 ? parts[1] : "", data);
		} catch (Exception e) {
			SafeLog.error(TAG, SafeLog.getStackTrace(e));
			// -1 tells the AIDL caller that the message was malformed or its dispatch threw.
			return -1;
		}
	}

	/** Events for the agent app go out as a broadcast. */
	void sendRmsMessage(String cmd, String arg, JSONObject data) {
		Intent intent = new Intent("com.priralio.rms.intf.EVENT");
		intent.putExtra("cmd", cmd);
		intent.putExtra("arg", arg);
		// data travels as a JSON string extra and is absent when null.
		if (data != null) {
			intent.putExtra("data", data.toString());
		}
		sendBroadcast(intent);
		addLog("=> agent " + cmd + " " + arg + (data == null ? "" : " " + data));
	}

	void sendEvent(String cmd, String arg) {
		sendRmsMessage(cmd, arg, null);
	}

	void sendEventWithData(String cmd, String arg, JSONObject data) {
		sendRmsMessage(cmd, arg, data);
	}

	void sendStatus(String cmd, String arg, JSONObject data) {
		sendRmsMessage(cmd, arg, data);
	}

	/** HANDSHAKE goes to the peers; anything else to the agent. */
	void sendMessage(String cmd, String arg, JSONObject data) {
		if ("HANDSHAKE".equals(cmd)) {
			// Example: HANDSHAKE with arg 1 and no data reaches the peers as "HANDSHAKE 1 {}",
			// which their processMessage reads from the brace.
			broadcastMessage(cmd + " " + arg + " " + (data == null ? "{}" : data.toString()));
		} else {
			sendRmsMessage(cmd, arg, data);
		}
	}

	void notifyError(int code) {
		serviceMode.onError(code);
	}

	void onMusicVolumeChanged(long volume) {
		if (volumeSyncEnabled && isServiceHost()) {
			sendRequest("VOLUME " + volume);
		}
	}

	void onAgentSessionEvent(SessionEvent event, boolean ok, String channel) {
		JSONObject data = new JSONObject();
		try {
			data.put("type", event.toString());
			data.put("result", ok);
			data.put("channel", channel);
		} catch (Exception e) {
		}
		sendEventWithData("ALERT", "RESULT", data);
	}

	void onCheckTurnScreenOn(boolean accepted, JSONObject data) {
		if (accepted && data != null && data.optBoolean("screenon", false)) {
			RmsAlertDialog.turnScreenOn();
		}
	}

	void switchToVoiceCall() {
		showAlertDialog(SessionEvent.SWITCH_TO_VOICE_CALL, null);
	}

	// ---------------------------------------------------------------- dialogs and consent

	public void showAlertDialog(SessionEvent type, String channel) {
		alertDialogType = type;
		// A null channel keeps the previous requestedChannel.
		if (channel != null) {
			requestedChannel = channel;
		}
		// Three routes in order: agent mode hands the event to the agent, a front-most decoder
		// shows its own popup, otherwise an RmsAlertDialog activity starts.
		if (agentMode) {
			handler.post(new ServiceEventTask(this, type, false, channel));
			return;
		}
		if (videoDecoderActivity != null && isVideoDecoderActivityTop()) {
			videoDecoderActivity.showPopup(type, channel);
			return;
		}
		Intent intent = new Intent(this, RmsAlertDialog.class);
		// NEW_TASK is required to start an activity from a service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The type goes as its ordinal, so the dialog must read it back against the same
		// SessionEvent order.
		intent.putExtra("type", type.ordinal());
		intent.putExtra("Channel", channel);
		intent.putExtra("phoneNumber", remoteCtn);
		intent.putExtra("code", alertCode);
		intent.putExtra("serviceMode", isMirrorChatMode() ? 1 : 0);
		startActivity(intent);
	}

	void closeRmsAlertDialog() {
		SessionDialog dialog = popupView;
		// The field is cleared before close runs, so nothing reaches a closing dialog through
		// popupView.
		popupView = null;
		if (dialog != null) {
			dialog.close();
		}
		if (launcher != null && launcher.getMode() == RmsMode.POPUP) {
			launcher.closePopup();
		}
		alertDialogType = SessionEvent.UNKNOWN;
	}

	SessionEvent getAlertDialogType() {
		return alertDialogType;
	}

	void setRmsAlertDialog(SessionDialog dialog) {
		popupView = dialog;
	}

	public String getRequestedChannel() {
		return requestedChannel;
	}

	/** The answer of a dialog: continue or abandon the flow that showed it. */
	public void onAlertDialogResult(SessionEvent type, boolean ok, String channel) {
		// the answered dialog no longer covers the launcher or a sketch, unless a newer one is already up
		if (type == alertDialogType) {
			alertDialogType = SessionEvent.UNKNOWN;
			popupView = null;
		}
		// The UI refresh happens for every answer, before the agent or local branch.
		ui.refreshUi();
		if (agentMode) {
			handler.post(new ServiceEventTask(this, type, ok, channel));
			return;
		}
		switch (type) {
		case DISCONNECT:
			if (ok) {
				disconnect();
			}
			break;
		case CHANNEL_ACCEPT:
			// The pending flag is cleared first; for an invite, the agreement check may show
			// another dialog and leave the accept parked in pendingClientAccept.
			pendingChannelRequest = false;
			if (clientAlert) {
				if (ok) {
					if (!checkUserAgreement()) {
						acceptInvite();
					} else {
						pendingClientAccept = true;
					}
				} else {
					rejectInvite(remoteCtn, false);
				}
			} else if (ok) {
				// A null channel falls back to requestedChannel, and the asker's id saved in
				// inputClientId is the target.
				acceptChannel(channel == null ? requestedChannel : channel, (byte) inputClientId);
				updateDecoderView(channel == null ? requestedChannel : channel, "ACCEPT");
			} else {
				rejectChannel(channel == null ? requestedChannel : channel, (byte) inputClientId);
			}
			break;
		case CHANNEL_REQUESTING:
			// Cancelling a pending request sends STOP and closes the channel locally.
			if (!ok && channel != null) {
				requestCloseChannel(channel);
			}
			break;
		case USER_AGREEMENT:
		case CLOSE_TOPAPPS:
		case LTE_CHARGE:
		case VIEWER_AUDIO:
			// A refusal at any check step declines an invite; for this side's own request the flow
			// just stops.
			if (!ok) {
				if (clientAlert) {
					rejectInvite(remoteCtn, false);
				}
			} else if (clientAlert) {
				// For an invite, passing a check leads to the accept question.
				showAlertDialog(SessionEvent.CHANNEL_ACCEPT, null);
			} else if (!continueChecks(type)) {
				startConnection();
			}
			break;
		case WIFI_TO_LTE:
		case RECONNECT:
			if (ok) {
				// Both flags are set, so isReconnecting is true while the new attempt runs.
				reconnectManager.active = true;
				reconnectManager.reconnecting = true;
				if (isConnected()) {
					// the link of the lost network: the peer is told why, the link closes once that has gone
					// out (as disconnect waits), then the call peer is asked again
					sendError(4003);
					handler.postDelayed(() -> {
						closeAllConnection();
						startConnection();
					}, 500);
					break;
				}
				startConnection();
			} else {
				// Refusing to reconnect ends the session as a normal disconnect.
				disconnect();
			}
			break;
		case SWITCH_TO_VOICE_CALL:
			if (ok && callStateManager.canSwitchToVoiceCall) {
				stopScreenShare();
			}
			break;
		default:
			break;
		}
	}

	/** The checks after the one that was answered; true when one of them shows a dialog. */
	private boolean continueChecks(SessionEvent answered) {
		// Cases fall through: answering USER_AGREEMENT tries close-top-apps, then LTE charge, then
		// viewer audio; answering LTE_CHARGE tries only viewer audio. The first check that shows a
		// dialog stops the chain.
		switch (answered) {
		case USER_AGREEMENT:
			if (checkCloseTopapps()) {
				return true;
			}
		case CLOSE_TOPAPPS:
			if (checkLTECharge()) {
				return true;
			}
		case LTE_CHARGE:
			return checkViewerAudio();
		default:
			return false;
		}
	}

	private boolean isAlertOn(String key) {
		// A missing key reads as 1, so each notice stays on until its preference is stored as 0.
		return PreferenceManager.getDefaultSharedPreferences(this).getInt(key, 1) != 0;
	}

	boolean checkUserAgreement() {
		if (isAlertOn("user agreement")) {
			showAlertDialog(SessionEvent.USER_AGREEMENT, null);
			return true;
		}
		return false;
	}

	boolean checkCloseTopapps() {
		if (vuTalkOnTop || quickMemoOnTop) {
			showAlertDialog(SessionEvent.CLOSE_TOPAPPS, null);
			return true;
		}
		return false;
	}

	/** Mobile data may cost money: warn unless on Wi-Fi or the user said not to ask again. */
	boolean checkLTECharge() {
		if (networkReceiver.getNetworkType() != 1 && isAlertOn("alert payment")) {
			showAlertDialog(SessionEvent.LTE_CHARGE, null);
			return true;
		}
		return false;
	}

	boolean checkViewerAudio() {
		// Shown only when the native audio hook is missing and the notice is still on.
		if (!isAudioHookAvailable() && isAlertOn("alert viewer audio")) {
			showAlertDialog(SessionEvent.VIEWER_AUDIO, null);
			return true;
		}
		return false;
	}

	public boolean checkClientVolume() {
		if (isAlertOn("alert client volume")) {
			showAlertDialog(SessionEvent.CLIENT_VOLUME, null);
			return true;
		}
		return false;
	}

	/** Whether the memo/talk apps are in front, for the close-top-apps notice. */
	void SaveTopAppsState() {
		vuTalkOnTop = false;
		quickMemoOnTop = false;
		try {
			android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<android.app.ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
			if (procs != null) {
				for (android.app.ActivityManager.RunningAppProcessInfo proc : procs) {
					// Only foreground processes count, and a name needs only to contain the word.
					if (proc.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						vuTalkOnTop |= proc.processName.contains("vutalk");
						quickMemoOnTop |= proc.processName.contains("quickmemo");
					}
				}
			}
		} catch (Exception e) {
			SafeLog.error(TAG, e.getMessage());
		}
	}

	/** The user agreed on this side: the pending request counts as accepted. */
	void sendAgreementAck() {
		callInfo.acceptedFlag = true;
		sendEvent("AGREEMENT", "ACK");
	}

	public boolean isClientAlert() {
		return clientAlert;
	}

	void setClientAlert(boolean alert) {
		clientAlert = alert;
	}

	String getDefaultRmsServiceModeName() {
		return getString(isMirrorChatMode() ? R.string.svcmode_chat : isAgentMode() ? R.string.svcmode_agent : R.string.svcmode_call);
	}

	public String getCurrentRmsServiceModeName() {
		return getDefaultRmsServiceModeName();
	}

	// ---------------------------------------------------------------- toasts, notification, status

	void showMessage(int resId) {
		toast.showResource(resId);
	}

	void showMessage(CharSequence text) {
		toast.show(text);
	}

	void showMessage(CharSequence text, int duration) {
		toast.show(text, duration);
	}

	void showToast(int resId) {
		toast.showResource(resId);
	}

	void showAlert(int resId) {
		toast.showResource(resId);
	}

	void showAlertMessage(int resId) {
		toast.showResource(resId);
	}

	ToastHelper getRmsToast() {
		return toast;
	}

	/** 1 connected, 2 disconnected, 3 sketch shown, 4 sketch hidden. */
	void notifyStatus(int status) {
		notifier.updateNotification();
		if (status == 1 || status == 2) {
			StatusBarNotifier.playNotification(preferences.vibrationOn, preferences.soundOn);
		}
	}

	void notifyMirrorChat() {
		notifier.updateNotification();
	}

	void showNotification(String title, String message) {
		notifier.updateNotification();
		StatusBarNotifier.playNotification(preferences.vibrationOn, preferences.soundOn);
	}

	public void vibrate(int ms) {
		// Also vibrates before preferences are loaded, while the field is still null.
		if (preferences == null || preferences.vibrationOn) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(ms);
			}
		}
	}

	public UiStatus getCurrentUiStatus() {
		// Disconnected states come first, then a pause by either side, then whether input is
		// connected.
		if (!isConnected()) {
			return isConnectionAvailable() ? UiStatus.READY : UiStatus.DISCONNECT;
		}
		if (isPaused()) {
			return UiStatus.PAUSE;
		}
		return isInputChannelConnected() ? UiStatus.CONNECT_INPUT : UiStatus.CONNECT;
	}

	boolean isScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		return pm.isInteractive();
	}

	boolean isKeyguardLocked() {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		return km.isKeyguardLocked();
	}

	public boolean getDestinationRatio() {
		return destinationRatio;
	}

	public void setDestinationRatio(boolean ratio) {
		destinationRatio = ratio;
		if (videoDecoderActivity != null) {
			videoDecoderActivity.setOriginalAspect(ratio);
		}
	}

	public DeviceProfile getDeviceProfile() {
		return deviceProfile;
	}

	public void updateUntouchableRect() {
		if (launcher != null) {
			launcher.refreshCurrent();
		}
	}

	public void onRmsIconSelected() {
		serviceMode.onIconSelected(true);
	}

	void onStatusBarClicked() {
		serviceMode.onIconSelected(true);
	}

	// ---------------------------------------------------------------- sketch

	public void startSketch() {
		// Type 1 is the channel both sketch methods check; without it on a live link the peer is
		// asked first, otherwise the local sketch shows.
		if (!isChannelConnected((short) 1) && isConnected()) {
			requestChannel("SKETCH");
		} else {
			ui.startSketch();
		}
	}

	void stopSketch(boolean close, boolean notify) {
		// STOP is sent only with close and an open sketch channel; the local sketch stops in every
		// case.
		if (close && isChannelConnected((short) 1)) {
			requestCloseChannel("SKETCH");
		}
		ui.stopSketch();
	}

	public void shrinkSketch(boolean shrink) {
		ui.onSketchIconToggle(shrink);
	}

	void showRmsSketch(boolean show) {
		if (sketchController != null) {
			sketchController.setSketchVisible(show);
		}
	}

	void setTopmostRmsSketch() {
		if (sketchController != null) {
			sketchController.setSketchVisible(true);
		}
	}

	boolean isRmsSketchVisible() {
		return ui.sketchActive;
	}

	boolean isRmsSketchIconMode() {
		return ui.sketchIconActive;
	}

	boolean isSketchIdle() {
		return !ui.sketchActive && !ui.sketchIconActive;
	}

	SketchController getRmsSketch() {
		return sketchController;
	}

	/** The sketch covers this phone's whole screen (SketchController.getViewSize asks here). */
	public Rect getSketchViewSize() {
		android.graphics.Point size = com.priralio.rms.core.DisplayUtil.getScreenSize(this);
		// Point.y is the height and x the width, passed in that order.
		return getSketchViewSize(size.y, size.x);
	}

	public Rect getSketchViewSize(int height, int width) {
		return new Rect(0, 0, width, height);
	}

	public int getMyClientId() {
		return clientSet.clientId;
	}

	boolean getReconnect() {
		return clientSet.isReconnect();
	}

	// ---------------------------------------------------------------- activities

	void registerActivity(RmsActivity a) {
		activity = a;
	}

	void setActivity(RmsActivity a) {
		activity = a;
	}

	void setDecoderActivity(VideoDecoderActivity a) {
		videoDecoderActivity = a;
		// A viewer whose video or camera channel is already open shows the picture as soon as the
		// activity registers.
		if (!isServiceHost() && (isChannelConnected((short) 4) || isChannelConnected((short) 9))) {
			ui.startDecoderView();
		}
	}

	void unregisterActivity(VideoDecoderActivity a) {
		// Only the registered activity can clear itself, so a late call from an older instance
		// leaves a newer one in place.
		if (videoDecoderActivity == a) {
			videoDecoderActivity = null;
		}
	}

	VideoDecoderActivity getVideoDecoderActivity() {
		return videoDecoderActivity;
	}

	boolean hasVideoDecoderActivity() {
		return videoDecoderActivity != null;
	}

	boolean isVideoDecoderActivityTop() {
		return videoDecoderActivity != null && !videoDecoderActivity.isPaused();
	}

	void moveVideoDecoderActivityToFront() {
		Intent intent = new Intent(this, VideoDecoderActivity.class);
		// REORDER_TO_FRONT brings a running instance forward instead of creating another.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	void setRmsCameraActivity(RmsCameraActivity a) {
		cameraActivity = a;
	}

	boolean hasCameraActivity() {
		return cameraActivity != null;
	}

	boolean isCameraActivityTop() {
		// Window focus is what counts as being on top here.
		return cameraActivity != null && cameraActivity.hasWindowFocus();
	}

	void moveCameraActivityToFront() {
		Intent intent = new Intent(this, RmsCameraActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	void resetCamera() {
		if (channels.containsKey("CAMERATX")) {
			requestCloseChannel("CAMERATX");
		}
		if (cameraActivity != null) {
			cameraActivity.finish();
		}
	}

	void setServiceEventListener(RmsListener listener) {
		serviceEventListener = listener;
	}

	void setSettingsActivity(Activity a) {
		settingsActivity = a;
	}

	boolean finishSettingsActivity() {
		// false when none is registered; otherwise the activity is finished and the reference
		// dropped.
		if (settingsActivity == null) {
			return false;
		}
		settingsActivity.finish();
		settingsActivity = null;
		return true;
	}

	public void setHelpActivity(RmsHelp a) {
		helpActivity = a;
	}

	public void setMyApplicationActivity(MyApplication a) {
		myApplicationActivity = a;
	}

	public void setThemePreviewActivity(RmsThemePreview a) {
		themePreviewActivity = a;
	}

	void openSettings() {
		Intent intent = new Intent(this, RmsSettings.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	// ---------------------------------------------------------------- audio and call

	public boolean setSpeakerPhoneMode(boolean on) {
		return deviceProfile.setSpeakerphone(on);
	}

	void refreshAudioRoute() {
		// Acts only with the speaker on and a wired headset in: if the profile changed the state,
		// speakerOn becomes false; if it reported no change, speakerOn stays true.
		if (ui != null && ui.speakerOn && isHeadsetConnected()) {
			ui.speakerOn = !setSpeakerPhoneMode(false);
		}
	}

	boolean isA2dpConnected() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return am.isBluetoothA2dpOn();
	}

	static boolean isBluetoothConnected() {
		// Static and reads instance, so the service must exist when it is called.
		AudioManager am = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
		return am.isBluetoothA2dpOn() || am.isBluetoothScoOn();
	}

	boolean isHeadsetConnected() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return am.isWiredHeadsetOn();
	}

	public static boolean checkAudioHookAvailable() {
		return JniContext.isAudioHookAvailable();
	}

	boolean isAudioHookAvailable() {
		return checkAudioHookAvailable();
	}

	public boolean isCalling() {
		return callStateManager.isCalling();
	}

	boolean isVideoCall() {
		return callStateManager.isVideoCall();
	}

	int getCallCount() {
		if (!callStateManager.isCalling()) {
			return 0;
		}
		return callStateManager.isMultipleOrGroup() ? 2 : 1;
	}

	// ---------------------------------------------------------------- status timer

	void stopStatusTimer() {
		if (statusTimer != null) {
			statusTimer.cancel();
		}
		statusTimer = null;
	}

	// ---------------------------------------------------------------- test UI

	void test_ui_showLauncher(boolean home) {
		launcher.setMode(home ? RmsMode.HOME : RmsMode.ICON);
		launcher.show();
	}

	void test_ui_showSketch() {
		ui.startSketch();
	}

	void test_ui_showEasymode() {
		launcher.setMode(RmsMode.EASYMODE);
		launcher.show();
	}

	void test_ui_showEasymodeClient() {
		// Forces the viewer role before easy mode is shown.
		serviceHost = false;
		test_ui_showEasymode();
	}

	void test_ui_showUserAgreement() {
		showAlertDialog(SessionEvent.USER_AGREEMENT, null);
	}

	void test_ui_goHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	void test_ui_test() {
		// The static debug flag is set before the decoder activity starts.
		VideoDecoderActivity.debugMode = true;
		Intent intent = new Intent(this, VideoDecoderActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	void test_ui_hideAll() {
		launcher.hide();
		ui.stopSketch();
		closeRmsAlertDialog();
	}

	void test_ui_test_camera() {
		new CameraLaunchThread(this).start();
	}

	// ---------------------------------------------------------------- logging

	static void logWarning(String message) {
		SafeLog.error(TAG, message);
	}

	static void logIntent(String where, Intent intent) {
		if (intent == null) {
			SafeLog.verbose(TAG, where + ": no intent");
			return;
		}
		StringBuilder sb = new StringBuilder(where).append(": ").append(intent.getAction());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Every extra is appended as key=value, using each value's toString.
			for (String key : extras.keySet()) {
				sb.append(' ').append(key).append('=').append(extras.get(key));
			}
		}
		SafeLog.verbose(TAG, sb.toString());
	}

	void addLog(String message) {
		SafeLog.info(TAG, message);
		// The message is also posted to the registered activity.
		if (activity != null) {
			activity.postLogMessage(message);
		}
	}

	void logStatus(String message) {
		// Sends the message to the peer as a command instead of logging it.
		sendRequest(message);
	}

	void logEvent(String message) {
		addLog(message);
	}

	void writeLog(String message) {
		addLog(message);
	}
}
