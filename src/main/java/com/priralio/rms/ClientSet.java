/*
 * Holds one session's connection flags and the set of known Device entries, each matched by Device
 * equality and carrying a cid, a status and an option list of types. Most loops clone the set
 * first and walk the copy, so removing from the live set mid-loop does not break iteration. The
 * clone is shallow, so the Device objects are still shared and are edited in place. Separate
 * callTypes track the session-wide types. setReconnect opens a timed reconnect window that
 * AgentStateTask and ReconnectResetTask later act on through the service's handler.
 */
package com.priralio.rms;

import com.priralio.rms.message.Device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

final class ClientSet {
	final RmsService service;
	/**
	 * Live set of Device entries. Under HashSet rules, adding a device equal to a stored one keeps
	 * the old element unless it is removed first, as addClient does.
	 */
	HashSet clients;
	static String TAG = "RMS";
	boolean started;
	boolean ready;
	boolean serviceBound;
	boolean cidAssigned;
	/**
	 * Stays 0 until setClientId runs. cidAssigned tells an assigned 0 apart from the reset value.
	 */
	int clientId;
	boolean active;
	boolean closed;
	/**
	 * Not cleared by reset.
	 */
	int mode;
	boolean requested;
	boolean disconnecting;
	boolean resetPending;
	int count;
	/**
	 * Session-wide call types. Null means none, and getCallTypeCount then reports 0.
	 */
	ArrayList callTypes;
	private boolean muted = false;
	boolean reconnect = false;
	boolean reconnectPending = false;
	/**
	 * Read by AgentStateTask, which acts on PAUSED or RESUMED and then sets it back to NONE.
	 */
	public AgentState agentState;
	String agentMessage;
	/**
	 * Cleared by setReconnect(false) and ReconnectResetTask. No method in this class assigns it a
	 * value.
	 */
	String pendingMessage;
	int retryCount;

	/**
	 * Both helpers prefix the text with RmsConnectionStatus. Info goes out at debug level and
	 * warnings at error level.
	 */
	private static void logStatusInfo(String message) {
		SafeLog.debug(TAG, String.format("RmsConnectionStatus %s", new Object[] { message }));
	}

	private static void logStatusWarn(String message) {
		SafeLog.error(TAG, String.format("RmsConnectionStatus %s", new Object[] { message }));
	}

	ClientSet(RmsService service) {
		this.agentState = AgentState.NONE;
		this.agentMessage = null;
		this.pendingMessage = null;
		this.retryCount = 0;
		this.clients = new HashSet();
		this.service = service;
		// clients must already exist here because reset clears it.
		reset();
	}

