/*
 * Finds a UPnP internet gateway on the local network and removes old port mappings left under the
 * manager's mapping name for this device's address. run tries three SSDP search targets in turn
 * and keeps the first gateway whose description loads and reports connected, storing it in
 * manager.upnpService. It then walks the gateway's mapping table, deleting matching entries and
 * collecting the rest in manager.pendingMappings. Finally it calls manager.callback, which happens
 * only when a gateway was found.
 */
package com.priralio.rms;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.PortMappingEntry;

import android.util.Log;

import java.io.FileNotFoundException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

final class UpnpScanThread extends Thread {
	final PortMapper manager;

	UpnpScanThread(PortMapper manager) {
		super();

		this.manager = manager;
	}

	@Override
	public final void run() {
		super.run();

		// Try to discover internet gateway device
		for (String target: new String[] { "urn:schemas-upnp-org:service:WANIPConnection:1",
				"urn:schemas-upnp-org:device:InternetGatewayDevice:1",
				"urn:schemas-upnp-org:service:WANPPPConnection:1" }) {

			// Targets are tried in order, and the first one that yields a gateway stops the
			// search, so later targets are never sent.
			GatewayDevice upnpService = scanTarget(target);

			if (upnpService != null) {
				manager.upnpService = upnpService;

				break;
			}
		}

		// If no gateway device is known, do nothing
		if (manager.upnpService == null) {
			Log.i("RMS", "UPnP gateway device not found");
		}
		else {
			// Loop through existing port mapping entries trying to delete
			try {
				while (true) {
					PortMappingEntry mapping = new PortMappingEntry();
					// The index is the number of entries kept so far. A deleted entry does not
					// advance it, so the same index is asked for again after a deletion. The loop
					// ends when the gateway reports no entry at that index, or on the first
					// exception.
					boolean hasMore = manager.upnpService.getGenericPortMappingEntry(manager.pendingMappings.size(), mapping);

					if (!hasMore) {
						break;
					}

					// Check whether this entry was a port mapping created by our user agent with same client address
					if ((mapping.getPortMappingDescription().compareTo(manager.mappingName) == 0)
						&& (mapping.getInternalClient().compareTo(manager.address.getHostAddress()) == 0)) {

						manager.upnpService.deletePortMapping(mapping.getExternalPort(), mapping.getProtocol());

						Log.v("RMS", "UPnP == Portmapping ("
							+ mapping.getPortMappingDescription() + ":" + mapping.getProtocol() + ":" + mapping.getExternalPort() + "=>" + mapping.getInternalPort() + ") deleted");
					}
					else {
						manager.pendingMappings.add(mapping);
					}
				}
			}
			catch (Exception ex) {
				Log.d("RMS", "UPnP ScanThread exception");
			}

			if (manager.callback != null) {
				manager.callback.onComplete();
			}
		}
	}

	private GatewayDevice scanTarget(String target) {

		final String service = RmsApplication.getDefaultPreferences().getString("ssdp_address", "239.255.255.250");
		final int servicePort = Integer.parseInt(RmsApplication.getDefaultPreferences().getString("ssdp_port", "1900"));
		final int timeout = 1000;
		// Receive buffer of 1536 bytes; DatagramPacket cuts longer replies to that length.
		final int sopts = 1536;

		final String header
			= "M-SEARCH * HTTP/1.1\r\n"
			+ "HOST: " + service + ":" + servicePort + "\r\n"
			+ "MAN: \"ssdp:discover\"\r\n"
			+ "MX: 1\r\n"
			+ "ST: " + target;

		final String extra = "\r\n\r\n";

		// The request ends with a blank line, as HTTP-style headers require.
		String soapRequest = header + extra;

		DatagramSocket dgsock = null;
		GatewayDevice upnpService = null;

		try {

			// Bound to the manager's local address with a system-chosen port; replies to the
			// search come back to this socket.
			dgsock = new DatagramSocket(new InetSocketAddress(manager.address, 0));

			byte[] soapBuffer = soapRequest.getBytes();
			DatagramPacket sendPacket = new DatagramPacket(soapBuffer, soapBuffer.length);

			sendPacket.setAddress(InetAddress.getByName(service));
			sendPacket.setPort(servicePort);

			dgsock.send(sendPacket);
			// Each receive waits up to 1000 ms, and the timer restarts on every call. Unusable
			// replies therefore keep the loop listening until a full second passes with no packet.
			dgsock.setSoTimeout(timeout);

			while (true) {

				DatagramPacket receivePacket = new DatagramPacket(new byte[sopts], sopts);

				try {

					dgsock.receive(receivePacket);

					byte[] array = new byte[receivePacket.getLength()];

					System.arraycopy(receivePacket.getData(), 0, array, 0, array.length);

					String receiveString = new String(array);

					// A reply that yields no connected gateway returns null and the loop keeps
					// reading. An exception thrown while parsing is caught below and also
					// continues the loop.
					upnpService = parseReply(receiveString);

					if (upnpService != null) {
						break;
					}
				}
				catch (SocketTimeoutException ex) {
					Log.d("RMS", "UPnP scanTarget timeout");
					break;
				}
				catch (Exception ex) {
					Log.d("RMS", "UPnP scanTarget exception " + ex);
					continue;
				}
			}

		}
		catch (Exception ex) {
			// A failure while creating the socket or sending ends the scan for this target. The
			// finally block closes the socket on every path.
			Log.d("RMS", "UPnP scanTarget exception " + ex);
		}
		finally {
			if (dgsock != null) {
				dgsock.close();
			}
		}

		return upnpService;
	}

	/**
	 * Reads the LOCATION and ST headers of one reply. Returns null unless the follow-up calls
	 * succeed and isConnected() returns true.
	 */
	private static GatewayDevice parseReply(String input) {
		GatewayDevice upnpService = new GatewayDevice();

		// Lines are split on newlines and trimmed, which also strips the carriage return of CRLF
		// line endings.
		StringTokenizer lines = new StringTokenizer(input, "\n");

		while (lines.hasMoreTokens()) {

			String line = lines.nextToken();
			line = line.trim();

			if (line.isEmpty()) {
				continue;
			}

			if (line.startsWith("HTTP/1.")) {
				continue;
			}

			// The key is the text before the first colon, so a LOCATION value such as a URL keeps
			// its own colons. A line with no colon makes substring throw, which scanTarget's inner
			// catch treats as a bad reply.
			String key = line.substring(0, line.indexOf(':'));
			String val = null;

			// A header with nothing after the colon leaves val null.
			if (line.length() > (key.length() + 1)) {
				val = line.substring(key.length() + 1);
			}

			key = key.trim();

			if (val != null) {
				val = val.trim();
			}

			if (key.compareToIgnoreCase("location") == 0) {
				upnpService.setLocation(val);
			}
			else if (key.compareToIgnoreCase("st") == 0) {
				upnpService.setSt(val);
			}
		}

		try {
			upnpService.loadDescription();  // Parse service info from UPnP service device description web page

			if (upnpService.isConnected()) {
				return upnpService;
			}
		}
		catch (FileNotFoundException ex) {
			Log.d("RMS", "UPnP parseReply page not found");
		}
		catch (Exception ex) {
			Log.d("RMS", "UPnP parseReply exception " + ex);
		}

		return null;
	}
}
