/*
 * Implements the RmsBase protocol hooks: it sorts incoming text into integer message types and
 * builds each outgoing protocol string. Two plain-text prefixes are checked first, and anything
 * else is parsed as a JSON array whose work code picks the type. Every builder reads the sender's
 * own number, and other device state, from the RmsService singleton and hands the formatting to
 * MessageBuilder. Exceptions raised while parsing or building are caught and logged, so
 * getMessageType then yields -1 and builders yield null, which callers must handle.
 */
package com.priralio.rms;

import android.os.Build;
import android.util.Log;

import com.priralio.rms.message.HostEndpoint;
import com.priralio.rms.message.MessageBuilder;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// 프로토콜 메시지를 생성하는 클래스
final class ProtocolMessenger extends RmsBase
{
	// Begin Overrides of RmsBase
	
	@Override
	final int getMessageType(final String message)
	{
		// -1 is the result for any message that matches no prefix or known work code, including
		// one that fails to parse.
		int messageType = -1;
		// The prefix checks run before any JSON parsing, so these two plain-text messages are
		// typed without building a JSONArray.
		if (message.startsWith("CONNECTED"))
		{
			messageType = 4;
		}
		else if (message.startsWith("HANDSHAKE"))
		{
			messageType = 5;
		}
		else
		{
			try
			{
				// Text that is not a JSON array, or an array too short for the index chosen below,
				// throws here or at getString and falls to the catch, leaving -1.
				final JSONArray mobileMsg = new JSONArray(message);
				String workCode = null;
				// 길이가 4이면 1번째, 아니면 2번째 항목이 workCode
				if (mobileMsg.length() == 4)
				{
					// Indexes are zero-based. For ["a","reg","b","c"] the length is 4, so index 1
					// gives "reg" and the type becomes 0. A five-element array is read at index 2
					// instead.
					workCode = mobileMsg.getString(1);
				}
				else
				{
					workCode = mobileMsg.getString(2);
				}
				
				if ("reg".equals(workCode))
				{
					messageType = 0;
				}
				else if ("unReg".equals(workCode))
				{
					// unReg and fin both map to type 1, so the returned value alone cannot tell
					// them apart.
					messageType = 1;
				}
				else if ("fin".equals(workCode))
				{
					messageType = 1;
				}
				else if ("conn".equals(workCode))
				{
					messageType = 3;
				}
				else if ("keep".equals(workCode))
				{
					messageType = 2;
				}
				else if ("udm".equals(workCode))
				{
					messageType = 7;
				}
				else if ("qos".equals(workCode))
				{
					messageType = 9;
				}
				else if ("available".equals(workCode))
				{
					messageType = 10;
				}
				else if ("create".equals(workCode))
				{
					messageType = 11;
				}
				else if ("invite".equals(workCode))
				{
					messageType = 12;
				}
				else if ("join".equals(workCode))
				{
					messageType = 13;
				}
				else
				{
					// An unknown code leaves the type at -1. The next line logs a new exception's
					// stack trace only to record the calling path.
					Log.e(TAG, "Unknown workCode : " + workCode);
					Log.e(TAG, Log.getStackTraceString(new Exception()));
				}
			}
			catch (final Exception e)
			{
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}

		return messageType;
	}

	@Override
	final String buildRegister()
	{
		// This stays null if any lookup or the MessageBuilder call throws, and every builder below
		// follows the same null-on-failure pattern.
		String strResult = null;
		try
		{
			final String gcmRegId = RmsApplication.getGcmRegistrationId();
			final String appVerName = RmsApplication.getAppVersionName();
			strResult = MessageBuilder.buildRegister(RmsService.getInstance().getOwnNumber(), gcmRegId, RmsService.getInstance().getNetworkType(), RmsService.getInstance().getNetworkOperatorName(), Build.MODEL, appVerName, RmsService.getInstance().getClientType());
		}
		catch (final Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return strResult;
	}

	@Override
	final String buildCreate(final int population)
	{
		String strResult = null;
		try
		{
			strResult = MessageBuilder.buildCreate(RmsService.getInstance().getOwnNumber(), RmsService.getInstance().getNetworkType(), population);
		}
		catch (final Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return strResult;
	}

	@Override
	final String buildInviteMessage(final int roomId, final String roomKey, final String relayHost, final int relayPort, final Collection devices, final int autoAccept)
	{
		String inviteMsg = null;
		try
		{
			// The current client list is sent only while the service reports a connection;
			// otherwise null is passed in its place.
			inviteMsg = MessageBuilder.buildInvite(RmsService.getInstance().getOwnNumber(), roomId, roomKey, relayHost, relayPort, devices, RmsService.getInstance().getServices(), RmsService.getInstance().isConnected() ? RmsService.getInstance().clientSet.clients : null, autoAccept, RmsService.getInstance().getCapabilities());
		}
		catch (final Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return inviteMsg;
	}

	@Override
	final String buildConnect(final String dstCtn, final int port)
	{
		String connectMsg = null;
		try
		{
			// Every local address is paired with the same port, so the endpoints differ only by
			// host address.
			final Set<HostEndpoint> hosts = new HashSet<HostEndpoint>();
			// The raw result of getLocalAddresses is cast to a List of InetAddress. An element of
			// another type would throw ClassCastException inside the try, and the method would
			// return null.
			for (final InetAddress ia : (List<InetAddress>) RmsService.getInstance().getLocalAddresses())
			{
				hosts.add(new HostEndpoint(ia.getHostAddress(), port));
			}

			connectMsg = MessageBuilder.buildConnect(RmsService.getInstance().getOwnNumber(), hosts.toArray(new HostEndpoint[hosts.size()]), dstCtn, RmsService.getInstance().getNetworkType(), RmsService.getInstance().getNetworkOperatorName(), RmsService.getInstance().getServices(), RmsApplication.getAppVersionCode(), RmsService.getInstance().getCapabilities());
		}
		catch (final Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return connectMsg;
	}

	@Override
	final String buildJoin(final String dstCtn, final String dstUuid, final int accept, final boolean relay)
	{
		String joinMsg = null;
		try
		{
			joinMsg = MessageBuilder.buildJoin(RmsService.getInstance().getOwnNumber(), dstCtn, dstUuid, accept, relay, RmsService.getInstance().getNetworkType());
		}
		catch (final Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return joinMsg;
	}

	@Override
	final String buildJoinWithAddresses(final String dstCtn, final String dstUuid, final int accept, final boolean isRequest, final int port, final boolean isTcp)
	{
		String joinMsg = null;
		try
		{
			final Set<HostEndpoint> hosts = new HashSet<HostEndpoint>();
			for (final InetAddress ia : (List<InetAddress>) RmsService.getInstance().getLocalAddresses())
			{
				hosts.add(new HostEndpoint(ia.getHostAddress(), port));
			}

			// 로컬 IMSI가 없으면 다시 읽어 설정
			if (RmsService.getInstance().getLocalImsi() == null || "0".equals(RmsService.getInstance().getLocalImsi()))
			{
				Log.i(TAG, "make join msg: local imsi==null");
				// The re-read IMSI is stored on the service, so the getLocalImsi argument below
				// picks up the new value. A result that is still null or "0" triggers another read
				// on the next join build.
				RmsService.getInstance().setLocalImsi(RmsService.readImsi(RmsService.getInstance().getOwnNumber()));
			}

			// isRequest and isTcp pass straight through; only the address list and the IMSI are
			// prepared in this method.
			joinMsg = MessageBuilder.buildJoinWithAddresses(RmsService.getInstance().getOwnNumber(), dstCtn, dstUuid, accept, isRequest, RmsService.getInstance().getNetworkOperatorName(), RmsService.getInstance().getNetworkType(), hosts.toArray(new HostEndpoint[hosts.size()]), RmsApplication.getAppVersionCode(), RmsService.getInstance().getLocalImsi(), isTcp);
		}
		catch (final Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return joinMsg;
	}

	@Override
	final String buildDirectMessage(final List dstList, final String type, final String msg)
	{
		String udmMsg = null;
		try
		{
			udmMsg = MessageBuilder.buildDirectMessage(RmsService.getInstance().getOwnNumber(), dstList, type, msg);
		}
		catch (final Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return udmMsg;
	}

	@Override
	final String buildQos(final JSONArray p2pInfo)
	{
		String qosMsg = null;
		try
		{
			qosMsg = MessageBuilder.buildQos(RmsService.getInstance().getOwnNumber(), p2pInfo);
		}
		catch (final Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return qosMsg;
	}

	@Override
	final String buildFinishMessage(final JSONObject msgJsonObj)
	{
		String msgStr = null;
		try
		{
			msgStr = MessageBuilder.buildFin(RmsService.getInstance().getOwnNumber(), msgJsonObj);
		}
		catch (final Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return msgStr;
	}

	@Override
	final String buildUnregister()
	{
		String unregisterMsg = null;
		try
		{
			unregisterMsg = MessageBuilder.buildUnregister(RmsService.getInstance().getOwnNumber());
		}
		catch (final Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return unregisterMsg;
	}

	@Override
	final String buildRemoveRoom(final int roomId)
	{
		String removeMsg = null;
		try
		{
			removeMsg = MessageBuilder.buildRemoveRoom(RmsService.getInstance().getOwnNumber(), roomId);
		}
		catch (final Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return removeMsg;
	}

	@Override
	final String buildAvailable(final String dstCtn)
	{
		String availableMsg = null;
		try
		{
			// dstCtn is sent with an empty string as the last field.
			availableMsg = MessageBuilder.buildAvailable(RmsService.getInstance().getOwnNumber(), dstCtn, "");
		}
		catch (final Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return availableMsg;
	}

	@Override
	final String buildKeep()
	{
		String keepMsg = null;
		try
		{
			// The keep message carries only the own number and the current network type, so it
			// needs no per-call input.
			keepMsg = MessageBuilder.buildKeep(RmsService.getInstance().getOwnNumber(), RmsService.getInstance().getNetworkType());
		}
		catch (final Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return keepMsg;
	}

	// End Overrides of RmsBase
}
