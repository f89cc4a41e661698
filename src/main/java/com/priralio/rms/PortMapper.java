/*
 * Keeps a UPnP gateway used to add UDP port mappings for one local address under mappingName.
 * start resets state, stores the callback and address, and launches a UpnpScanThread on this
 * mapper. Until a gateway is stored, isReady is false and addMapping fails.
 */
package com.priralio.rms;

import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.bitlet.weupnp.GatewayDevice;

public final class PortMapper {

	GatewayDevice upnpService = null;
	InetAddress address = null;
	String mappingName = "MAP";
	MappingCallback callback = null;
	List pendingMappings = new ArrayList();

	PortMapper(String mappingName) {
		this.mappingName = mappingName;
	}

	public final synchronized void clear() {
		pendingMappings.clear();
		upnpService = null;
	}

	public final synchronized void start(MappingCallback cb, InetAddress addr) {
		callback = cb;
		pendingMappings.clear();
		upnpService = null;
		address = addr;
		// weupnp's XMLReaderFactory finds no SAX parser on Android unless this names one
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		new UpnpScanThread(this).start();
	}

	/**
	 * Returns false without a gateway, when the gateway declines the mapping, or when the call
	 * throws (logged); start must have set address first.
	 */
	public final boolean addMapping(int externalPort, int internalPort) {
		if(upnpService == null) {
			return false;
		}
		else {
			try {
				if(upnpService.addPortMapping(externalPort, internalPort, address.getHostAddress(), "UDP", mappingName)) {
					Log.i("RMS", "UpnpPortMapper == Portmapping ("+mappingName+":UDP:"+externalPort+"=>"+internalPort+") added");
					return true;
				}
			}
			catch(Exception e) {
				Log.e("RMS", "UpnpPortMapper addPortMapping failed..."+e);
			}
		}
		return false;
	}

	public final boolean isReady() {
		return upnpService != null;
	}
}
