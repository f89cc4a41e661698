package com.priralio.rms;

import com.priralio.rms.message.Device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Participant list and session flags for one RMS session. Devices are stored in a HashSet, so
 * lookups and replacement follow Device.equals/hashCode.
 */
final class ClientSet {
	final RmsService service;
	HashSet clients;
	static String TAG = "RMS";
	boolean started;
	boolean ready;
	boolean serviceBound;
	boolean cidAssigned;
	int clientId;
	boolean active;
	boolean closed;
	int mode;
	boolean requested;
	boolean disconnecting;
	boolean resetPending;
	int count;
	ArrayList callTypes;
	private boolean muted = false;
	boolean reconnect = false;
	boolean reconnectPending = false;
	public AgentState agentState;
	String agentMessage;
	String pendingMessage;
	int retryCount;

	private static void logStatusInfo(String paramString) {
		SafeLog.debug(TAG, String.format("RmsConnectionStatus %s", new Object[] { paramString }));
	}

	private static void logStatusWarn(String paramString) {
		SafeLog.error(TAG, String.format("RmsConnectionStatus %s", new Object[] { paramString }));
	}

	ClientSet(RmsService service) {
		this.agentState = AgentState.NONE;
		this.agentMessage = null;
		this.pendingMessage = null;
		this.retryCount = 0;
		// The set must exist before reset(), because reset() clears it.
		this.clients = new HashSet();
		this.service = service;
		reset();
	}

	/**
	 * Returns the session flags, client id, call types, retry count and client list to their start
	 * values. mode, muted, the reconnect flags and the agent fields are kept as they are.
	 */
	final void reset() {
		this.started = false;
		this.ready = false;
		this.serviceBound = false;
		this.cidAssigned = false;
		this.clientId = 0;
		this.active = false;
		this.closed = false;
		this.requested = false;
		this.disconnecting = false;
		this.resetPending = false;
		this.callTypes = null;
		this.count = 0;
		this.retryCount = 0;
		this.clients.clear();
	}

	final void markStarted() {
		this.started = true;
	}

	final void markReady() {
		this.ready = true;
	}

	final void markActive() {
		this.active = true;
	}

	final void markClosedFlag() {
		this.closed = true;
	}

