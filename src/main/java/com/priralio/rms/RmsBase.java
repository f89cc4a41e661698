/*
 * Declares builders that turn session actions (register, join, invite, keep, QoS, direct messages)
 * into protocol strings, plus a message-type parser, with create() supplying the ProtocolMessenger
 * implementation. The static helpers read the server address, port and status from the RmsService
 * singleton.
 */
package com.priralio.rms;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RmsBase 
{
	abstract String buildRegister();

	abstract String buildJoin(String dstCtn, String dstUuid, int accept, boolean relay);
	abstract String buildJoinWithAddresses(String dstCtn, String dstUuid, int accept, boolean isRequest, int port, boolean isTcp);
	
	abstract String buildUnregister();
	abstract String buildRemoveRoom(int roomId);
	
	abstract String buildKeep();
	
	abstract int getMessageType(String message);
	abstract String buildCreate(int population);
	
	abstract String buildInviteMessage(int roomId, String roomKey, String relayHost, int relayPort, Collection devices, int autoAccept);
	abstract String buildConnect(String dstCtn, int port);
	
	abstract String buildFinishMessage(JSONObject msgJsonObj);
	abstract String buildQos(JSONArray p2pInfo);
	
	abstract String buildDirectMessage(List dstList, String type, String msg);
	
	abstract String buildAvailable(String dstCtn);
	
	/**
	 * Acts as the factory in place of a constructor; callers receive the ProtocolMessenger
	 * subclass through the RmsBase type.
	 */
	static RmsBase create()
	{
		return new ProtocolMessenger();
	}
	
	public static JSONObject getStatusJson() 
	{
		try 
		{
			JSONObject statusJson = new JSONObject();
			statusJson.put("rms", RmsService.getInstance().getRmsInfo());
			// Video and audio details are added only when this device is the service host;
			// otherwise the object holds just the "rms" entry.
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
		// Reached only after an exception was logged, so callers must handle a null result.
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
			// rethrowUnchecked never returns normally; the throw keyword only lets the method
			// compile without a return statement.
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
