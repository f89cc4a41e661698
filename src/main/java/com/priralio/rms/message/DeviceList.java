/*
 * Holds devices in a map keyed by Device.hashKey(ctn, uuid) and offers add, lookup, removal,
 * status updates and filtering by status. Lookups compare only that integer key and never call
 * Device.equals. A device whose key matches an existing entry replaces that entry, and the
 * replacement is logged.
 */
package com.priralio.rms.message;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class DeviceList {
	protected static boolean debug = false;
	/**
	 * Raw map from an Integer key to a Device; each key is the device's hashCode, which equals
	 * hashKey of its ctn and uuid.
	 */
	protected HashMap devices = new HashMap();

	private static void log(String msg) {
		Log.d("RMS", "DeviceList : " + msg);
	}

	public final void addOrUpdate(String ctn, String uuid,
			String status) {
		// A null status leaves an existing device's status unchanged, while a new device gets cid
		// -1 and the given status as it is, even when that status is null.
		Device localDevice = findDevice(ctn, uuid);
		if (localDevice == null) {
			localDevice = new Device(ctn, uuid, -1,
					status, null);
			add(localDevice);
		} else if (status != null)
			localDevice.status = status;
	}

	public final void addAll(List list, String status) {
		Iterator localIterator = list.iterator();
		while (localIterator.hasNext()) {
			Device localDevice = (Device) localIterator.next();
			// The status is written onto the caller's own Device objects before they are stored.
			localDevice.status = status;
			Device replaced = (Device) devices.put(
					Integer.valueOf(localDevice.hashCode()), localDevice);
			if (replaced != null)
				log("overwrite: " + replaced + " => " + localDevice);
		}
	}

	public final Device findDevice(Device device) {
		return findDevice(device.ctn, device.uuid);
	}

	public final DeviceList filterByStatus(String status) {
		DeviceList localDeviceList = new DeviceList();
		Iterator localIterator = this.devices.values().iterator();
		while (localIterator.hasNext()) {
			Device localDevice = (Device) localIterator.next();
			// equals is called on the argument, so a null status throws; the result shares the
			// same Device objects, so changing one there also changes it here.
			if (status.equals(localDevice.status))
				localDeviceList.add(localDevice);
		}
		return localDeviceList;
	}

	public final void setStatusForAll(String status) {
		Iterator localIterator = allDevices().iterator();
		while (localIterator.hasNext())
			((Device) localIterator.next()).status = status;
	}

	public final boolean isEmpty() {
		return this.devices.isEmpty();
	}

	public final void add(Device device) {
		Device localDevice = (Device) this.devices.put(
				Integer.valueOf(device.hashCode()), device);
		if (localDevice != null)
			log("overwrite: " + localDevice + " => " + device);
	}

	public final boolean contains(String ctn, String uuid) {
		return this.devices.containsKey(Integer.valueOf(Device.hashKey(
				ctn, uuid)));
	}

	public final int size() {
		return this.devices.size();
	}

	public final Device removeDevice(String ctn, String uuid) {
		Device localDevice = (Device) this.devices
				.remove(Integer.valueOf(Device.hashKey(ctn,
						uuid)));
		// Returns null when no entry has that key.
		if (localDevice == null)
			log("cannot remove Device [ctn=" + ctn + ", uuid="
					+ uuid + "]");
		else
			log("remove " + localDevice);
		return localDevice;
	}

	public final Device findDevice(String ctn, String uuid) {
		Device localDevice = (Device) this.devices.get(Integer.valueOf(Device
				.hashKey(ctn, uuid)));
		if (localDevice == null)
			log("cannot find Device [ctn=" + ctn + ", uuid="
					+ uuid + "]");
		return localDevice;
	}

	public final Collection allDevices() {
		// Returns a new list on each call, so callers can change the list without touching the
		// map, though the Device objects in it are shared.
		return new ArrayList(this.devices.values());
	}

	@Override
	public final String toString() {
		return "DeviceList [map=" + this.devices + "]";
	}
};
