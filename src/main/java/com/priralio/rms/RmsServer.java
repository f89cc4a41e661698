/*
 * Routes the service's requests to the UDP server and dispatches messages the server pushes. When
 * a UdpConnectionBuilder is held, requests go through it; sendJoinDecline, sendRequest and
 * startIfEnabled otherwise start one-off UdpRequestThread subclasses that call back into this
 * class. dispatchMessage hands type 3 and type 12 pushes to the builder. reconnectData holds a
 * pending share request: inviteRequest creates or extends it, and ReconnectSendTask sends it once
 * ConnectionCheckTask sees the connection drop.
 */
package com.priralio.rms;

import com.priralio.rms.message.Device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RmsServer {
    /**
     * Shared with the request threads, which log through RmsServer.TAG.
     */
    static String TAG = "RMS";
	/**
	 * Gates logVerbose, which the request threads use to log each raw request and reply.
	 */
	private static boolean verboseLogging = true;

	RmsService service = null;
	/**
	 * Non-null from startUdpConnection until closeUdpConnection or onDisconnect; request threads
	 * also read it to queue heartbeats.
	 */
	UdpConnectionBuilder udpConnectionBuilder = null;
	RmsBase messageParser = RmsBase.create();
	/**
	 * Built or extended by inviteRequest; ReconnectSendTask sends it and sets it back to null.
	 */
	JSONObject reconnectData = null;

	RmsServer() {
		super();
		service = RmsService.getInstance();
	}

	/**
	 * Despite its name, logInfo writes at debug level.
	 */
	static void logInfo(String msg) {
		SafeLog.debug(TAG, String.format("RmsServer %s", msg));
	}

	static void logError(String msg) {
		SafeLog.error(TAG, String.format("RmsServer %s", msg));
	}

	static void logVerbose(String msg) {
		if (verboseLogging) {
			SafeLog.verbose(TAG, String.format("RmsServer %s", msg));
		}
	}

	static void retryGcmRegistration() {
		RmsApplication.retryGcmRegistration();
	}

	static void disablePushRefresh() {
		RmsApplication.disablePushRefresh();
	}

	static void enablePushRefresh() {
		RmsApplication.enablePushRefresh();
	}

	final void startUdpConnection() {
		// Only one builder is kept; a repeated call logs and leaves the existing one in place.
		if (udpConnectionBuilder != null) {
            logError("mUdpConnectionBuilder is not null");
		} else {
			udpConnectionBuilder = new UdpConnectionBuilder(service);
			try {
				udpConnectionBuilder.start();
			} catch (IllegalThreadStateException e) {
                logError(e.getMessage());
			}
		}
	}

    final void handleResponse(String mode, String payload) {
    	try {
	    	JSONArray msg = new JSONArray(payload);
	    	// The reply is a JSON array whose element 4 is a header object with rescode; a missing
	    	// element or field is caught and logged, and nothing is sent.
	    	JSONObject header = msg.getJSONObject(4);
	        int rescode = header.getInt("rescode");

	    	// Only agent mode forwards a result to UDM. Example: rescode 7 sends a result built
	    	// with the header's dstctnList, which must then be present.
	    	if ("agent".equals(mode)) {
	            if (rescode == 0) {
	            	service.sendMessage("UDM", "RESULT", RmsMessageHandler.buildResult(rescode));
	            } else {
		            JSONArray targetUsers = header.getJSONArray("dstctnList");
		            service.sendMessage("UDM", "RESULT", RmsMessageHandler.buildResultWithTargets(rescode, targetUsers));
	            }
	    	}
    	} catch (Exception e) {
            SafeLog.error(TAG, SafeLog.getStackTrace(e));
    	}
    }

    /**
     * Element 0 of the payload is the target ctn. A message type of 12 marks the request as an
     * invite.
     */
    final void sendJoinDecline(String payload, boolean busy) {
    	try {
    		JSONArray msg = new JSONArray(payload);
    		String ctn = msg.getString(0);
            int messageType = messageParser.getMessageType(payload);

            if (udpConnectionBuilder != null) {
            	udpConnectionBuilder.declineJoin(ctn, messageType==12, busy);
            } else {
            	JoinDeclineThread declineThread = new JoinDeclineThread(this, ctn, (messageType==12), busy);
            	declineThread.start();
            }
    	} catch (Exception e) {
            SafeLog.error(TAG, SafeLog.getStackTrace(e));
    	}
    }

    final void startConnect(List connectToList) {
        if (udpConnectionBuilder == null) {
            logError("startConnect, mUdpConnectionBuilder is null");
        } else {
        	udpConnectionBuilder.startConnect(connectToList);
        }
    }

	final void sendRequest(List toList, String mode, String payload) {
		if (udpConnectionBuilder != null) {
			udpConnectionBuilder.sendDirectMessage(toList, mode, payload);
		} else {
	    	// Without a builder a one-off SendRequestThread sends the message; if no reply comes,
	    	// it calls reportAgentError.
	    	SendRequestThread t = new SendRequestThread(this, toList, mode, payload);
	    	t.start();
		}
	}

    /**
     * Returns true only when a builder is held and connecting, so the value was handed to it;
     * otherwise nothing is sent.
     */
    final boolean reportConnectionStatus(int value) {
        boolean result = false;
        if (udpConnectionBuilder == null) {
            logError("reportConnectionStatus, mUdpConnectionBuilder is null");
        } else {
            if (udpConnectionBuilder.isConnecting()) {
                logInfo("reportConnectionStatus:"+value);
                udpConnectionBuilder.sendConnectionResult(value);
                result = true;
            } else {
                logInfo("skip reportConnectionStatus");
            }
        }
        return result;
    }

    final void closeUdpConnection() {
        // Unlike onDisconnect, this neither cancels pending work nor logs when no builder is held.
        if (udpConnectionBuilder != null) {
            udpConnectionBuilder.close();
            udpConnectionBuilder = null;
        }
    }

    final void startRelay(List relayList) {
        if (udpConnectionBuilder == null) {
            logError("startRelay, mUdpConnectionBuilder is null");
        } else {
            udpConnectionBuilder.startRelay(relayList);
        }
    }

	final void inviteRequest(List targetList) {
		if (udpConnectionBuilder == null) {
            logError("inviteRequest, mUdpConnectionBuilder is null");
		} else {
	        // Outside relay mode the invite is not sent here; the targets go into reconnectData
	        // for ReconnectSendTask.
	        if (!UdpConnectionBuilder.relayMode) {
	        	// close the input channel before adding users
	            if (service.isInputChannelConnected()) {
	            	logInfo("delete input channel.");
	                service.closeInputRxChannel();
	                service.clientSet.removeClientType(new Device(service.getOwnNumber()), "input");
	                service.showToast(R.string.toast_msg_closed_input_for_adduser);
	            }

	            if (reconnectData != null) {
	                logInfo("add to mRequestDataForReconnect : " + targetList);
	                ArrayList connectToList = new ArrayList();
	                // Elements of targetList must be Device objects; only their ctn is kept. A
	                // pending request gets these ctns appended without the own number.
	                for (Iterator iterator=targetList.iterator(); iterator.hasNext();) {
	                	Device data = (Device)iterator.next();
	                	connectToList.add(data.ctn);
	                }

	                RmsMessageHandler.appendTargets(reconnectData, connectToList);
	        	} else {
	                // A new request lists the own number first: own A with targets B and C gives
	                // [A, B, C], paired with the service's current types.
	                ArrayList<String> sendList = new ArrayList<String>();
	                sendList.add(service.getOwnNumber());
                    for (Iterator iterator=targetList.iterator(); iterator.hasNext();) {
                        Device data = (Device)iterator.next();
                        sendList.add(data.ctn);
                    }
                    reconnectData = RmsMessageHandler.buildTypesAndTargets(service.getServices(), sendList);
                    service.logEvent("RECONNECT REQ");

                    service.connectionState.ownerCtn = service.getOwnNumber();
	        	}
	        } else {
                udpConnectionBuilder.inviteRequest(targetList);
	        }
		}
	}

    /**
     * True whenever a builder object is held, whatever the state of its connection.
     */
    final boolean isUdpConnected() {
        return udpConnectionBuilder != null;
    }

    final void refreshUdpConnection() {
        if (udpConnectionBuilder != null) {
        	udpConnectionBuilder.startResetThread();
        }
    }

	/**
	 * Every message notifies the service first. Type 3 starts a connect, type 12 starts an
	 * attempt, and any other value does nothing more.
	 */
	final void dispatchMessage(String message) {
		service.onServerMessage();

    	int messageType = messageParser.getMessageType(message);

        switch (messageType) {
			case 3:
				if (udpConnectionBuilder == null) {
		            logError("setStartConnectMessage, mUdpConnectionBuilder is null");
				} else {
                	udpConnectionBuilder.handleConnectPush(message);
				}
				break;
			case 12:
				if (udpConnectionBuilder == null) {
		            logError("setInviteMessage, mUdpConnectionBuilder is null");
				} else {
					udpConnectionBuilder.handleInvitePush(message);
				}
				break;
			default:
				break;
		}
	}

	final void sendShareRequest(List sendToList) {
		JSONArray serviceList = new JSONArray();
		// The payload is the JSON text ["SHARE","STOP"], sent in rms mode.
		serviceList.put("SHARE").put("STOP");
		sendRequest(sendToList, "rms", serviceList.toString());
	}

	final void scheduleReconnectCheck() {
        // ConnectionCheckTask calls back here while the service stays connected, so checks repeat
        // every 500 ms; after a drop it posts ReconnectSendTask 300 ms later if reconnectData is
        // set.
        service.getHandler().postDelayed(new ConnectionCheckTask(this), 500L);
	}

	final void reportAgentError(String mode) {
		// SendRequestThread calls this after getting no reply; result 9004 goes to UDM only in
		// agent mode.
		if ("agent".equals(mode)) {
        	service.sendMessage("UDM", "RESULT", RmsMessageHandler.buildResult(9004));
    	}
	}

	final void onDisconnect() {
		if (udpConnectionBuilder == null) {
            logError("onDisconnect, mUdpConnectionBuilder is null");
		} else {
			// Pending work is cancelled before closing, and clearing the field lets
			// startUdpConnection create a new builder.
			udpConnectionBuilder.cancelPending();
			udpConnectionBuilder.close();
			udpConnectionBuilder = null;
		}
	}

	final void startIfEnabled() {
        // A held builder re-registers; otherwise a StartupThread sends a register request and
        // enables push refresh on reply.
        if (service.isServiceEnabled()) {
        	if (udpConnectionBuilder != null) {
        		udpConnectionBuilder.reRegister();
        	} else {
        	    new StartupThread(this).start();
        	}
        }
	}

	final void queryStatus() {
        new StatusQueryThread(this).start();
	}

	final void checkAvailability() {
        new AvailabilityCheckThread(this).start();
	}
}
