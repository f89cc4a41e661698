/*
 * Identifies a device by its ctn and uuid and carries a cid, a status text and an options list.
 * Equality and hashing use only ctn and uuid, so two instances with the same pair are equal
 * whatever their cid, status or options.
 */
package com.priralio.rms.message;

import java.util.ArrayList;

public final class Device {
	public String ctn;
	public String uuid;
	public int cid = -1;
	public String status;
	public ArrayList options;

	/**
	 * cid keeps its field default of -1 here.
	 */
	public Device(String ctn, String uuid) {
		this.ctn = ctn;
		this.uuid = uuid;
		this.options = null;
		this.status = "";
	}

	public Device(String ctn, String uuid, int cid,
			String status, ArrayList options) {
		this.ctn = ctn;
		this.uuid = uuid;
		this.options = options;
		this.status = status;
		this.cid = cid;
	}

	public Device(String ctn) {
		this.ctn = ctn;
		this.uuid = "";
		this.options = null;
		this.status = "";
	}

	public static int hashKey(String ctn, String uuid) {
		int i;
		if (ctn == null)
			i = 0;
		else
			i = ctn.hashCode();
		// Combines the two hashes as 31 * (31 + h(ctn)) + h(uuid), with null counting as 0; with
		// both values null the key is 961.
		int j = 31 * (i + 31);
		int k = 0;
		if (uuid != null)
			k = uuid.hashCode();
		return j + k;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null)
			return false;
		if (getClass() != other.getClass())
			return false;
		Device device = (Device) other;
		if (this.ctn == null) {
			if (device.ctn != null)
				return false;
		} else if (!this.ctn.equals(device.ctn))
			return false;
		if (this.uuid == null) {
			if (device.uuid != null)
				return false;
		} else if (!this.uuid.equals(device.uuid))
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		return hashKey(this.ctn, this.uuid);
	}

	@Override
	public final String toString() {
		return "Device [ctn=" + this.ctn + ", uuid=" + this.uuid + ", cid="
				+ this.cid + ", status=" + this.status + "]";
	}

}
