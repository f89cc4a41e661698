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
	 * Keys are Device.hashKey values. Two pairs with the same hash share one slot, and lookups
	 * never compare ctn or uuid.
	 */
	protected HashMap devices = new HashMap();

	private static void log(String paramString) {
		Log.d("RMS", "DeviceList : " + paramString);
	}

	/**
	 * A new device gets cid -1 and the given status. For an existing device, a null status leaves
	 * its current status unchanged.
	 */
	public final void addOrUpdate(String paramString1, String paramString2,
			String paramString3) {
		Device localDevice = findDevice(paramString1, paramString2);
		if (localDevice == null) {
			localDevice = new Device(paramString1, paramString2, -1,
					paramString3, null);
			add(localDevice);
		} else if (paramString3 != null)
			localDevice.status = paramString3;
	}

	/**
	 * Overwrites the status of each passed Device in place. A later entry with the same key
	 * replaces an earlier one.
	 */
	public final void addAll(List paramList, String paramString) {
		Iterator localIterator = paramList.iterator();
		while (localIterator.hasNext()) {
			Device localDevice = (Device) localIterator.next();
			localDevice.status = paramString;
			Device localDevice2 = (Device) devices.put(
					Integer.valueOf(localDevice.hashCode()), localDevice);
			if (localDevice2 != null)
				log("overwrite: " + localDevice2 + " => " + localDevice);
		}
	}

	public final Device findDevice(Device paramDevice) {
		return findDevice(paramDevice.ctn, paramDevice.uuid);
	}

	/**
	 * The result shares the same Device objects, so a status change through either list shows in
	 * both. A null argument throws, and devices with null status never match.
	 */
	public final DeviceList filterByStatus(String paramString) {
		DeviceList localDeviceList = new DeviceList();
		Iterator localIterator = this.devices.values().iterator();
		while (localIterator.hasNext()) {
			Device localDevice = (Device) localIterator.next();
			if (paramString.equals(localDevice.status))
				localDeviceList.add(localDevice);
		}
		return localDeviceList;
	}

	/**
	 * Iterates a snapshot, but the Device objects inside are the ones stored in the map.
	 */
	public final void setStatusForAll(String paramString) {
		Iterator localIterator = allDevices().iterator();
		while (localIterator.hasNext())
			((Device) localIterator.next()).status = paramString;
	}

	public final boolean isEmpty() {
		return this.devices.isEmpty();
	}

	/**
	 * Replaces any device stored under the same key and logs the replaced one.
	 */
	public final void add(Device paramDevice) {
		Device localDevice = (Device) this.devices.put(
				Integer.valueOf(paramDevice.hashCode()), paramDevice);
		if (localDevice != null)
			log("overwrite: " + localDevice + " => " + paramDevice);
	}

	public final boolean contains(String paramString1, String paramString2) {
		return this.devices.containsKey(Integer.valueOf(Device.hashKey(
				paramString1, paramString2)));
	}

	public final int size() {
		return this.devices.size();
	}

	public final Device removeDevice(String paramString1, String paramString2) {
		Device localDevice = (Device) this.devices
				.remove(Integer.valueOf(Device.hashKey(paramString1,
						paramString2)));
		if (localDevice == null)
			log("cannot remove Device [ctn=" + paramString1 + ", uuid="
					+ paramString2 + "]");
		else
			log("remove " + localDevice);
		return localDevice;
	}

	/**
	 * Logs a miss and returns null. It never throws for an absent pair.
	 */
	public final Device findDevice(String paramString1, String paramString2) {
		Device localDevice = (Device) this.devices.get(Integer.valueOf(Device
				.hashKey(paramString1, paramString2)));
		if (localDevice == null)
			log("cannot find Device [ctn=" + paramString1 + ", uuid="
					+ paramString2 + "]");
		return localDevice;
	}

	/**
	 * A new list each call, so changing it leaves the map alone. The Device objects are not
	 * copied.
	 */
	public final Collection allDevices() {
		return new ArrayList(this.devices.values());
	}

	@Override
	public final String toString() {
		return "DeviceList [map=" + this.devices + "]";
	}
};
