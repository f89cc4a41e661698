/*
 * Refreshes the network state and then decides how to recover. When getNetworkType() is 2, it
 * shows an error alert (except in agent mode) and does not reconnect. Otherwise it picks a
 * SessionEvent: the WIFI_TO_LTE variants when connectionState.networkType is 1 and
 * isWifiConnected() is false, and the plain reconnect variants otherwise. It passes that event to
 * serviceMode.onNeedReconnect. With useRcs, an event is chosen only if rcsInfo.session exists;
 * otherwise it stays UNKNOWN and nothing is sent.
 */
package com.priralio.rms;

final class ReconnectTask implements Runnable {

	final RmsService service;
    final boolean useRcs;
    
	ReconnectTask(RmsService service, boolean useRcs) {
		this.service = service;
        this.useRcs = useRcs;
    }

	@Override
	public final void run() {
    	service.networkReceiver.updateNetworkState();
        if (service.networkReceiver.getNetworkType() == 2)
        {
            if (!service.isAgentMode()) {
                service.showAlert(R.string.alertDlg_msg_disconnectedByError);
            }
        }
        else
        {
            SessionEvent event = SessionEvent.UNKNOWN;
            // Example: networkType 1, Wi-Fi down and useRcs false give WIFI_TO_LTE; the same case
            // with useRcs true and no RCS session gives UNKNOWN.
            if(service.connectionState.networkType == 1 && !service.networkReceiver.isWifiConnected())
            {
                if(useRcs)
                {
                    if(service.rcsInfo.session != null)
                    {
                        event = SessionEvent.WIFI_TO_LTE_RCS;
                    }
                }
                else
                {
                    event = SessionEvent.WIFI_TO_LTE;
                }
            }
            else if(useRcs)
            {
                if(service.rcsInfo.session != null)
                {
                    event = SessionEvent.RECONNECT_RCS;
                }
            }
            else
            {
                event = SessionEvent.RECONNECT;
            }
            
            if(event != SessionEvent.UNKNOWN)
            {
                SafeLog.info(RmsService.TAG, "onNeedReconnect:" + event);
                service.serviceMode.onNeedReconnect(event);                                   
            }
        }   
    }
}
