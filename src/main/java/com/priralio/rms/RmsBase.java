package com.priralio.rms;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Protocol-specific builders for addresses, session info and JSON text. create() always returns a
 * ProtocolMessenger.
 */
public abstract class RmsBase 
{
	abstract String buildRegister();

	abstract String buildJoin(String address, String sessionInfo, int mode, boolean wcdma);
	abstract String buildJoinWithAddresses(String sessionKey, String host, int port, boolean primary, int priority, boolean useProxy);
	
	abstract String buildUnregister();
	abstract String buildRemoveRoom(int transport);
	
	abstract String buildKeep();
	
	abstract int getMessageType(String message);
	abstract String buildCreate(int codec);
	
	abstract String buildInviteMessage(int type, String sessionKey, String destId, int auth, Collection sourceIds, int port);
	abstract String buildConnect(String sessionInfo, int quality);
	
	abstract String buildFinishMessage(JSONObject object);
	abstract String buildQos(JSONArray array);
	
	abstract String buildDirectMessage(List list, String scheme, String host);
	
	abstract String buildAvailable(String sessionInfo);
	
	static RmsBase create()
	{
		return new ProtocolMessenger();
	}
	
	/**
	 * Returns null if anything fails. Video and audio info are included only on the service host.
	 */
	public static JSONObject getStatusJson() 
	{
		try 
		{
			JSONObject statusJson = new JSONObject();
			statusJson.put("rms", RmsService.getInstance().getRmsInfo());
			if (RmsService.getInstance().isServiceHost())
			{
				statusJson.put("video", VideoTxChannel.getVideoInfo());
				statusJson.put("audio", RmsService.getInstance().getAudioInfo());
			}
			return statusJson;
		} 
		catch (Exception e) 
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return null;
	}

	/**
	 * Exceptions from the lookup are rethrown unchanged.
	 */
	static InetAddress resolveHost() throws UnknownHostException {
		try {
			return InetAddress.getByName(RmsService.getInstance().getServerAddress());
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}	
	}
	
	static int getPort()
	{
		return RmsService.getInstance().getServerPort();
	}
	
	static String TAG = "RMS";

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
