/*
 * Drives a "mirror chat" session, and only when DeviceProfile.isTablet() returned true at
 * construction. start() marks the controller running, gives the target number to the service and
 * schedules autoConnectTask 8 seconds later. If a session is already running, start() stops it
 * first and posts a MirrorChatStartTask to start again. sendEvent() broadcasts state codes with a
 * phone number as an Intent; state 5 announces a restart for remoteNumber and is reposted through
 * MirrorChatRestartTask. Every delayed task goes through service.handler, and running,
 * switchPending and hostMode are shared by all methods.
 */
package com.priralio.rms;

import android.content.Intent;

final class MirrorChatController {

    final RmsService service;
    
    /**
     * Fixed at construction; each method does nothing while this is false.
     */
    boolean supported = false;
    /**
     * Set by start() and cleared only by a stop() made while the service is not connected.
     */
    boolean running = false;
    /**
     * start() can set it true but never false; stop() clears it. autoConnect() connects only when
     * it is true.
     */
    boolean hostMode = false;
    /**
     * Counts state-5 sends since the last start() and caps how often they are reposted.
     */
    private int retryCount = 0;
    
    /**
     * Set by event 1 and consumed by event 2, so event 2 is broadcast only after event 1; stop()
     * sends the pending 2.
     */
    boolean switchPending = false;
    
    /**
     * Number used for state-5 events; start() clears it.
     */
    String remoteNumber = null;
    /**
     * Created only when supported; every use sits behind a supported check through isStartable()
     * or isActive().
     */
    private Runnable autoConnectTask = null;
    private Runnable pendingStartTask = null;
    /**
     * Created lazily on the first state-5 send, then reused for each repost.
     */
    private Runnable sendStateTask = null;
    
    MirrorChatController(RmsService service)
    {
        this.service = service;
        
        this.supported = DeviceProfile.isTablet();
        if (this.supported) {
            SafeLog.info(RmsService.TAG, "[MirrorChat] support version!!");
            
            autoConnectTask = new ConnectionTimeoutTask(this, service);
        }
    }
    
    
    /**
     * True only when supported, the number is non-null and the service is neither calling nor
     * ringing.
     */
    private boolean isStartable(String number) {
        if(supported) {
            if(number == null) {
                SafeLog.error(RmsService.TAG, "[MirrorChat] remoteNumber is null");
            }
            else if(!service.callStateManager.isCalling() && !service.callStateManager.isRinging()) {
                return true;
            }
            else {
                SafeLog.info(RmsService.TAG, "[MirrorChat] skip start.. (because calling or ringing)");
            }
        }
        
        return false;
    } 
    
    /**
     * State 5 skips the running check but needs isStartable(remoteNumber); every other state needs
     * running. The number comes from remoteNumber for state 5 and from service.remoteCtn
     * otherwise, and a null number ends the call with no broadcast.
     */
    final void sendEvent(int state) {
        if(supported) {         
            if(state == 5)
            {
                if(!isStartable(remoteNumber))
                {
                    SafeLog.info(RmsService.TAG, String.format("[MirrorChat] skip restart!!"));
                    return;
                }
            }
            else
            {
                if(!running)
                {
                    return;
                }
                
                switch(state) {
                    case 1: {
                        // Set before the number check, so it stays pending even if this broadcast
                        // is then dropped.
                        switchPending = true;
                        break;
                    }
                    
                    case 2: {
                        if(switchPending)
                        {
                            switchPending = false;
                        }
                        else
                        {
                            return;
                        }
                        break;
                    }
                
                    default:
                    {
                        break;
                    }
                }
            }
            
            String number;
            
            if(state == 5)
            {
                number = remoteNumber;
            }
            else
            {
                number = service.remoteCtn;
            }

            if(number == null)
            {
                SafeLog.info(RmsService.TAG, String.format("[MirrorChat] sendEvent: ctn is null"));
                return;
            }
            
            Intent intent = new Intent("com.priralio.mirrorchat.action.RMS");
            intent.putExtra("state", state);
            intent.putExtra("remotePhoneNumber", number);
            
            SafeLog.info(RmsService.TAG, String.format("[MirrorChat] sendEvent >>>>>>>>>> state : %d (CTN:%s)", state, number));
            service.sendBroadcast(intent);
            
            // state 5 is resent up to 5 times, every 3 seconds, until started
            if(state == 5)
            {
                if(sendStateTask == null)
                {
                    sendStateTask = new MirrorChatRestartTask(this);
                }
            
                // The comparison reads retryCount before the increment, so after start() resets it
                // to 0 the task is posted at most five times (counts 0 to 4); once start() sets
                // running, reposting stops.
                if((retryCount++ < 5) && !running)
                {
                    service.handler.postDelayed(sendStateTask, 3000);
                }
            }
        }
    }
    
