/*
 * Dispatches command and argument messages, with optional JSON data, to RmsService: agent mode,
 * push registration, the share lifecycle, channel changes, input authority, invites and an
 * audio-state check. onRmsMessage branches on cmd and then on arg. Channel adds and deletes are
 * not applied at once. They are stored in the pending fields and replayed by the three Runnable
 * tasks of this package, posted on the service handler 1200 to 2000 ms later, and each task calls
 * handleChannelRequest. Targets arrive as a "target" array of {"phone"} objects read by
 * parseTargets, and the static build helpers assemble the matching result, type and target JSON
 * objects.
 */
package com.priralio.rms;

import android.util.Log;

import com.priralio.rms.message.Device;
import com.priralio.rms.message.MessageBuilder;
import com.priralio.rms.message.ResultMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RmsMessageHandler {

    /**
     * Not final; DelChannelTask also logs under this tag, so reassigning it affects both.
     */
    static String TAG = "RMS";

    final RmsService service;
    private boolean pendingFlag;
    /**
     * Set by DELCHANNELTOCHANGE and cleared by the next ADDCHANNEL, which then schedules a forced
     * add through AcceptPendingChannelTask instead of the unforced RequestPendingChannelTask.
     */
    boolean delChannelPending;
    /**
     * Data for the forced add; AcceptPendingChannelTask reads this field when it runs, 2000 ms
     * after ADDCHANNEL, so it sees whatever was stored last.
     */
    JSONObject pendingAddChannelData;
    /**
     * Non-null from the moment DELCHANNEL queues a DelChannelTask until that task clears it; while
     * it is set, further DELCHANNEL messages are not scheduled.
     */
    JSONObject pendingDelChannelData;
    /**
     * Data for the unforced add, read by RequestPendingChannelTask 1300 ms after ADDCHANNEL.
     */
    JSONObject pendingChannelData;
    /**
     * Guards the CHECK AUDIOSTATE branch against re-entry; it is set when a check starts and
     * cleared on both of its outcomes.
     */
    boolean audioCheckInProgress;

    RmsMessageHandler(RmsService rmsService) {
        pendingFlag = false;
        delChannelPending = false;
        pendingAddChannelData = null;
        pendingDelChannelData = null;
        pendingChannelData = null;
        audioCheckInProgress = false;
        service = rmsService;
    }

    /**
     * Branches on cmd, then on arg; combinations not listed do nothing beyond the verbose log. The
     * only return yields 0 whatever happened, so the return value carries no result.
     */
    public final int onRmsMessage(String cmd, String arg, JSONObject data) {
        SafeLog.verbose(RmsService.TAG, String.format("onRmsMessage(cmd:%s, arg:%s, data:%s)", new Object[] {
            cmd, arg, data == null ? "(null)" :  data.toString()
        }));
        if("AGENTMODE".equals(cmd))
        {
            // The preference is stored first. The service mode and the call-state manager are
            // rebuilt only when the service's current mode disagrees with whether the agent is
            // installed and enabled, and agentMode is toggled in that case.
            RmsApplication.putDefaultBoolean("agentmode", "SET".equals(arg));
            if(service.isAgentMode() != RmsApplication.isAgentInstalledAndEnabled())
            {
                service.agentMode = !service.agentMode;
                service.serviceMode = ServiceMode.create(service);
                service.callStateManager = CallStateManager.create(service);
            }
        } 
        else 
        if("AGENT".equals(cmd))
        {
            if("SETTINGS".equals(arg))
            {
                logInfo("onAgentSettings");
                service.openSettings();
            } else
            if("SHOW".equals(arg))
            {
                logInfo("onAgentShow");
                service.setTopmostRmsSketch();
            }
        } 
        else 
        if("PUSH".equals(cmd))
        {
            if("REG".equals(arg))
            {
                // When already registered, only the server connection is started; otherwise
                // registration is requested. In both cases the preference records that
                // registration is wanted.
                if(RmsApplication.isGcmRegistered())
                    service.rmsServer.startIfEnabled();
                else
                    RmsApplication.registerGcm();
                RmsApplication.putPrefBoolean("register_gcm", true);
            } else
            if("UNREG".equals(arg))
            {
                // UNREG mirrors REG: it unregisters when registered and otherwise only queries the
                // server status; the preference is cleared in both cases.
                if(RmsApplication.isGcmRegistered())
                    RmsApplication.unregisterGcm();
                else
                    service.rmsServer.queryStatus();
                RmsApplication.putPrefBoolean("register_gcm", false);
            }
        } 
        else 
        if("UDM".equals(cmd))
        {
            if("REQUEST".equals(arg))
                try
                {
                    // list is null when data is null or the target array is invalid; a missing
                    // message or type, or null data, throws and is logged by the catch below.
                    List list = parseTargets(data);
                    String message = data.getString("message");
                    String action = data.getString("type");
                    if(list != null && message != null)
                        service.rmsServer.sendRequest(list, action, message);
                    else
                        RmsService.logWarning("no remote phone number..?");
                }
                catch(Exception e)
                {
                    SafeLog.error(TAG, SafeLog.getStackTrace(e));
                }
        } 
        else 
        if("SHARE".equals(cmd))
        {
            if("REQUEST".equals(arg))
            {
                handleShareRequest(data);
            } else
            if("STOP".equals(arg))
            {
                // When not sharing, any leftover share state is torn down and STOPPED is reported
                // at once; otherwise the live session is closed.
                if(!service.sharing)
                {
                    service.stopShare();
                    service.clearShareState();
                    service.sendRmsMessage("SHARE", "STOPPED", ServiceMode.buildResultJson(0));
                } else
                {
                    if(!service.isConnected())
                        service.connectionState.state = 0;
                    if(service.isInputChannelConnected())
                    {
                        logInfo("delete input authority.");
                        service.requestCloseChannel("INPUTTX");
                    }
                    // the peer gets code 0 before the connections are closed, as on the user's stop
                    service.sendError(0);
                    service.closeAllConnection();
                    // the mode reports the stop (the agent: STOPPED with result 0)
                    service.serviceMode.onDisconnected();
                }
            } else
            if("PAUSE".equals(arg))
            {
                // Pause and resume are ignored while disconnected.
                if(service.isConnected())
                    service.requestPause(RmsService.PAUSE_REASON_AGENT);
            } else
            if("RESUME".equals(arg))
            {
                // During a camera share with a camera activity present, a RESUME first brings the
                // activity to the front when it is not on top. It resumes only on a later RESUME,
                // once the activity is on top and resume is not blocked. Every other connected
                // case resumes at once.
                if(service.isConnected())
                    if(service.clientSet.hasCallType("camera") && service.hasCameraActivity())
                    {
                        if(!service.isCameraActivityTop())
                        {
                            service.moveCameraActivityToFront();
                        } else
                        if(!service.isResumeBlocked())
                            service.requestResume(RmsService.PAUSE_REASON_AGENT);
                    } else
                    {
                        service.requestResume(RmsService.PAUSE_REASON_AGENT);
                    }
            } else
            if("ACCEPT".equals(arg))
            {
                // firstTargetPhone gives null for null data or a missing or empty target array,
                // and that null is passed on as is.
                service.onShareAccepted(firstTargetPhone(data));
                service.onCheckTurnScreenOn(false, data);
            } else
            if("REJECT".equals(arg))
                service.onShareRejected(firstTargetPhone(data), false);
            else
            if("BUSY".equals(arg))
                service.onShareRejected(firstTargetPhone(data), true);
            else
            if("DELUSER".equals(arg))
            {
                List targets = parseTargets(data);
                if(targets == null)
                {
                    RmsService.logWarning("invalid DELUSER message");
                } else
                {
                    // sendShareRequest receives the parsed devices before they are removed from
                    // the client set one by one; updateTargets then runs once for the whole batch.
                    service.rmsServer.sendShareRequest(targets);
                    Device device;
                    for(Iterator iterator = targets.iterator(); iterator.hasNext(); service.clientSet.removeClient(device))
                        device = (Device)iterator.next();

                    service.updateTargets();
                }
            } else
            if("ADDUSER".equals(arg))
                addUsers(data);
            else
            if("SENDMESSAGE".equals(arg))
            {
                // A share that is no longer active is stopped and reported STOPPED instead.
                // Otherwise the data goes out as JSON text behind a SENDMESSAGE prefix.
                // Single-target sessions, and multi-target data without a parseable target list,
                // broadcast to all clients; otherwise one send goes to each target's client id,
                // narrowed to a byte.
                if(!service.sharing)
                {
                    service.stopShare();
                    service.sendRmsMessage("SHARE", "STOPPED", ServiceMode.buildResultJson(0));
                } else
                if(data == null)
                    RmsService.logWarning("RmsMessageHandler.onSendMessage..data is null");
                else
                if(!service.isConnected())
                    RmsService.logWarning("RmsMessageHandler.onSendMessage..not connected");
                else
                {
                    String jsonMessage = data.toString();
                    if(!service.isMultiTarget())
                        service.broadcastMessage((new StringBuilder()).append("SENDMESSAGE ").append(jsonMessage).toString());
                    else
                    {
                        List targets = parseTargets(data);
                        if(targets == null)
                            service.broadcastMessage((new StringBuilder()).append("SENDMESSAGE ").append(jsonMessage).toString());
                        else
                        {
                            Device device;
                            for(Iterator iterator = targets.iterator(); iterator.hasNext(); service.sendMessageTo((new StringBuilder()).append("SENDMESSAGE ").append(jsonMessage).toString(), (byte)service.clientSet.getClientId(device)))
                                device = (Device)iterator.next();

                        }
                    }
                }
            } else
            if("CHANGECHANNEL".equals(arg))
            {
                // As with SENDMESSAGE, a share that is no longer active is stopped and reported
                // STOPPED instead of being changed.
                if(!service.sharing)
                {
                    service.stopShare();
                    service.sendRmsMessage("SHARE", "STOPPED", ServiceMode.buildResultJson(0));
                } else
                {
                    changeChannel(data);
                }
            } else
            if("DELCHANNELTOCHANGE".equals(arg))
            {
                if(!service.sharing)
                {
                    service.stopShare();
                    service.sendRmsMessage("SHARE", "STOPPED", ServiceMode.buildResultJson(0));
                } else
                {
                    // The flag makes the next ADDCHANNEL a forced add that skips the busy check;
                    // the listed types themselves are removed right away rather than after a
                    // delay.
                    delChannelPending = true;
                    applyChannelTypes(data);
                }
            } else
            if("DELCHANNEL".equals(arg))
            {
                if(!service.sharing)
                {
                    service.stopShare();
                    service.sendRmsMessage("SHARE", "STOPPED", ServiceMode.buildResultJson(0));
                } else
                if(pendingDelChannelData == null)
                {
                    pendingDelChannelData = data;
                    service.getHandler().postDelayed(new DelChannelTask(this), 1200L);
                } else
                {
                    Log.i(TAG, "cann't run delchannel.");
                }
            } else
            if("ADDCHANNEL".equals(arg))
            {
                // A preceding DELCHANNELTOCHANGE turns this add into a forced one after 2000 ms
                // and consumes the flag; otherwise the add is unforced after 1300 ms and may be
                // answered with busy. Each task reads its pending field when it runs, so an
                // ADDCHANNEL arriving within the delay replaces the data an earlier queued task
                // will use.
                if(delChannelPending)
                {
                    delChannelPending = false;
                    pendingAddChannelData = data;
                    service.getHandler().postDelayed(new AcceptPendingChannelTask(this), 2000L);
                } else
                {
                    pendingChannelData = data;
                    service.getHandler().postDelayed(new RequestPendingChannelTask(this), 1300L);
                }
            } else
            if("ACCEPTCHANNEL".equals(arg))
            {
                // onCheckTurnScreenOn gets true here and false after a share ACCEPT; a
                // REJECTCHANNEL only removes the types.
                changeChannels(true, data);
                service.onCheckTurnScreenOn(true, data);
            } else
            if("REJECTCHANNEL".equals(arg))
            {
                changeChannels(false, data);
            }
        } else
        if("INPUT".equals(cmd))
        {
            if("REQUEST".equals(arg))
            {
                // Only a non-host requests input authority, passing byte 1 where the host-side
                // calls below pass a client id; on a host the request does nothing.
                if(!service.isServiceHost())
                    service.requestChannel("INPUTRX", (byte)1);
            } else
            if("STOP".equals(arg))
            {
                // A host closes INPUTTX only for the first listed target's client id, and any
                // further targets are ignored; a non-host closes INPUTRX with byte 1.
                if(service.isServiceHost())
                {
                    List targets = parseTargets(data);
                    if(targets == null)
                        RmsService.logWarning("no remote phone number..?");
                    else
                        service.requestCloseChannel("INPUTTX", (byte)service.clientSet.getClientId((Device)targets.get(0)));
                } else
                {
                    service.requestCloseChannel("INPUTRX", (byte)1);
                }
            } else
            if("ACCEPT".equals(arg))
            {
                // ACCEPT, REJECT and BUSY act only on a host, and only for the first listed
                // target's client id; on a non-host they do nothing.
                if(service.isServiceHost())
                {
                    List targets = parseTargets(data);
                    if(targets == null)
                        RmsService.logWarning("no remote phone number..?");
                    else
                        service.acceptChannel("INPUTRX", (byte)service.clientSet.getClientId((Device)targets.get(0)));
                }
            } else
            if("REJECT".equals(arg))
            {
                if(service.isServiceHost())
                {
                    List targets = parseTargets(data);
                    if(targets == null)
                        RmsService.logWarning("no remote phone number..?");
                    else
                        service.rejectChannel("INPUTRX", (byte)service.clientSet.getClientId((Device)targets.get(0)));
                }
            } else
            if("BUSY".equals(arg) && service.isServiceHost())
            {
                List targets = parseTargets(data);
                if(targets == null)
                    RmsService.logWarning("no remote phone number..?");
                else
                    service.sendMessageTo("INPUTRX BUSY", (byte)service.clientSet.getClientId((Device)targets.get(0)));
            }
        } else
        if("INVITE".equals(cmd))
        {
            if("REQUEST".equals(arg))
                addUsers(data);
        } else
        if("CHECK".equals(cmd) && "AUDIOSTATE".equals(arg))
        {
            // A reply is sent only when no audio is in use. A connected call with the audio type,
            // or a connected channel 3, gets no reply; otherwise the reply carries whether audio
            // is playing now.
            logInfo((new StringBuilder()).append("onAudioState ").append(audioCheckInProgress).toString());
            if(!audioCheckInProgress)
            {
                audioCheckInProgress = true;
                if((service.isConnected() && service.clientSet.hasCallType("audio")) || service.isChannelConnected((short)3))
                {
                    logInfo("error, audio is already running.");
                    audioCheckInProgress = false;
                } else
                {
                    boolean playingState = AudioTxChannel.isAdudioPlaying();
                    try
                    {
                        JSONObject audioState = new JSONObject();
                        audioState.put("playing", playingState);
                        service.sendRmsMessage("CHECK", "AUDIOSTATE", audioState);
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                    audioCheckInProgress = false;
                }
            }
        }
        return 0;
    }

    /**
     * Starts an outgoing share from the target and type lists in data. Checks run in order: own
     * phone number, target list, service availability, type list, audio hook. The client set is
     * reset only after the type list parses, so any earlier failure leaves the previous session
     * state untouched.
     */
    final void handleShareRequest(JSONObject data)
    {
        List devices = parseTargets(data);
        // An invalid own number blocks only requests that name at least one target: two or more
        // targets get error 7002, exactly one gets 3002, and the mode is cleaned up. A null or
        // empty list skips this check.
        if(!service.isPhoneNumberValid() && !RmsSettings.isPhoneCheckDisabled()) {
            if(devices != null && devices.size() > 0) {
                SafeLog.info(TAG, "invalid phone number.");
                if(devices.size() > 1)
                    service.notifyError(7002);
                else
                    service.notifyError(3002);
                service.serviceMode.cleanup();
                return;
            }
        }
        if(devices == null)
        {
            RmsService.logWarning("no remote phone number..?");
        } 
        else
        {
            // Any non-zero code from checkShareAvailable is reported as is and ends the request.
            int errorCode = service.checkShareAvailable();
            if(errorCode != 0)
            {
                service.notifyError(errorCode);
            } else
            {
                ArrayList typeList = null;
                try {
                    typeList = MessageBuilder.parseTypeList(data);
                } catch(JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                if(typeList == null)
                {
                    RmsService.logWarning("no share type..?");
                    return;
                }
                // From here the client set is rebuilt for the new share: cleared, put in mode 1
                // and given a copy of the types, so later edits to typeList do not reach it.
                service.clientSet.reset();
                service.clientSet.setCallTypes(null);
                service.clientSet.setMode(1);
                service.clientSet.setCallTypes(new ArrayList(typeList));
                // When the hook is missing, error 203 is reported and audio is dropped from both
                // the client set and typeList. If audio was the only type, the request ends here
                // with the client set already reset. For example, types [video, audio] go on as
                // [video], while [audio] alone stops.
                if(service.clientSet.hasCallType("audio") && !service.isAudioHookAvailable()) {
                    service.notifyError(203);
                    service.clientSet.removeCallType("audio");
                    typeList.remove("audio");
                    if(service.clientSet.getCallTypeCount() == 0)
                        return;
                }
                Device device;
                // Each target is marked requested in the loop's update step, which runs after the
                // body, and gets its own copy of the final type list.
                for(Iterator iterator = devices.iterator(); iterator.hasNext(); (device).status = "requested") {
                    device = (Device)iterator.next();
                    if(typeList != null)
                        device.options = (ArrayList)typeList.clone();
                }

                // The own number becomes the host entry, and the clients' types get a further copy
                // of the final list.
                service.clientSet.setClientHost(new Device(service.getOwnNumber()));
                service.clientSet.setClientsTypes(new ArrayList(typeList));
                // Exactly one target takes the single-share path unless multiShareOnly is set; any
                // other count, including an empty list, goes through requestMultiShare.
                if(!RmsService.multiShareOnly && devices.size() == 1)
                {
                    service.multiMode = false;
                    service.setRemotePhone(((Device)devices.get(0)).ctn);
                    service.prepareShare();
                    service.requestShare(devices);
                } else
                {
                    service.multiMode = true;
                    service.prepareShare();
                    service.requestMultiShare(devices);
                }
            }
        }
    }

    /**
     * Reads target[0].phone. Null data, a missing or empty target array or a missing phone are
     * logged and give null. Unlike parseTargets, the number is not normalized.
     */
    private static String firstTargetPhone(JSONObject data) {
        String phone = null;
        try
        {
            JSONArray target = data.getJSONArray("target");
            phone = target.getJSONObject(0).getString("phone");
        }
        catch(Exception e)
        {
            SafeLog.error(TAG, SafeLog.getStackTrace(e));
        }
        return phone;
    }

    /**
     * Removes each listed type at once, without the delay used for DELCHANNEL. The multi or single
     * channel removal runs first. The type then leaves every client on a host, or only the own
     * device otherwise. Channels, targets and, in multi mode, the multi-channel sync are refreshed
     * after every single type. A JSON error partway through leaves the earlier types removed, and
     * data must not be null, since only JSONException is caught.
     */
    private void applyChannelTypes(JSONObject data) {
        if(!service.isConnected())
            return;
        try
        {
            JSONArray array = data.getJSONArray("type");
            for(int i = 0; i < array.length(); i++)
            {
                String type = array.getString(i);
                if(service.multiMode)
                    service.removeMultiChannelToChange(type);
                else
                    service.removeChannelToChange(type);
                if(service.isServiceHost())
                    service.clientSet.removeClientsType(type);
                else
                    service.clientSet.removeClientType(new Device(service.getOwnNumber()), type);
                service.updateChannels();
                service.updateTargets();
                if(service.multiMode)
                    service.syncMultiChannels();
            }

        }
        catch(JSONException e)
        {
            logError(SafeLog.getStackTrace(e));
        }
    }

    /**
     * Invites the parsed targets into the running share. Each one enters the client set as a new
     * Device built from its ctn and uuid, with status requested and a copy of the service list,
     * while inviteUsers receives the parsed devices themselves.
     */
    private void addUsers(JSONObject json)
    {
        List devices = parseTargets(json);
        if(devices == null)
        {
            RmsService.logWarning("no remote phone number..?");
        } else
        {
            // A paused multi-target agent share is resumed first by re-entering onRmsMessage with
            // SHARE RESUME; null data is fine, since that branch does not read it.
            if(service.isAgentMode() && service.isPaused() && service.isMultiTarget())
                onRmsMessage("SHARE", "RESUME", null);
            Iterator iterator = devices.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                Device device = (Device)iterator.next();
                Device requested = new Device(device.ctn, device.uuid, 0, "requested", new ArrayList(service.getServices()));
                service.clientSet.addClient(requested);
            } while(true);
            service.inviteUsers(devices);
        }
    }

    /**
     * Forwards the data as a CHANGECHANNEL line, routed as in SENDMESSAGE: broadcast for
     * single-target sessions or when no target list parses, otherwise one send to each target's
     * client id.
     */
    private void changeChannel(JSONObject json)
    {
        if(json == null)
        {
            RmsService.logWarning("RmsMessageHandler.onChangeChannel..data is null");
        } else
        if(!service.isConnected())
        {
            RmsService.logWarning("RmsMessageHandler.onChangeChannel..not connected");
        } else
        {
            String jsonMessage = json.toString();
            if(!service.isMultiTarget())
            {
                service.broadcastMessage((new StringBuilder()).append("CHANGECHANNEL ").append(jsonMessage).toString());
            } else
            {
                List devices = parseTargets(json);
                if(devices == null)
                {
                    service.broadcastMessage((new StringBuilder()).append("CHANGECHANNEL ").append(jsonMessage).toString());
                } else
                {
                    Device device;
                    for(Iterator iterator = devices.iterator(); iterator.hasNext(); service.sendMessageTo((new StringBuilder()).append("CHANGECHANNEL ").append(jsonMessage).toString(), (byte)service.clientSet.getClientId(device)))
                        device = (Device)iterator.next();

                }
            }
        }
    }

    /**
     * Applies a delayed channel add or delete for every type in json, and does nothing when the
     * service is not connected. An unforced add while the RMS link is down adds nothing; instead
     * every accepted client gets sendBusy, so two accepted clients give two busy messages. Deletes
     * and forced adds always reach the type loop.
     */
    final void handleChannelRequest(boolean add, boolean force, JSONObject json) {
        if (!service.isConnected()) {
            return;
        }

        if (!force && add && !service.isRmsConnected()) {
            try {
                // Any failure while collecting the accepted clients is logged and swallowed.
                ArrayList streams = RmsService.getInstance().clientSet.getClientsByStatus("accepted");
                if (streams != null && !streams.isEmpty()) {
                    for (Iterator iterator = streams.iterator(); iterator.hasNext();) {
                        String msisdn = ((Device) iterator.next()).ctn;
                        logInfo("cann't channel request, connection is busy. " + msisdn);
                        service.sendBusy(msisdn);
                    }
                }
            } catch (Exception exception) {
                logInfo("cann't search acceptLists.");
            }
        } else {
            try {
                JSONArray jsons = json.getJSONArray("type");
                for (int i = 0; i < jsons.length(); i++) {
                    String type = jsons.getString(i);
                    // Hosts may add any type, closing input authority first when camera is added
                    // while input is connected; non-hosts may add only sketch, and other types are
                    // skipped with a log line.
                    if (add) {
                        if (service.isServiceHost()) {
                            if ("camera".equals(type) && service.isInputChannelConnected()) {
                                logInfo("delete input authority.");
                                service.requestCloseChannel("INPUTTX");
                            }
                        } else if (!"sketch".equals(type)) {
                            logInfo((new StringBuilder()).append("not isServiceHost. only service host can request : ").append(type).toString());
                            continue;
                        }
                        service.addChannel(type);
                        service.clientSet.addClientsType(type);
                    } else {
                        // Deletion uses the host or client multi-channel call in multi mode and
                        // removeChannel otherwise. The type then leaves all clients on a host, or
                        // only the own device elsewhere. A ChannelRefreshTask is posted 1200 ms
                        // later for each deleted type, so three types post three refreshes.
                        if (service.multiMode) {
                            if (service.isServiceHost()) {
                                service.removeHostMultiChannel(type);
                            } else {
                                service.removeClientMultiChannel(type);
                            }
                        } else {
                            service.removeChannel(type);
                        }
                        if (service.isServiceHost()) {
                            service.clientSet.removeClientsType(type);
                        } else {
                            service.clientSet.removeClientType(new Device(service.getOwnNumber()), type);
                        }
                        service.getHandler().postDelayed(new ChannelRefreshTask(this), 1200L);
                    }
                    // The multi-channel sync runs after each type, add or delete, not once per
                    // call.
                    if (service.multiMode) {
                        service.syncMultiChannels();
                    }
                }
            } catch (JSONException exception) {
                // A malformed type array stops the loop, and types handled before the error stay
                // applied. json must not be null, since only JSONException is caught.
                logError(SafeLog.getStackTrace(exception));
            }
        }
    }

    /**
     * Builds {"rescode": code, "resdesc": message for code}, or returns null if building fails.
     */
    static JSONObject buildResult(int code)
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("rescode", code);
            json.put("resdesc", ResultMessages.getMessage(code));
            return json;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds rescode and resdesc as buildResult does, plus a target array holding only the entries
     * whose status is -1, with dstctn copied to phone. For example,
     * [{status:0,dstctn:A},{status:-1,dstctn:B}] gives target [{phone:B}]. An entry without
     * status, or a -1 entry without dstctn, makes the whole result null.
     */
    static JSONObject buildResultWithTargets(int code, JSONArray jsonarray)
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("rescode", code);
            json.put("resdesc", ResultMessages.getMessage(code));
            JSONArray array = new JSONArray();
            for(int j = 0; j < jsonarray.length(); j++)
            {
                JSONObject obj = jsonarray.getJSONObject(j);
                if(obj.getInt("status") == -1)
                {
                    String phone = obj.getString("dstctn");
                    JSONObject target = new JSONObject();
                    target.put("phone", phone);
                    array.put(target);
                }
            }

            json.put("target", array);
            return json;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wraps the list as {"type":[...]} in iteration order; a null list ends in the catch and gives
     * null.
     */
    public static JSONObject buildTypeList(ArrayList typeList) {
        try
        {
            JSONArray array = new JSONArray();
            for(Iterator iterator = typeList.iterator(); iterator.hasNext(); array.put(iterator.next()));
            JSONObject json = new JSONObject();
            json.put("type", array);
            return json;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives {"target":[{"phone":phone}]}, or null when phone is null.
     */
    static JSONObject buildTargetPayload(String phone) {
        if(phone != null)
        {
            try
            {
                JSONObject target = new JSONObject();
                target.put("phone", phone);
                JSONArray array = new JSONArray();
                array.put(target);
                JSONObject root = new JSONObject();
                root.put("target", array);
                return root;
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds a fixed video-then-audio type list with a single target; buildSketchPayload and
     * buildAudioPayload below use the same shape with their own single type.
     */
    static JSONObject buildVideoAudioPayload(String phone)
    {
        try
        {
            JSONObject target = new JSONObject();
            target.put("phone", phone);
            JSONArray target_list = new JSONArray();
            target_list.put(target);
            JSONArray type_list = new JSONArray();
            type_list.put("video");
            type_list.put("audio");
            JSONObject json = new JSONObject();
            json.put("type", type_list);
            json.put("target", target_list);
            return json;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    static JSONObject buildSketchPayload(String phone)
    {
        try
        {
            JSONObject p = new JSONObject();
            p.put("phone", phone);
            JSONArray target_list = new JSONArray();
            target_list.put(p);
            JSONArray type_list = new JSONArray();
            type_list.put("sketch");
            JSONObject json = new JSONObject();
            json.put("type", type_list);
            json.put("target", target_list);
            return json;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    static JSONObject buildAudioPayload(String phone)
    {
        try
        {
            JSONObject p = new JSONObject();
            p.put("phone", phone);
            JSONArray target_list = new JSONArray();
            target_list.put(p);
            JSONArray type_list = new JSONArray();
            type_list.put("audio");
            JSONObject json = new JSONObject();
            json.put("type", type_list);
            json.put("target", target_list);
            return json;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same shape as the fixed-type builders, but with the caller's types in list order; a
     * non-String entry fails the cast and null is returned.
     */
    static JSONObject buildTypedPayload(String phone, ArrayList typeList) {
        try
        {
            JSONObject p = new JSONObject();
            p.put("phone", phone);
            JSONArray target_list = new JSONArray();
            target_list.put(p);
            JSONArray type_list = new JSONArray();
            String type;
            for(Iterator iterator = typeList.iterator(); iterator.hasNext(); type_list.put(type))
                type = (String)iterator.next();

            JSONObject json = new JSONObject();
            json.put("type", type_list);
            json.put("target", target_list);
            return json;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Target entries are built first, one per phone. The type array is added only when types is
     * non-null, so a null types list yields an object holding only target. targets must be
     * non-null, since only JSONException is caught.
     */
    static JSONObject buildTypesAndTargets(ArrayList types, ArrayList targets) {
        try
        {
            JSONArray target_list = new JSONArray();
            String phone;
            for(Iterator targetIterator = targets.iterator(); targetIterator.hasNext(); target_list.put(new JSONObject().put("phone", phone)))
                phone = (String)targetIterator.next();

            JSONObject obj = new JSONObject();
            if(types != null)
            {
                JSONArray type_list = new JSONArray();
                String type;
                for(Iterator iterator = types.iterator(); iterator.hasNext(); type_list.put(type))
                    type = (String)iterator.next();

                obj.put("type", type_list);
            }

            obj.put("target", target_list);
            return obj;
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pairs the caller's type list with the detailed target entries from toTargetJsonArray, which
     * also carry each device's status and its own types.
     */
    static JSONObject buildTargetsAndTypes(HashSet targets, ArrayList typeList) {
        try
        {
            JSONArray type_list = new JSONArray();
            String type;
            for(Iterator iterator = typeList.iterator(); iterator.hasNext(); type_list.put(type))
                type = (String)iterator.next();

            JSONObject obj = new JSONObject();
            obj.put("type", type_list);
            obj.put("target", toTargetJsonArray(targets));
            return obj;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Holds only the detailed target array, under the target key.
     */
    static JSONObject buildTargetsPayload(HashSet targets) {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("target", toTargetJsonArray(targets));
            return obj;
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends {phone} entries in place to the existing target array of data; data without a target
     * array is left unchanged and the error is printed. The final put stores the same array object
     * again.
     */
    static void appendTargets(JSONObject data, ArrayList list) {
        try
        {
            JSONArray target_list = data.getJSONArray("target");
            String phone;
            for(Iterator iterator = list.iterator(); iterator.hasNext(); target_list.put(new JSONObject().put("phone", phone)))
                phone = (String)iterator.next();

            data.put("target", target_list);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns data.target into Devices with normalized phone numbers. The result is all or nothing:
     * null data, a missing array or any entry without a phone gives null. An empty array gives an
     * empty list, which passes the callers' null checks.
     */
    private static List parseTargets(JSONObject data) {
        List devices = null;
        if(data != null)
        {
            try
            {
                ArrayList parsed = new ArrayList();
                JSONArray target_list = data.getJSONArray("target");
                for(int i = 0; i < target_list.length(); i++)
                {
                    String phone = target_list.getJSONObject(i).getString("phone");
                    parsed.add(new Device(RmsService.normalizeNumber(phone)));
                }
                devices = parsed;
            }
            catch(Exception e)
            {
                SafeLog.error(TAG, SafeLog.getStackTrace(e));
            }
        }
        return devices;
    }
    /**
     * Each device becomes {phone, status, type}, with an empty type array when it has no options;
     * the order follows HashSet iteration, which is unspecified. A JSON error discards the partial
     * array and returns null.
     */
    private static JSONArray toTargetJsonArray(HashSet targets) {
        JSONArray array;
        try
        {
            array = new JSONArray();
            Device t;
            for(Iterator iterator = targets.iterator(); iterator.hasNext(); )
            {
                t = (Device)iterator.next();
                JSONObject obj = new JSONObject();
                obj.put("phone", t.ctn);
                obj.put("status", t.status);
                JSONArray type_list = new JSONArray();
                if(t.options != null)
                {
                    String type;
                    for(Iterator typeIterator = t.options.iterator(); typeIterator.hasNext(); type_list.put(type))
                        type = (String)typeIterator.next();
                }
                obj.put("type", type_list);
                array.put(obj);
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
            array = null;
        }
        return array;
    }

    /**
     * Info messages are written at debug level, prefixed with the class name.
     */
    private static void logInfo(String msg)
    {
        SafeLog.debug(TAG, String.format("RmsMessageHandler %s", new Object[] {
            msg
        }));
    }

    private static void logError(String msg)
    {
        SafeLog.error(TAG, String.format("RmsMessageHandler %s", new Object[] {
            msg
        }));
    }
    /**
     * Answers each listed type separately. A host may accept or reject only sketch, and other
     * types are logged and get no answer; a non-host handles every type. Each handled type updates
     * the call types and is confirmed by sendChannelAccepted with the same accept flag. Nothing
     * happens while disconnected.
     */
    private void changeChannels(boolean accept, JSONObject data)
    {
        if(service.isConnected()) {
            try {
                JSONArray typeList = data.getJSONArray("type");
                for(int i = 0; i < typeList.length(); i++) {
                    String type = typeList.getString(i);
                    if(!(!service.isServiceHost() || "sketch".equals(type)))
                    {
                        logInfo("not allowed, client only : " + type);
                    } else
                    {
                        if(accept)
                            service.clientSet.addCallType(type);
                        else
                            service.clientSet.removeCallType(type);
                        service.sendChannelAccepted(accept, type);
                    }
                }

            }
            catch(JSONException e)
            {
                logError(SafeLog.getStackTrace(e));
            }
        }
    }
}
