/*
 * Builds a JSON report of a finished connection attempt as soon as the task is created. It records
 * the result code, its description when that text is pure ASCII, start and end times, client type,
 * relay or p2p mode, whether this side is the service host and the room id, and logs it as an
 * event. Each toString call wraps the stored JSON in the protocol's finish message and logs the
 * result.
 */
package com.priralio.rms;

import com.priralio.rms.message.ResultMessages;

import org.json.JSONException;
import org.json.JSONObject;

final class FinishMessageTask extends TimedMessage
{
    JSONObject       message;
    
    FinishMessageTask( UdpConnectionBuilder session, int resultCode, String startTime, boolean onRelay, int roomId )
    {
        // Registers as request type 6.
        super( session, 6 );
        
        message         = new JSONObject();
        
        try {
            message.put("p2pstatus", resultCode);

            // skip descriptions that contain non-ASCII characters
            String desc = ResultMessages.getMessage(resultCode);
            // The regex must match the whole text, so a single non-ASCII character drops the
            // description; an empty description still matches and is added.
            if( desc.matches("\\A\\p{ASCII}*\\z"))  {
                message.put("p2pdesc", ResultMessages.getMessage(resultCode));
            } else {
                session.logError("fin message : skip non-ascii desc: " + desc);
            }
            
            message.put("timestart", startTime);
            message.put("timeend", UdpConnectionBuilder.timestampNow());
            message.put("forcedel", false);
            
            message.put("clientType", RmsService.getInstance().getClientType());
            
            message.put("mode", (onRelay) ? "relay" : "p2p");
            message.put("isProvider", (UdpConnectionBuilder.isServiceHost()) ? 1 : 0 );
            message.put("roomId", roomId);
            
            RmsService.getInstance().logEvent(message.toString());
            
        } catch (JSONException e) {
            e.printStackTrace();
        }               
    }
    
    public final String toString()
    {
        // Builds and logs afresh on every call, so each call to toString adds another log line.
        String infoMessage = session.mProtocol.buildFinishMessage(message);
        session.logInfo(infoMessage);
        
        return infoMessage;
    }
}