	/**
	 * Counts devices that carry this option and have a non-null status other than "host". The host
	 * device and devices with no status are never counted.
	 */
	final int getUsedTypeCount(String paramString) {
		SafeLog.info(TAG, "ClientSet: getUsedTypeCount+");
		int i = 0;
		// HashSet.clone is a shallow copy, so the loop walks a snapshot of the set but sees the
		// same Device objects. Changes to the set during the loop cannot break iteration.
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device localDevice = (Device) localIterator.next();
				if ((localDevice.options != null) && (localDevice.options.contains(paramString))) {
					if ((localDevice.status != null) && (!localDevice.status.equals("host"))) {
							i++;
							continue;
					}
				}
			}
			return i;
		}

	}

	/**
	 * Skips the device whose ctn matches the local one. Unlike getUsedTypeCount, it counts every
	 * non-null status, "host" included.
	 */
	final int getUsedTypeCountForOthers(String paramString) {
		SafeLog.info(TAG, "ClientSet: getUsedTypeCountForOthers+");
		int i = 0;
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device localDevice = (Device) localIterator.next();
				if (localDevice.ctn.equals(this.service.getOwnNumber()))
					continue;
				if ((localDevice.options != null) && (localDevice.options.contains(paramString))) {
					if (localDevice.status != null) {
						i++;
						continue;
					}
				}
			}
			return i;
		}

	}

	/**
	 * Matches status with paramString.equals, so a device whose status is null never matches a
	 * non-null argument.
	 */
	final ArrayList getClientsByStatus(String paramString) {
		if (this.clients == null)
			return null;
		SafeLog.info(TAG, "ClientSet: getClientsByStatus+");
		ArrayList localArrayList = new ArrayList();
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device localDevice = (Device) localIterator.next();
				if (!paramString.equals(localDevice.status))
					continue;
				localArrayList.add(localDevice);
			}
			return localArrayList;
		}
	}

	/**
	 * HashSet.add keeps an equal element that is already present. Removing it first makes the new
	 * instance the stored one, with its cid, status and options.
	 */
	final void addClient(Device paramDevice) {
		SafeLog.info(TAG, "ClientSet:  AddClientToList+");
		if (this.clients.contains(paramDevice)) {
			logStatusInfo("AddClientToList: remove duplicated device:" + paramDevice);
			this.clients.remove(paramDevice);
		}
		this.clients.add(paramDevice);
		logClientList("AddClientToList");
	}

	/**
	 * Only a positive cid and non-null status or options overwrite. A zero, negative or null
	 * argument keeps the current value. An unknown device gets the values itself and is then
	 * added.
	 */
	final void updateClientStatus(Device paramDevice, int paramInt, String paramString, ArrayList paramArrayList) {
		SafeLog.info(TAG, "ClientSet: UpdateClientStatus+");
		if (this.clients.contains(paramDevice)) {
			HashSet localHashSet = (HashSet) this.clients.clone();
			Iterator localIterator = localHashSet.iterator();
			while (true) {
				if (!localIterator.hasNext())
					return;
				Device localDevice = (Device) localIterator.next();
				if (!localDevice.equals(paramDevice))
					continue;
				if (paramInt > 0)
					localDevice.cid = paramInt;
				if (paramString != null)
					localDevice.status = paramString;
				if (paramArrayList != null)
					localDevice.options = paramArrayList;
				logClientList("UpdateClientStatus");
				return;
			}
		}
		if (paramInt > 0)
			paramDevice.cid = paramInt;
		if (paramString != null)
			paramDevice.status = paramString;
		if (paramArrayList != null)
			paramDevice.options = paramArrayList;
		addClient(paramDevice);
	}

	/**
	 * Removes the option from every device that has it. Devices whose options are null are
	 * skipped.
	 */
	final void removeClientsType(String paramString) {
		SafeLog.info(TAG, "ClientSet: delClientsType+");
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device localDevice = (Device) localIterator.next();
				if ((localDevice.options == null) || (!localDevice.options.contains(paramString)))
					continue;
				localDevice.options.remove(paramString);
			}
			return;
		}

	}

	final void setClientsTypes(ArrayList paramArrayList) {
		SafeLog.info(TAG, "ClientSet: setClientsTypes+");
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device localDevice = (Device) localIterator.next();
				// Each device gets its own copy of the list, so a later per-device add or remove
				// does not change the others.
				localDevice.options = new ArrayList(paramArrayList);
			}
			logClientList("setClientsTypes");
			return;
		}
	}

	final void removeCallType(String paramString) {
		if (this.callTypes != null)
			this.callTypes.remove(paramString);
	}

	/**
	 * callTypes is created lazily and never holds the same type twice.
	 */
	final void addCallType(String paramString) {
		if (this.callTypes == null)
			this.callTypes = new ArrayList();
		if (!this.callTypes.contains(paramString)) {
			this.callTypes.add(paramString);
		}
	}

	/**
	 * Returns false when exactly one call type is recorded, even if that type is "camera" or
	 * "sketch". It returns true only when there are several types and camera or sketch is among
	 * them.
	 */
	final boolean hasCameraOrSketch() {
		boolean result = false;
		if (this.callTypes != null) {
			if (this.callTypes.size() != 1) {
				if (this.callTypes.contains("camera"))
					result = true;
				else if (this.callTypes.contains("sketch"))
					result = true;
			}
		}
		return result;
	}

	final boolean hasCallType(String paramString) {
		if (this.callTypes == null)
			return false;
		return this.callTypes.contains(paramString);
	}

	final void setCallTypes(ArrayList paramArrayList) {
		this.callTypes = paramArrayList;
	}

	final int getCallTypeCount() {
		if (this.callTypes == null) {
			return 0;
		}
		return this.callTypes.size();
	}

	/**
	 * The cidAssigned flag is set here, and isReady() needs it.
	 */
	final void setClientId(int paramInt) {
		this.cidAssigned = true;
		this.clientId = paramInt;
	}

	final void setMode(int paramInt) {
		this.mode = paramInt;
	}

	/**
	 * Skips devices whose status is busy, rejected or failed, and devices that already have the
	 * option. A device with null options is left null; it does not get a new list.
	 */
	final void addClientsType(String paramString) {
		if (paramString == null)
			return;
		SafeLog.info(TAG, "ClientSet: addClientsType+");
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device localDevice = (Device) localIterator.next();
				if (((localDevice.status != null) && (("busy".equals(localDevice.status)) || ("rejected".equals(localDevice.status)) || ("failed".equals(localDevice.status))))
						|| (localDevice.options == null) || (localDevice.options.contains(paramString)))
					continue;
				localDevice.options.add(paramString);
			}
			logClientList("addClientsType");
			return;
		}
	}

	/**
	 * Unlike addClient, this does not replace devices that are already present and equal.
	 */
	final void addClients(HashSet paramHashSet) {
		this.clients.addAll(paramHashSet);
		logClientList("AddClientToList");
	}

	final void removeClient(Device paramDevice) {
		logStatusInfo("RemoveClientToList: ctn:" + paramDevice.ctn);
		this.clients.remove(paramDevice);
	}

	/**
	 * Removes only the first device found with this cid. It removes from the live set while
	 * walking the snapshot.
	 */
	final void removeClientByCid(int paramInt) {
		SafeLog.info(TAG, "ClientSet: RemoveClientToList+");
		logStatusInfo("RemoveClientToList: cid:" + paramInt);
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			if (!localIterator.hasNext())
				break;
			Device localDevice = (Device) localIterator.next();
			if (localDevice.cid != paramInt)
				continue;
			this.clients.remove(localDevice);
			break;
		}
		logClientList("RemoveClientToList");
	}

	final void removeClientType(Device paramDevice, String paramString) {
		SafeLog.info(TAG, "ClientSet: DelClientType+");
		if (this.clients.contains(paramDevice)) {
			HashSet localHashSet = (HashSet) this.clients.clone();
			Iterator localIterator = localHashSet.iterator();
			while (true) {
				if (!localIterator.hasNext())
					break;
				Device localDevice = (Device) localIterator.next();
				if (!localDevice.equals(paramDevice))
					continue;
				if ((paramString != null) && (localDevice.options != null) && (localDevice.options.contains(paramString)))
					localDevice.options.remove(paramString);
				logClientList("DelClientType");
				break;
			}
		}
	}

	/**
	 * For an unknown device, the option is attached (creating the list if it is null) before the
	 * device is added. For a known device with null options, nothing is added.
	 */
	final void addClientType(Device paramDevice, String paramString) {
		SafeLog.info(TAG, "ClientSet: AddClientType+");
		if (this.clients.contains(paramDevice)) {
			HashSet localHashSet = (HashSet) this.clients.clone();
			Iterator localIterator = localHashSet.iterator();
			while (true) {
				if (!localIterator.hasNext())
					break;
				Device localDevice = (Device) localIterator.next();
				if (!localDevice.equals(paramDevice))
					continue;
				if ((paramString != null) && (localDevice.options != null) && (!localDevice.options.contains(paramString)))
					localDevice.options.add(paramString);
				logClientList("AddClientType");
				break;
			}
		} else {
			if (paramString != null) {
				if (paramDevice.options == null)
					paramDevice.options = new ArrayList();
				paramDevice.options.add(paramString);
			}
			addClient(paramDevice);
		}
	}

	/**
	 * A null list means no change. It does not mean "remove everything".
	 */
	final void removeClientTypesExcept(ArrayList paramArrayList) {
		SafeLog.info(TAG, "ClientSet: delClientsTypesAnd+");
		if (paramArrayList == null)
			return;
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator1 = localHashSet.iterator();
		while (true) {
			while (localIterator1.hasNext()) {
				Device localDevice = (Device) localIterator1.next();
				if (localDevice.options == null) {
					continue;
				}
				// The loop walks a copy of the options so it can remove from the device's own list
				// without breaking iteration.
				ArrayList localArrayList = (ArrayList) localDevice.options.clone();
				Iterator localIterator2 = localArrayList.iterator();
				while (true) {
					if (!localIterator2.hasNext())
						break;
					String str = (String) localIterator2.next();
					if (paramArrayList.contains(str)) {
						continue;
					}
					localDevice.options.remove(str);
				}
			}
			return;
		}

	}

	final Device getDeviceByCid(int paramInt) {
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device localDevice = (Device) localIterator.next();
				if (localDevice.cid != paramInt) {
					continue;
				}
				return localDevice;
			}
			logStatusWarn("getDevice, invalid cid=" + paramInt);
			return null;
		}
	}

	final String getDeviceCtn(int paramInt) {
		SafeLog.info(TAG, "ClientSet: getDeviceCtn+");
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device localDevice = (Device) localIterator.next();
				if (localDevice.cid != paramInt)
					continue;
				return localDevice.ctn;
			}
			logStatusWarn("getDevice, invalid cid=" + paramInt);
			return null;
		}
	}

	final Device getDeviceByCtn(String paramString) {
		SafeLog.info(TAG, "ClientSet: getDeviceByCtn+");
		if (paramString != null) {
			HashSet localHashSet = (HashSet) this.clients.clone();
			Iterator localIterator = localHashSet.iterator();
			while (true) {
				while (localIterator.hasNext()) {
					Device localDevice = (Device) localIterator.next();
					if (!paramString.equals(localDevice.ctn))
						continue;
					return localDevice;
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns -1 when the device is not in the list.
	 */
	final int getClientId(Device paramDevice) {
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device localDevice = (Device) localIterator.next();
				if (!localDevice.equals(paramDevice))
					continue;
				SafeLog.info(TAG, "ClientSet: getClientId:" + localDevice.cid);
				return localDevice.cid;
			}
			logStatusWarn("getClientId, invalid device =" + paramDevice);
			return -1;
		}
	}

	final Device getDevice(Device paramDevice) {
		SafeLog.info(TAG, "ClientSet: getDevice+");
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device localDevice = (Device) localIterator.next();
				if (!localDevice.equals(paramDevice))
					continue;
				return localDevice;
			}
			return null;
		}
	}

	final boolean isReconnect() {
		return this.reconnect;
	}

	/**
	 * Setting the flag schedules two tasks. At 5000 ms AgentStateTask replays the recorded agent
	 * state. At 9000 ms ReconnectResetTask clears the reconnect flags and messages. Nothing
	 * cancels earlier tasks, so each call adds its own pair.
	 */
	final void setReconnect(boolean paramBoolean, String paramString) {
		this.reconnect = paramBoolean;
		this.agentMessage = paramString;
		SafeLog.info(TAG, "set isReconnect:" + paramBoolean + ", agnetMsg:" + this.agentState);
		if (paramBoolean) {
			this.reconnectPending = true;
			this.service.getHandler().postDelayed(new AgentStateTask(this), 5000L);
			this.service.getHandler().postDelayed(new ReconnectResetTask(this), 9000L);
		} else {
			this.pendingMessage = null;
		}
	}

	final boolean isReconnectPending() {
		return this.reconnectPending;
	}

	/**
	 * All four conditions must hold: ready, cid assigned, active, and not closed.
	 */
	final boolean isReady() {
		return (this.ready) && (this.cidAssigned) && (this.active) && (!this.closed);
	}

	/**
	 * True as soon as one device has status "requested" or "accepted".
	 */
	final boolean hasActiveClients() {
		SafeLog.info(TAG, "ClientSet: isClientsActive+");
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device localDevice = (Device) localIterator.next();
				if ((localDevice.status == null) || (
						!localDevice.status.equals("requested")) && (!localDevice.status.equals("accepted")))
					continue;
				return true;
			}
			return false;
		}
	}

	final void setClientStatus(Device paramDevice, String paramString) {
		Device localDevice = getDevice(paramDevice);
		if (localDevice != null) {
			localDevice.status = paramString;
		} else {
			paramDevice.status = paramString;
			addClient(paramDevice);
		}
		logClientList("setClientStatus");
	}

	/**
	 * The host always has cid 1 and status "host".
	 */
	final void setClientHost(Device paramDevice) {
		paramDevice.status = "host";
		paramDevice.cid = 1;
		addClient(paramDevice);
		logClientList("setClientHost");
	}

	final void logClientList(String paramString) {
		SafeLog.info(TAG, "[ClientList +] " + paramString);
		try {
			if (this.clients != null) {
				this.clients.clone();
				// This walks the live set, not a copy. The catch keeps a logging failure from
				// reaching the caller.
				Iterator localIterator = this.clients.iterator();
				while (localIterator.hasNext()) {
					Device localDevice = (Device) localIterator.next();
					if (localDevice.options == null) {
						SafeLog.info(TAG, String.format("clist: cid:%d, %s, {null}", new Object[] { Integer.valueOf(localDevice.cid), localDevice.toString() }));
						continue;
					}
					SafeLog.info(TAG, String.format("clist: cid:%d, %s, {%s}", new Object[] { Integer.valueOf(localDevice.cid), localDevice.toString(), localDevice.options.toString() }));
				}
			}
		} catch (Exception localException) {
			SafeLog.error(TAG, SafeLog.getStackTrace(localException));
		}
		SafeLog.info(TAG, "[ClientList -] " + paramString);
	}
}
