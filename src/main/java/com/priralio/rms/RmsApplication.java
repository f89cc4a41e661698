/*
 * Keeps GCM push registration alive, schedules version checks and wraps preference access, all
 * through static methods that rely on the instance saved in onCreate. onCreate builds the agent
 * helper and updater. Unless the no_rms default preference is set, it then registers with GCM or
 * sends a GCM_PUSH_REFRESH broadcast; when no_rms is set, it unregisters instead. Registration
 * arms a retry alarm whose delay steps through 1, 10 and 30 minutes, and enablePushRefresh
 * replaces that alarm with a refresh alarm pushLifeSpan ahead. Alarm times are saved in the rms
 * preferences so restorePushRefresh can re-arm them. Version checks go through updater and are
 * timed per device from the ctn digits.
 */
package com.priralio.rms;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RmsApplication extends Application
{
	static String logTag = "RMS";
	static String prefsName = "rms";
	public static String senderId = "YOUR_GCM_SENDER_ID";
	static String agentPackage = "com.uplus.ipagent";
	
	public static int lastUpdateStatus = -1;
	
	public static int lastRegisterStatus = -1;
	public static int lastCheckStatus = -1;
	/**
	 * Margin in milliseconds used by registerCheckVersionIntent: a slot due within 10 s of now
	 * moves to the next 72-hour cycle.
	 */
	public static int checkVersionTolerance = 10*1000;
	/**
	 * The last alarm time set by registerCheckVersionIntent, or 0 until then.
	 */
	public static long nextCheckVersionTime = 0;

	static boolean pushExpireFlag = true;
	
	/**
	 * Fallback for exchangeVersionCode when no code is stored yet, and afterwards the last code
	 * written.
	 */
	static int storedVersionCode = 0;
	/**
	 * Set by checkAgentVersionLimit for a limited agent version. It lets updateApp request the
	 * agent install even though the agent is installed, and is cleared when that request is made.
	 */
	static boolean agentUpdatePending = false;
	
	public static final long pushLifeSpan = TimeUnit.HOURS.toMillis(12);
	/**
	 * Index into retryDelays. resetPushRetry, enablePushRefresh and disablePushRefresh reset it to
	 * 0, and retryGcmRegistration advances it, capped at the last entry.
	 */
	private static int retryIndex = 0;
	private static final long[] retryDelays = 
	{
		TimeUnit.MINUTES.toMillis(1),
		TimeUnit.MINUTES.toMillis(10),
		TimeUnit.MINUTES.toMillis(30)
	};
	
	/**
	 * Set in onCreate. The static helpers dereference it, so they fail if called before the
	 * application is created.
	 */
	private static RmsApplication instance = null;
	public static AgentHelper agentHelper;
	public static AgentUpdater updater;
	
	/**
	 * Builds a PendingIntent equal to the one used by schedulePushRefresh and scheduleGcmRetry,
	 * with the same action and request code 0; extras don't count for equality. cancel therefore
	 * removes whichever of those alarms is pending.
	 */
	private static void cancelPushRefresh()
	{
		Intent serviceIntent = new Intent("com.priralio.rms.GCM_PUSH_REFRESH");
		PendingIntent pendingIntent = PendingIntent.getService(instance, 0, serviceIntent, 0);
		AlarmManager alarm = (AlarmManager)instance.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pendingIntent);
		Log.d(logTag, "GCM_PUSH_REFRESH intent canceled");
	}
	private static void scheduleGcmRetry()
	{
		// Arms a one-shot wake-up alarm at now plus the current delay; for example, retryIndex 1
		// gives now + 600000 ms. FLAG_UPDATE_CURRENT puts the retry and time extras on the shared
		// PendingIntent, so this also replaces a pending refresh alarm. The time is saved for
		// retryGcmRegistration.
		long triggerTime = System.currentTimeMillis() + retryDelays[retryIndex];
		Intent serviceIntent = new Intent("com.priralio.rms.GCM_PUSH_REFRESH");
		serviceIntent.putExtra("retry", true);
		serviceIntent.putExtra("time", triggerTime);
		PendingIntent pendingIntent = PendingIntent.getService(instance, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager)instance.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
		RmsApplication.putPrefLong("pushid_retry_at", triggerTime);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String formattedDate = df.format(new Date(triggerTime));
		Log.d(logTag, "gcm retry will be triggered at " + formattedDate);
	}
	/**
	 * Returns false only when the package manager doesn't know the agent package. The lookup
	 * exception is printed, not thrown.
	 */
	private static boolean isAgentInstalled()
	{
		PackageManager packageManager = instance.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(agentPackage, 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return packageInfo != null;
	}
	private static boolean isAgentModeEnabled()
	{
		// Defaults to true, so an unset agentmode counts as enabled.
		return PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("agentmode", true);
	}

	static int exchangeVersionCode(int newVersionCode)
	{
		// Stores newVersionCode and returns the code stored before it, falling back to
		// storedVersionCode when the key is absent. Uses RmsService's instance as the context. Any
		// exception is printed, and the value read so far (0 if none) is returned.
		int storedOldVersionCode = 0;
		Context context = null;
		try 
		{
			context = RmsService.getInstance();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			storedOldVersionCode = preferences.getInt("rms version code", storedVersionCode);
			storedVersionCode = newVersionCode;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("rms version code", storedVersionCode);
			editor.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return storedOldVersionCode;
	}
	
	private static void schedulePushRefresh(long triggerTime) 
	{
		// Shares its PendingIntent identity with the retry alarm, so setting this replaces a
		// pending retry.
		Intent serviceIntent = new Intent("com.priralio.rms.GCM_PUSH_REFRESH");
		PendingIntent pendingIntent = PendingIntent.getService(instance, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager)instance.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
	}	
	public static void updateApp(final String platformInfo)
	{
		// For the agent id, an install is requested when an update is pending or the agent is
		// missing, but it is skipped once the stored flag says this app installed the agent;
		// pending is cleared before the request. The RMS id always requests an install. Any other
		// value does nothing.
		Log.i(logTag, "updateApp +:"+platformInfo);
		
		if ("YOUR_AGENT_APP_ID".equals(platformInfo))
		{
			Log.i(logTag, "updateApp : agent.");
			if ((agentUpdatePending || !isAgentInstalled()) && !RmsApplication.isRmsInstalledAgent())
			{
				Log.i(logTag, "updateApp : install agent.");
				agentUpdatePending = false;
				updater.requestUpdate(platformInfo);
			}
		}
		else if ("YOUR_RMS_APP_ID".equals(platformInfo))
		{
			Log.i(logTag, "updateApp : install rms.");
			updater.requestUpdate(platformInfo);
		}
	}
	
	public static void putDefaultInt(String key, int value)
	{
		// Each put helper commits synchronously. The putDefault variants write to the default
		// preferences, and the putPref variants write to the private rms file.
		PreferenceManager.getDefaultSharedPreferences(instance).edit().putInt(key, value).commit();
	}
	private static void putPrefLong(String key, long value)
	{
		getRmsPreferences().edit().putLong(key, value).commit();
	}
	public static void putPrefString(String key, String value)
	{
		getRmsPreferences().edit().putString(key, value).commit();
	}
	public static void putDefaultBoolean(String key, boolean value)
	{
		PreferenceManager.getDefaultSharedPreferences(instance).edit().putBoolean(key, value).commit();
	}

	static boolean isRmsInstalledAgent()
	{
		// True only when the stored int is exactly 1. A failure reading the store counts as false.
		boolean status = false;
		Context context;
		try 
		{
			context = RmsService.getInstance();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			status = preferences.getInt("rms installed agent", 0) == 1;
			Log.i(logTag, "isRmsInstalledAgent : "+status);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return status;
	}
	static void markRmsInstalledAgent()
	{
		// Has no catch, so exceptions from getting the context or preferences reach the caller.
		Context context;
		context = RmsService.getInstance();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("rms installed agent", 1);
		editor.commit();
	}
	static void registerCheckVersionIntent(String ctn)
	{
		// Spreads version checks across a repeating 72-hour cycle by device number. The last four
		// digits, l, give a coarse offset of l × 25920 ms, which is 72 h / 10000. The four digits
		// before them, h, add a fine offset of up to about 26 s. The input needs at least 10
		// characters, and a non-digit in the last eight throws NumberFormatException.
		if (ctn == null || ctn.isEmpty() || ctn.length() < 10)
		{
			Log.e(logTag, "registerCheckVersionIntent : invalid ctn");
			return;
		}
		int h = Integer.parseInt(ctn.substring(ctn.length()-8, ctn.length()-4));	//0000-9999
		int l = Integer.parseInt(ctn.substring(ctn.length()-4));
		Log.i(logTag, String.format("registerCheckVersionIntent: %d*** %d", h/1000, l));
		float ms = (float)TimeUnit.HOURS.toMillis(72)/10000;
		// Example: a ctn ending 12345678 gives h=1234 and l=5678, so t1 = 147173760 ms (about 40.9
		// h) and t2 ≈ 3198 ms. The alarm then fires about 40.9 h into the current cycle.
		float t1 = ms * l;
		float t2 = ms * h / 10000;
		Log.d(logTag, String.format("CHECK_VERSION intent triggered time: after (%d+%d)", (int)t1, (int)t2));
		
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		c.set(Calendar.YEAR, 2013);
		c.set(Calendar.MONTH, Calendar.DECEMBER);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 1);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		// Moves c back to the start of the current 72-hour cycle, counted in whole cycles from the
		// anchor set above.
		c.setTimeInMillis(now - (now - c.getTimeInMillis())%TimeUnit.HOURS.toMillis(72));	//72 hours
		long triggerTime = (long)(t1 + t2) + c.getTimeInMillis();
		// A slot already past, or within checkVersionTolerance of now, moves one full cycle later.
		if (triggerTime <= now + checkVersionTolerance)
		{
			triggerTime +=  TimeUnit.HOURS.toMillis(72);
		}
		Intent serviceIntent = new Intent("com.priralio.rms.CHECK_VERSION");
		// Keeps the intent inside this app. With one PendingIntent for this action, each call
		// replaces the earlier alarm.
		serviceIntent.setPackage(instance.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getService(instance, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager)instance.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
		nextCheckVersionTime = triggerTime;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formattedDate = df.format(new Date(triggerTime));
		Log.d(logTag, "CHECK_VERSION intent will be triggered at " + formattedDate);
		// Persisted as check_version_at, which checkRmsVersion sets back to 0 once it has run.
		RmsApplication.putPrefLong("check_version_at", triggerTime);
	}
	public static void putPrefBoolean(String key, boolean value)
	{
		getRmsPreferences().edit().putBoolean(key, value).commit();
	}
	
	/**
	 *	checkRmsVersion() : RMS 버전 정보 요청
	 */
	static void checkRmsVersion()
	{
		Log.i(logTag, "RMS application check version +");
		// Reports this package's name, version name and code to updater, then clears
		// check_version_at. If the check throws, the error is printed and the stored time is left
		// as it was.
		PackageManager packageManager = instance.getPackageManager();
		try 
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(instance.getPackageName(), 0);
			String packageId = packageInfo.packageName;
			String versionName = packageInfo.versionName;
			String versionCode = ""+packageInfo.versionCode;
			updater.checkVersion("YOUR_RMS_APP_ID", packageId, versionName, versionCode);
			
			putPrefLong("check_version_at", 0);
			Log.i(logTag, "RMS application check version -");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	private static void logDebug(String s)
	{
		Log.d(logTag, String.format("RmsApplication %s", s));
	}
	
	/**
	 *	checkAgentVersion() : agent 버전 확인
	 */
	static void checkAgentVersion()
	{
		Log.i(logTag, "Agent application check version +");
		try 
		{
			// Always reports version 0.0.0 and code 0 for the agent, not the installed values.
			String agentPackageName = agentPackage;
			String agentVersion = "0.0.0";
			int agentVersionCode = 0;
			updater.checkVersion("YOUR_AGENT_APP_ID", agentPackageName, agentVersion, "" + agentVersionCode);
			Log.i(logTag, "Agent application check version -");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static boolean checkAgentVersionLimit()
	{
		// Reads the installed agent's version, which stays 0.0.0/0 when the agent is not
		// installed. It asks updater for a check only when the version is 0.0.0 or its first three
		// characters are 1.0, 1.1 or 1.2, and then sets agentUpdatePending; true means a check was
		// requested. For example, 1.2.5 matches and 2.0 doesn't. Only three characters are
		// compared, so 1.10 counts as 1.1. A null name throws, which is caught and returns false.
		Log.i(logTag, "Agent application check version limit +");
		try 
		{
			String agentPackageName = agentPackage;
			String agentVersion = "0.0.0";
			int agentVersionCode = 0;

			PackageManager packageManager = instance.getPackageManager();
			try 
			{
				PackageInfo packageInfo = packageManager.getPackageInfo(agentPackageName, 0);
				agentVersion = packageInfo.versionName;
				agentVersionCode = packageInfo.versionCode;
				Log.i(logTag, "Agent ver:"+agentVersion+"/"+agentVersionCode+".");
			} 
			catch (PackageManager.NameNotFoundException e)
			{
				Log.i(logTag, "can't get Agent version...");
				e.printStackTrace();
			}
			if (agentVersion.length() >= 3 && ("0.0.0".equals(agentVersion) || "1.0".equals(agentVersion.substring(0, 3)) || "1.1".equals(agentVersion.substring(0, 3)) || "1.2".equals(agentVersion.substring(0, 3))))	// agent limited version is 1.0,1.1,1.2
			{
				agentUpdatePending = true;
				updater.checkVersion("YOUR_AGENT_APP_ID", agentPackageName, agentVersion, Integer.toString(agentVersionCode));
			}
			else
			{
				Log.i(logTag, "Agent application check version limit skip -");
				return false;
			}
			Log.i(logTag, "Agent application check version limit -");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 *	saveLastVersionCheckDate() : 마지막 버전 확인 날짜 저장
	 */
	final void saveLastVersionCheckDate()
	{
		// Stores today as a yyyyMMdd string, the form isVersionCheckDue parses back as an int.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RmsApplication.this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("last_version_check", new SimpleDateFormat("yyyyMMdd").format(new Date()));
		editor.commit();
	}

	/**
	 *	isVersionCheckDue() : 버전 확인이 추가로 필요한지 여부 확인. 
	 *						  마지막 체크 날짜가 현재보다 이전일때 true, 
	 *						  같은 날이거나 미래일 때 false
	 *	@return				  버전 확인 필요 여부
	 */
	final boolean isVersionCheckDue()
	{
		// Because year, month and day sit in fixed digit positions, a later day is always a larger
		// yyyyMMdd number. A stored value that can't be parsed leaves the result true.
		boolean isDue = true;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RmsApplication.this);
		String lastCheck = preferences.getString("last_version_check", "20120801");		//if not found in preference, returns 20120801
		try
		{
			if (Integer.parseInt(lastCheck) >= Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date())))
			{
				isDue = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return isDue;
	}

	static String getGcmRegistrationId()
	{
		return GCMRegistrar.getRegistrationId(instance);
	}
	static boolean isGcmRegistered()
	{
		GCMRegistrar.checkDevice(instance);
		GCMRegistrar.checkManifest(instance);
		return GCMRegistrar.isRegistered(instance);
	}
	
	static boolean isRegisteredOnServer()
	{
		boolean flag = false;
		// Reads the GCM library's own preference file directly. The onServer flag counts only
		// until onServerExpirationTime, so a missing time (-1) makes a set flag expired.
		final SharedPreferences prefs = instance.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
		flag = prefs.getBoolean("onServer", false);
		Log.v("GCMRegistrar", "Is registered on server: " + flag);
		if (flag) {
			// checks if the information is not stale
			long expirationTime = prefs.getLong("onServerExpirationTime", -1);
			if (System.currentTimeMillis() > expirationTime) {
				Log.v("GCMRegistrar", "flag expired on: " + new Timestamp(expirationTime));
				flag = false;
			}
		}
		return flag;
	}
	static void registerGcm()
	{
		// Registers only when there is no registration id yet. Before registering, it sets the
		// onServerLifeSpan value in the GCM preferences to pushLifeSpan (12 h) if it differs.
		// Registration completes asynchronously, so a retry alarm is armed at the current delay.
		GCMRegistrar.checkDevice(instance);
		GCMRegistrar.checkManifest(instance);
		String regId = GCMRegistrar.getRegistrationId(instance);
		if (regId.equals(""))
		{
			long interval = GCMRegistrar.getRegisterOnServerLifespan(instance);
			if (interval != pushLifeSpan)
			{
				SharedPreferences.Editor editor = instance.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit();
				editor.putLong("onServerLifeSpan", pushLifeSpan);
				editor.commit();
			}
			Log.i(logTag, "RmsApplication.GCMRegistrar.register");
			GCMRegistrar.register(instance, new String[] { senderId });
			scheduleGcmRetry();
		}
		else
		{
			Log.i(logTag, "RmsApplication.GCMRegistrar.register skip");
		}
	}
	static void unregisterGcm()
	{
		// Unregister from GCM service
		Log.i(logTag, "RmsApplication.GCMRegistrar.unregister");
		GCMRegistrar.unregister(instance);
	}
	static void retryGcmRegistration()
	{
		// Reschedules unless a retry is already due within the current delay. The index is stepped
		// first and capped, so retries go 1, 10, 30, 30 minutes and so on. For example, at index 0
		// with a retry stored 45 s ahead, nothing changes. With the stored time already past or
		// absent, the index becomes 1 and the retry fires in 10 minutes.
		long now = System.currentTimeMillis();
		long next = getRmsPreferences().getLong("pushid_retry_at", now);
		if (next <= now || next - now >= retryDelays[retryIndex])
		{
			retryIndex++;
			retryIndex = Math.min(retryIndex, retryDelays.length - 1);
			logDebug("onErrorGCM : retry after " + retryDelays[retryIndex] + " ms");
			scheduleGcmRetry();
		}
	}
	static void resetPushRetry()
	{
		// Cancels whichever alarm holds the shared PendingIntent, a refresh alarm included.
		retryIndex = 0;
		cancelPushRefresh();
	}
	
	/**
	 *	enablePushRefresh() : push refresh 루틴을 동작시킨다.
	 *						  반복의 주기는 전역적으로 static으로 선언된 pushLifeSpan를 따른다.
	 */
	static void enablePushRefresh()
	{
		// Marks the device registered on the server in GCM's store and restarts retries from the
		// first delay. It then arms a refresh alarm 12 h ahead, which replaces any pending retry
		// alarm, and saves that time for restorePushRefresh.
		RmsApplication.pushExpireFlag = true;
		retryIndex = 0;
		GCMRegistrar.setRegisteredOnServer(instance, true);
		long triggerTime = System.currentTimeMillis() + pushLifeSpan;
		schedulePushRefresh(triggerTime);
		RmsApplication.putPrefLong("pushid_expire_at", triggerTime);
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String formattedDate = df.format(new Date(triggerTime));
		Log.d(logTag, "GCM_PUSH_REFRESH intent will be triggered at " + formattedDate);
	}
	
	/**
	 *	disablePushRefresh() : push refresh 동작을 해제한다.
	 */
	static void disablePushRefresh()
	{
		// Clears the server flag in GCM's store and cancels the shared alarm.
		retryIndex = 0;
		GCMRegistrar.setRegisteredOnServer(instance, false);
		cancelPushRefresh();
	}
	
	/**
	 *	restorePushRefresh() : push refresh routine을 재설정한다.
	 */
	static void restorePushRefresh()
	{
		// Re-arms the refresh alarm from pushid_expire_at. A missing or past time fires one second
		// from now; a future time is kept as it is.
		long now = System.currentTimeMillis();
	    long nextRefresh = getRmsPreferences().getLong("pushid_expire_at", now+TimeUnit.SECONDS.toMillis(1));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String formattedDate = df.format(new Date(nextRefresh));
		Log.d(logTag, "GCM_PUSH_REFRESH intent was to be triggered at " + formattedDate);
		
		if (nextRefresh < now) 
		{
			schedulePushRefresh(now + TimeUnit.SECONDS.toMillis(1));
		}
		else
		{
			schedulePushRefresh(nextRefresh);
		}
	}
	
	public static SharedPreferences getDefaultPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}
	public static SharedPreferences getRmsPreferences()
	{
		return instance.getSharedPreferences(prefsName, MODE_PRIVATE);
	}
	
	static int getAppVersionCode()
	{
		int versionCode = 0;
		try
		{
			PackageInfo info = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
			Log.i(logTag, "getVersion: (" + info.versionCode + ")");
			versionCode = info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(logTag, e.getMessage());
		}
		return versionCode;
	}
	
	static String getAppVersionName()
	{
		String versionName = "0.0";
		try
		{
			PackageInfo info = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
			versionName = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(logTag, e.getMessage());
		}
		return versionName;
	}
	
	static boolean isAgentAvailable()
	{
		// Defaults to available. A null cursor, an empty cursor, a missing column or any exception
		// all count as available; only an explicit 0 counts as not.
		boolean available = true;
		try
		{
			Cursor c = instance.getContentResolver().query(Uri.parse("content://com.uplus.ipagent.Agent_ContentProvider/uwa_service"), null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					int index = c.getColumnIndex("available");
					if (index >= 0 && c.getInt(index) == 0)
						available = false;
				}
				c.close();
			} else
				available = true;
		}
		catch (Exception e)
		{
			logDebug("isAgentAvailable exceptoin: " + e.getMessage());
		}
		return available;
	}

	static boolean isAgentInstalledAndEnabled()
	{
		// True when the agent is installed and agentmode has not been switched off.
		return isAgentInstalled() && isAgentModeEnabled();
	}
	
	public static void showRmsIcon()
	{
		try
		{
			// Enables the RmsSettings component when it is not already enabled; DONT_KILL_APP
			// keeps the process running. Failures, including ones from RmsService's instance, are
			// printed and ignored.
			ComponentName cn = new ComponentName("com.priralio.rms", "com.priralio.rms.RmsSettings");
			int enabledSetting = RmsService.getInstance().getPackageManager().getComponentEnabledSetting(cn);
			Log.i(logTag, "rmsIcon show state:"+((enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)?"show":"hide"));
			if (enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
				RmsService.getInstance().getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void hideRmsIcon()
	{
		try
		{
			ComponentName cn = new ComponentName("com.priralio.rms", "com.priralio.rms.RmsSettings");
			int enabledSetting = RmsService.getInstance().getPackageManager().getComponentEnabledSetting(cn);
			// The log reports any state other than enabled as hide, the default state included.
			Log.i(logTag, "rmsIcon hide state:"+((enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)?"show":"hide"));
			if (enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				RmsService.getInstance().getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void startPushRegistration()
	{
		// Registers when the device has no GCM registration; otherwise it sends a GCM_PUSH_REFRESH
		// broadcast instead.
		if (!isGcmRegistered()) 
		{
			registerGcm();
		}
		else
		{
			Intent trigger = new Intent("com.priralio.rms.GCM_PUSH_REFRESH");
		 	sendBroadcast(trigger);
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Has to come first, because every static helper called below reads instance.
		instance = this;
		agentHelper = new AgentHelper(this);
		updater = agentHelper.getUpdater();
		// The no_rms default preference turns push off, and then any existing GCM registration is
		// removed.
		boolean enabled = !PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("no_rms", false);
		if (enabled)
		{
			if (isAgentInstalledAndEnabled()) 
			{
				if (isAgentModeEnabled()) 
				{
					startPushRegistration();
				}	
			} 
			else 
			{
				startPushRegistration();
			}
		} 
		else
		{
			if (isGcmRegistered())
			{
				unregisterGcm();
			}
		}
	}
}
