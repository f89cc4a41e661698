/*
 * Base for the connection's media channels. It maps channel names and numeric types to each other
 * and to payload and media types, and builds the concrete channel for a name. It also gives
 * subclasses a queue of send packets plus helpers that forward data to the host connection. Each
 * forwarding helper checks host first, so they do nothing after close nulls it, and isDetached
 * lets worker threads notice this. A lazily created lock lets one thread wait, for at most 3 s,
 * until another calls notifyWaiters.
 */
package com.priralio.rms;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public abstract class MediaChannel {
    private static String TAG = "RMS";
    /**
     * Receives onChannelException; when null, failures are not reported.
     */
    ChannelEventListener listener;
    protected Connection host;
    /**
     * Created by createWaitLock; until then notifyWaiters and waitForSignal do nothing.
     */
    private Object lock = null;
    protected boolean paused = false;
    /**
     * Taken from the service singleton when the channel is constructed.
     */
    protected RmsService service = RmsService.getInstance();
    /**
     * Pool of send packets; null until createQueue runs and again after close.
     */
    LinkedBlockingDeque<Packet> sendQueue = null;

    public MediaChannel(Connection host) {
        this.host = host;
    }

    /**
     * Matches by prefix, so a name with a suffix still maps. For paired kinds isRemote picks the
     * opposite direction: "AUDIORX" gives an AudioTxChannel when isRemote is false and an
     * AudioRxChannel when true. COMMAND ignores isRemote and SKETCH passes it on. An unmatched
     * name is logged and yields null.
     */
    protected static MediaChannel createChannel(Connection connection, String name, boolean isRemote) {
        if (name.startsWith("COMMAND"))
            return new CommandChannel(connection);
        else if (name.startsWith("SKETCH"))
            return new TouchChannel(connection, isRemote);
        else if (name.startsWith("INPUTRX"))
            return isRemote ? new TouchInputChannel(connection) : new KeyEventSender(connection);
        else if (name.startsWith("INPUTTX"))
            return isRemote ? new KeyEventSender(connection) : new TouchInputChannel(connection);
        else if (name.startsWith("AUDIORX"))
            return isRemote ? new AudioRxChannel(connection) : new AudioTxChannel(connection);
        else if (name.startsWith("AUDIOTX"))
            return isRemote ? new AudioTxChannel(connection) : new AudioRxChannel(connection);
        else if (name.startsWith("VIDEORX"))
            return isRemote ? new VideoRxChannel(connection) : new VideoTxChannel(connection);
        else if (name.startsWith("VIDEOTX"))
            return isRemote ? new VideoTxChannel(connection) : new VideoRxChannel(connection);
        else if (name.startsWith("CAMERATX"))
            return isRemote ? new CameraTxChannel(connection) : new CameraRxChannel(connection);
        else if (name.startsWith("CAMERARX"))
            return isRemote ? new CameraRxChannel(connection) : new CameraTxChannel(connection);

        Log.d(TAG, "Channel : Unknown channel description : " + name);
        return null;
    }

    /**
     * Inverse of nameToType for the ten known names; 6 and any other value log an error and return
     * null.
     */
    protected static String typeToName(short type) {
        String name = null;
        switch (type) {
            case 0:
                name = "COMMAND";
                break;
            case 1:
                name = "SKETCH";
                break;
            case 2:
                name = "AUDIORX";
                break;
            case 3:
                name = "AUDIOTX";
                break;
            case 4:
                name = "VIDEORX";
                break;
            case 5:
                name = "VIDEOTX";
                break;
            case 6:
            default:
                Log.e(TAG, "Unknown channel type:" + type);
                break;
            case 7:
                name = "INPUTRX";
                break;
            case 8:
                name = "INPUTTX";
                break;
            case 9:
                name = "CAMERARX";
                break;
            case 10:
                name = "CAMERATX";
        }

        return name;
    }

    protected static void reportToService(String message) {
        RmsService.getInstance().reportStatus(message);
    }

    protected abstract short getChannelType();

    /**
     * True for 2, 4 and 9 (AUDIORX, VIDEORX, CAMERARX); unlike isReceiving it excludes 7.
     */
    protected static boolean isReceiveType(int type) {
        boolean ret = false;
        switch (type) {
            case 2:
                ret = true;
                break;
            case 4:
                ret = true;
                break;
            case 9:
                ret = true;
        }

        return ret;
    }

    /**
     * True only when the name exactly equals one of the ten known names; unlike createChannel, it
     * does no prefix matching.
     */
    protected static boolean isKnownChannelName(String channelName) {
        return ((channelName.compareTo("COMMAND") != 0)
        && (channelName.compareTo("VIDEOTX") != 0)
        && (channelName.compareTo("VIDEORX") != 0)
        && (channelName.compareTo("INPUTTX") != 0)
        && (channelName.compareTo("INPUTRX") != 0)
        && (channelName.compareTo("SKETCH") != 0)
        && (channelName.compareTo("AUDIOTX") != 0)
        && (channelName.compareTo("AUDIORX") != 0)
        && (channelName.compareTo("CAMERATX") != 0)
        && (channelName
            .compareTo("CAMERARX") != 0) ? false
            : true);
    }

    /**
     * Swaps RX and TX; COMMAND and SKETCH pair with themselves, and an unknown name is logged and
     * returns null.
     */
    protected static String getPairedName(String channelName) {
        String name = null;
        if (channelName.compareTo("COMMAND") == 0)
            name = "COMMAND";
        else if (channelName.compareTo("SKETCH") == 0)
            name = "SKETCH";
        else if (channelName.compareTo("AUDIORX") == 0)
            name = "AUDIOTX";
        else if (channelName.compareTo("AUDIOTX") == 0)
            name = "AUDIORX";
        else if (channelName.compareTo("VIDEORX") == 0)
            name = "VIDEOTX";
        else if (channelName.compareTo("VIDEOTX") == 0)
            name = "VIDEORX";
        else if (channelName.compareTo("INPUTRX") == 0)
            name = "INPUTTX";
        else if (channelName.compareTo("INPUTTX") == 0)
            name = "INPUTRX";
        else if (channelName.compareTo("CAMERARX") == 0)
            name = "CAMERATX";
        else if (channelName.compareTo("CAMERATX") == 0)
            name = "CAMERARX";
        else
            Log.e(TAG, "Unknown channel name:" + channelName);

        return name;
    }

    /**
     * An unknown name is logged and returns -1.
     */
    protected static short nameToType(String channelName) {
        int type = -1;
        if (channelName.compareTo("COMMAND") == 0)
            type = 0;
        else if (channelName.compareTo("SKETCH") == 0)
            type = 1;
        else if (channelName.compareTo("AUDIORX") == 0)
            type = 2;
        else if (channelName.compareTo("AUDIOTX") == 0)
            type = 3;
        else if (channelName.compareTo("VIDEORX") == 0)
            type = 4;
        else if (channelName.compareTo("VIDEOTX") == 0)
            type = 5;
        else if (channelName.compareTo("INPUTRX") == 0)
            type = 7;
        else if (channelName.compareTo("INPUTTX") == 0)
            type = 8;
        else if (channelName.compareTo("CAMERARX") == 0)
            type = 9;
        else if (channelName.compareTo("CAMERATX") == 0)
            type = 10;
        else
            Log.e(TAG, "Unknown channel name:" + channelName);

        return (short) type;
    }

    /**
     * The connection builds the queue for this channel; count and packetSize are passed through.
     */
    protected final void createQueue(int count, int packetSize) {
        sendQueue = Connection.newBufferQueue(this, count, packetSize);
    }

    protected final void queueBuffer(Packet sendBuffer) throws InterruptedException {
        // Reading sendQueue once into a local stops a concurrent close, which nulls the field,
        // from causing a null dereference between the check and the put. After close the packet is
        // not queued, and put blocks while the deque is full.
        LinkedBlockingDeque<Packet> queue = sendQueue;
        if (queue != null)
            queue.put(sendBuffer);
    }

    protected final void forwardBuffer(Packet packet, byte priority) {
        if (host != null)
            host.sendPacket(packet, priority);
    }

    protected void forwardData(ByteBuffer buffer) throws InterruptedException {
        if (host != null)
            host.enqueueRead(buffer);
    }

    public void onChannelException() {
        if (listener != null)
            listener.onChannelException();
    }

    /**
     * host.removePacketHandler(this) runs while host is still set. After host is nulled, isDetached() is true,
     * which ends a codec thread's loop.
     */
    protected void close() {
        if (host != null)
            host.removePacketHandler(this);

        host = null;
        // A paused transmit video or camera channel (types 5 and 10) is resumed during close.
        if (paused) {
            int type = getChannelType();
            if ((type == 5) || (type == 10))
                resume();
        }
        if (sendQueue != null) {
            Log.i(TAG, toString() + " mSendBufferQueue size = " + sendQueue.size() + "         @@@@");
            // Pending packets are discarded, and nulling the field below makes later queue calls
            // do nothing.
            sendQueue.clear();
        }

        sendQueue = null;
        Log.i(TAG, toString() + " closed");
    }

    protected final void releaseBuffer(Packet packet) {
        if (host != null)
            host.sendNow(packet);
    }

    protected void pause() {
        paused = true;
        Log.i(TAG, toString() + " pause");
    }

    protected final void requeueBuffer(Packet packet) throws InterruptedException {
        // Same single local read and blocking put as queueBuffer.
        LinkedBlockingDeque<Packet> queue = sendQueue;
        if (queue != null)
            queue.put(packet);
    }

    protected void resume() {
        paused = false;
        Log.i(TAG, toString() + " resume");
    }

    /**
     * Unmatched types, including 6, give 0; for example type 4 and type 9 both give 96.
     */
    final byte getPayloadType() {
        byte payloadType = 0;
        switch (getChannelType()) {
            case 0:
                payloadType = 120;
                break;
            case 1:
                payloadType = 121;
                break;
            case 2:
            case 3:
                payloadType = 97;
                break;
            case 4:
            case 5:
            case 9:
            case 10:
                payloadType = 96;
                break;
            case 7:
            case 8:
                payloadType = 122;
        }

        return payloadType;
    }

    /**
     * COMMAND (0) and unmatched types give 0.
     */
    final int getMediaType() {
        int type = 0;
        switch (getChannelType()) {
            case 1:
                type = 2;
                break;
            case 2:
            case 3:
                type = 3;
                break;
            case 4:
            case 5:
            case 9:
            case 10:
                type = 4;
                break;
            case 7:
            case 8:
                type = 1;
        }

        return type;
    }

    /**
     * True for 2, 4, 7 and 9, so unlike isReceiveType it counts INPUTRX as receiving.
     */
    protected final boolean isReceiving() {
        boolean ret = false;
        switch (getChannelType()) {
            case 2:
                ret = true;
                break;
            case 4:
                ret = true;
                break;
            case 7:
                ret = true;
                break;
            case 9:
                ret = true;
        }

        return ret;
    }

    protected final boolean isDetached() {
        return host == null;
    }

    protected final void createWaitLock() {
        if (lock == null)
            lock = new Object();
    }

    protected final void notifyWaiters() {
        if (lock != null)
            synchronized (lock) {
                lock.notifyAll();
            }
    }

    /**
     * Waits at most 3000 ms and returns the same way after a notify or a timeout, so callers
     * cannot tell which happened; an interrupt is logged and its status is not restored.
     */
    protected final void waitForSignal() {
        if (lock != null)
            synchronized (lock) {
                try {
                    lock.wait(3000L);
                } catch (InterruptedException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
    }

    protected final boolean isPaused() {
        return paused;
    }

    /**
     * Waits up to 3000 ms for the first packet; returns null on timeout, which is logged, or at
     * once when there is no queue.
     */
    protected final Packet takeSendBuffer() throws InterruptedException {
        Packet buffer = null;
        LinkedBlockingDeque<Packet> queue = sendQueue;
        if (queue != null) {
            buffer = queue.pollFirst(3000L, TimeUnit.MILLISECONDS);
            if (buffer == null) {
                Log.e(TAG, typeToName(getChannelType()) + " getSendBuffer timeout !!!");
            }
        }

        return buffer;
    }

    public void setEventListener(ChannelEventListener listener) {
        this.listener = listener;
    }
}