    /**
     * When a session is already running, any queued restart is cancelled, stop() runs and a fresh
     * start is posted. The delay reads running after stop(): 500 ms if stop() cleared it (service
     * not connected), 2500 ms if a connected session is still being finished. Otherwise the state
     * is reset and the auto-connect timer is armed.
     */
    final void start(boolean hostMode, String remoteNumber) {
        if(isStartable(remoteNumber)) {
        
            if(running)
            {    
                SafeLog.info(RmsService.TAG, 
                        String.format("[MirrorChat] already running(curCTN:%s, newCTN:%s)", 
                                service.getCurrentCtn(), remoteNumber));
                
                if(pendingStartTask != null)
                {
                    service.handler.removeCallbacks(pendingStartTask);    
                    pendingStartTask = null;
                }
                
                stop();
                
                pendingStartTask = new MirrorChatStartTask(this, hostMode, remoteNumber);
                service.handler.postDelayed(pendingStartTask, running ? 2500 : 500);
            }
            else
            {
                running = true;
                switchPending = false;
                retryCount = 0;
                this.remoteNumber = null;

                service.setTargetCtn(remoteNumber);
                
                SafeLog.info(RmsService.TAG, 
                        String.format("[MirrorChat] req StartRMS : number(%s) - %s mode", 
                                remoteNumber, hostMode ? "host" : "client"));
                
                
                if(hostMode)
                {
                    this.hostMode = true;
                }
                
                service.callStateManager.setConnectionAvailable();
                
                // Removing before posting keeps at most one auto-connect pending.
                service.handler.removeCallbacks(autoConnectTask);
                service.handler.postDelayed(autoConnectTask, 8000);
            }
        }
    }
    
    final boolean isActive()
    {
        return (supported && running);
    }
    
    /**
     * Event 2 is sent before remoteCtn is cleared, because sendEvent reads that number and needs
     * running. A connected session is finished and closed but keeps running, hostMode and
     * remoteCtn; these are reset only by a stop() made while the service is not connected.
     */
    final void stop()
    {
        if(isActive()) {
        
            // have to remove autoconnectiontask
            service.handler.removeCallbacks(autoConnectTask);
            
            if(switchPending)
            {
                sendEvent(2);
            }
            
            service.closeRmsAlertDialog();
    
            if(service.isConnected()) {
                service.finishSession(0);
                service.closeAllConnection();
            }
            else
            {
                SafeLog.info(RmsService.TAG, "[MirrorChat] stop.....");
                    
                if(!service.connectionState.closed)
                {
                    service.closeAllConnection();
                }
                
                switchPending = false;
                hostMode = false;
                running = false;
                
                service.remoteCtn = null;
            }
        }
    }
    
    /**
     * Cancels the queued timer in case this is called directly. Only host mode connects on its
     * own; a client does nothing.
     */
    final void autoConnect()
    {
        if(isActive())
        {
            service.handler.removeCallbacks(autoConnectTask);
            
            if(hostMode)
            {
                SafeLog.info(RmsService.TAG, "[MirrorChat] auto RmsConnect..");
                service.onRmsIconSelected();
            }
        }
    }
                      
}