	/**
	 * Returns the session to its unstarted state and empties the client set. mode, muted, the
	 * reconnect flags, agentState and both messages keep their values.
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
	 * Counts devices whose options contain type and whose status is non-null and not host.
	 * Example: a host with [camera], an accepted device with [camera] and a device with null
	 * status and [camera] give 1.
	 */
	final int getUsedTypeCount(String type) {
		SafeLog.info(TAG, "ClientSet: getUsedTypeCount+");
		int i = 0;
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device client = (Device) localIterator.next();
				if ((client.options != null) && (client.options.contains(type))) {
					if ((client.status != null) && (!client.status.equals("host"))) {
							i++;
							continue;
					}
				}
			}
			return i;
		}

	}

	/**
	 * Unlike getUsedTypeCount, a host entry counts here. Only the device whose ctn equals the
	 * service's own number is left out, and any non-null status counts.
	 */
	final int getUsedTypeCountForOthers(String type) {
		SafeLog.info(TAG, "ClientSet: getUsedTypeCountForOthers+");
		int i = 0;
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device client = (Device) localIterator.next();
				if (client.ctn.equals(this.service.getOwnNumber()))
					continue;
				if ((client.options != null) && (client.options.contains(type))) {
					if (client.status != null) {
						i++;
						continue;
					}
				}
			}
			return i;
		}

	}

	/**
	 * Matches with status.equals, so a device whose status is null never matches a
	 * non-null argument.
	 */
	final ArrayList getClientsByStatus(String status) {
		// status must be non-null because it is the receiver of equals. An empty set gives an
		// empty list.
		if (this.clients == null)
			return null;
		SafeLog.info(TAG, "ClientSet: getClientsByStatus+");
		ArrayList result = new ArrayList();
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device client = (Device) localIterator.next();
				if (!status.equals(client.status))
					continue;
				result.add(client);
			}
			return result;
		}
	}

	/**
	 * Removing first lets the passed instance replace an equal stored one, since HashSet.add keeps
	 * the old element. The new device's cid, status and options therefore win.
	 */
	final void addClient(Device device) {
		SafeLog.info(TAG, "ClientSet:  AddClientToList+");
		if (this.clients.contains(device)) {
			logStatusInfo("AddClientToList: remove duplicated device:" + device);
			this.clients.remove(device);
		}
		this.clients.add(device);
		logClientList("AddClientToList");
	}

	/**
	 * For a known device the stored equal instance is edited, not the argument. cid is applied
	 * only when above 0, and status and options only when non-null, so a caller can change one
	 * field. An unknown device gets the same fields set on the argument and is added.
	 */
	final void updateClientStatus(Device device, int cid, String status, ArrayList options) {
		SafeLog.info(TAG, "ClientSet: UpdateClientStatus+");
		if (this.clients.contains(device)) {
			HashSet localHashSet = (HashSet) this.clients.clone();
			Iterator localIterator = localHashSet.iterator();
			while (true) {
				if (!localIterator.hasNext())
					return;
				Device client = (Device) localIterator.next();
				if (!client.equals(device))
					continue;
				if (cid > 0)
					client.cid = cid;
				if (status != null)
					client.status = status;
				if (options != null)
					client.options = options;
				logClientList("UpdateClientStatus");
				return;
			}
		}
		if (cid > 0)
			device.cid = cid;
		if (status != null)
			device.status = status;
		if (options != null)
			device.options = options;
		addClient(device);
	}

	/**
	 * Strips type from each device's option list. Devices with null options are left alone.
	 */
	final void removeClientsType(String type) {
		SafeLog.info(TAG, "ClientSet: delClientsType+");
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device client = (Device) localIterator.next();
				if ((client.options == null) || (!client.options.contains(type)))
					continue;
				client.options.remove(type);
			}
			return;
		}

	}

	/**
	 * Each device gets its own copy of types, so later per-device adds or removes do not reach the
	 * others. types must be non-null for the ArrayList copy.
	 */
	final void setClientsTypes(ArrayList types) {
		SafeLog.info(TAG, "ClientSet: setClientsTypes+");
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device client = (Device) localIterator.next();
				client.options = new ArrayList(types);
			}
			logClientList("setClientsTypes");
			return;
		}
	}

	/**
	 * Does nothing while callTypes is null.
	 */
	final void removeCallType(String type) {
		if (this.callTypes != null)
			this.callTypes.remove(type);
	}

	/**
	 * Creates the list on first use and ignores duplicates.
	 */
	final void addCallType(String type) {
		if (this.callTypes == null)
			this.callTypes = new ArrayList();
		if (!this.callTypes.contains(type)) {
			this.callTypes.add(type);
		}
	}

	/**
	 * True only when callTypes has a size other than 1 and includes camera or sketch. [camera,
	 * voice] gives true, while [camera] alone, an empty list or null gives false.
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

	final boolean hasCallType(String type) {
		if (this.callTypes == null)
			return false;
		return this.callTypes.contains(type);
	}

	/**
	 * Stores the given list itself, so later addCallType and removeCallType edit the caller's
	 * list.
	 */
	final void setCallTypes(ArrayList callTypes) {
		this.callTypes = callTypes;
	}

	final int getCallTypeCount() {
		if (this.callTypes == null) {
			return 0;
		}
		return this.callTypes.size();
	}

	/**
	 * Marks the id as assigned, which isReady requires.
	 */
	final void setClientId(int clientId) {
		this.cidAssigned = true;
		this.clientId = clientId;
	}

	final void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Adds type to each device that already has an option list, lacks type and is not busy,
	 * rejected or failed. Devices with null options are not given a list.
	 */
	final void addClientsType(String type) {
		if (type == null)
			return;
		SafeLog.info(TAG, "ClientSet: addClientsType+");
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device client = (Device) localIterator.next();
				if (((client.status != null) && (("busy".equals(client.status)) || ("rejected".equals(client.status)) || ("failed".equals(client.status))))
						|| (client.options == null) || (client.options.contains(type)))
					continue;
				client.options.add(type);
			}
			logClientList("addClientsType");
			return;
		}
	}

	/**
	 * Unlike addClient, addAll skips devices equal to stored ones, so those stored entries keep
	 * their fields.
	 */
	final void addClients(HashSet devices) {
		this.clients.addAll(devices);
		logClientList("AddClientToList");
	}

	final void removeClient(Device device) {
		logStatusInfo("RemoveClientToList: ctn:" + device.ctn);
		this.clients.remove(device);
	}

	/**
	 * Removes only one device with this cid, whichever the clone's iteration reaches first.
	 * Removing from the live set works because the loop walks the clone.
	 */
	final void removeClientByCid(int cid) {
		SafeLog.info(TAG, "ClientSet: RemoveClientToList+");
		logStatusInfo("RemoveClientToList: cid:" + cid);
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			if (!localIterator.hasNext())
				break;
			Device client = (Device) localIterator.next();
			if (client.cid != cid)
				continue;
			this.clients.remove(client);
			break;
		}
		logClientList("RemoveClientToList");
	}

	/**
	 * An unknown device, a null type or null options leaves everything unchanged.
	 */
	final void removeClientType(Device device, String type) {
		SafeLog.info(TAG, "ClientSet: DelClientType+");
		if (this.clients.contains(device)) {
			HashSet localHashSet = (HashSet) this.clients.clone();
			Iterator localIterator = localHashSet.iterator();
			while (true) {
				if (!localIterator.hasNext())
					break;
				Device client = (Device) localIterator.next();
				if (!client.equals(device))
					continue;
				if ((type != null) && (client.options != null) && (client.options.contains(type)))
					client.options.remove(type);
				logClientList("DelClientType");
				break;
			}
		}
	}

	/**
	 * A known device gains type only if its option list already exists. An unknown device gets a
	 * list created if needed, takes type without a duplicate check and is stored through
	 * addClient.
	 */
	final void addClientType(Device device, String type) {
		SafeLog.info(TAG, "ClientSet: AddClientType+");
		if (this.clients.contains(device)) {
			HashSet localHashSet = (HashSet) this.clients.clone();
			Iterator localIterator = localHashSet.iterator();
			while (true) {
				if (!localIterator.hasNext())
					break;
				Device client = (Device) localIterator.next();
				if (!client.equals(device))
					continue;
				if ((type != null) && (client.options != null) && (!client.options.contains(type)))
					client.options.add(type);
				logClientList("AddClientType");
				break;
			}
		} else {
			if (type != null) {
				if (device.options == null)
					device.options = new ArrayList();
				device.options.add(type);
			}
			addClient(device);
		}
	}

	/**
	 * Keeps in each device's options only the types listed in keptTypes, so [camera, sketch,
	 * voice] with kept [voice] becomes [voice]. The option list is cloned so entries can be
	 * removed from the original during the walk.
	 */
	final void removeClientTypesExcept(ArrayList keptTypes) {
		SafeLog.info(TAG, "ClientSet: delClientsTypesAnd+");
		if (keptTypes == null)
			return;
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device client = (Device) localIterator.next();
				if (client.options == null) {
					continue;
				}
				ArrayList types = (ArrayList) client.options.clone();
				Iterator typeIterator = types.iterator();
				while (true) {
					if (!typeIterator.hasNext())
						break;
					String type = (String) typeIterator.next();
					if (keptTypes.contains(type)) {
						continue;
					}
					client.options.remove(type);
				}
			}
			return;
		}

	}

	/**
	 * Returns the first device with this cid, or null after a warning. setClientHost always
	 * assigns cid 1 to the host.
	 */
	final Device getDeviceByCid(int cid) {
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device client = (Device) localIterator.next();
				if (client.cid != cid) {
					continue;
				}
				return client;
			}
			logStatusWarn("getDevice, invalid cid=" + cid);
			return null;
		}
	}

	/**
	 * Same lookup as getDeviceByCid, returning only the ctn.
	 */
	final String getDeviceCtn(int cid) {
		SafeLog.info(TAG, "ClientSet: getDeviceCtn+");
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device client = (Device) localIterator.next();
				if (client.cid != cid)
					continue;
				return client.ctn;
			}
			logStatusWarn("getDevice, invalid cid=" + cid);
			return null;
		}
	}

	/**
	 * A null ctn returns null without scanning. Matching uses ctn.equals, so a device with a null
	 * ctn never matches.
	 */
	final Device getDeviceByCtn(String ctn) {
		SafeLog.info(TAG, "ClientSet: getDeviceByCtn+");
		if (ctn != null) {
			HashSet localHashSet = (HashSet) this.clients.clone();
			Iterator localIterator = localHashSet.iterator();
			while (true) {
				while (localIterator.hasNext()) {
					Device client = (Device) localIterator.next();
					if (!ctn.equals(client.ctn))
						continue;
					return client;
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the stored cid, or -1 for an unknown device.
	 */
	final int getClientId(Device device) {
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device client = (Device) localIterator.next();
				if (!client.equals(device))
					continue;
				SafeLog.info(TAG, "ClientSet: getClientId:" + client.cid);
				return client.cid;
			}
			logStatusWarn("getClientId, invalid device =" + device);
			return -1;
		}
	}

	/**
	 * Returns the stored instance equal to device, which may be a different object from the
	 * argument. setClientStatus relies on this to edit the stored copy.
	 */
	final Device getDevice(Device device) {
		SafeLog.info(TAG, "ClientSet: getDevice+");
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device client = (Device) localIterator.next();
				if (!client.equals(device))
					continue;
				return client;
			}
			return null;
		}
	}

	final boolean isReconnect() {
		return this.reconnect;
	}

	/**
	 * With reconnect true, two tasks go on the service's handler: AgentStateTask at 5000 ms and
	 * ReconnectResetTask at 9000 ms. A PAUSED state reaches the pause manager at 5000 + 8000 =
	 * 13000 ms, after the reset, while RESUMED arrives at 6000 ms, before it. Passing false clears
	 * only pendingMessage and leaves reconnectPending unchanged.
	 */
	final void setReconnect(boolean reconnect, String message) {
		this.reconnect = reconnect;
		this.agentMessage = message;
		SafeLog.info(TAG, "set isReconnect:" + reconnect + ", agnetMsg:" + this.agentState);
		if (reconnect) {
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

	final boolean isReady() {
		// All four must hold: ready, a cid set through setClientId, active and not closed.
		return (this.ready) && (this.cidAssigned) && (this.active) && (!this.closed);
	}

	/**
	 * True as soon as any device's status is requested or accepted. Null statuses are skipped.
	 */
	final boolean hasActiveClients() {
		SafeLog.info(TAG, "ClientSet: isClientsActive+");
		HashSet localHashSet = (HashSet) this.clients.clone();
		Iterator localIterator = localHashSet.iterator();
		while (true) {
			while (localIterator.hasNext()) {
				Device client = (Device) localIterator.next();
				if ((client.status == null) || (
						!client.status.equals("requested")) && (!client.status.equals("accepted")))
					continue;
				return true;
			}
			return false;
		}
	}

	/**
	 * Edits the stored equal instance when one exists. Otherwise it sets status on the argument
	 * and adds it.
	 */
	final void setClientStatus(Device device, String status) {
		Device client = getDevice(device);
		if (client != null) {
			client.status = status;
		} else {
			device.status = status;
			addClient(device);
		}
		logClientList("setClientStatus");
	}

	/**
	 * Overwrites the argument's status and cid with host and 1, then addClient replaces any equal
	 * entry with it.
	 */
	final void setClientHost(Device device) {
		device.status = "host";
		device.cid = 1;
		addClient(device);
		logClientList("setClientHost");
	}

	/**
	 * Walks the live set directly. Any Exception raised while formatting is logged instead of
	 * propagating to the caller.
	 */
	final void logClientList(String label) {
		SafeLog.info(TAG, "[ClientList +] " + label);
		try {
			if (this.clients != null) {
				this.clients.clone();
				Iterator localIterator = this.clients.iterator();
				while (localIterator.hasNext()) {
					Device client = (Device) localIterator.next();
					if (client.options == null) {
						SafeLog.info(TAG, String.format("clist: cid:%d, %s, {null}", new Object[] { Integer.valueOf(client.cid), client.toString() }));
						continue;
					}
					SafeLog.info(TAG, String.format("clist: cid:%d, %s, {%s}", new Object[] { Integer.valueOf(client.cid), client.toString(), client.options.toString() }));
				}
			}
		} catch (Exception e) {
			SafeLog.error(TAG, SafeLog.getStackTrace(e));
		}
		SafeLog.info(TAG, "[ClientList -] " + label);
	}
}
