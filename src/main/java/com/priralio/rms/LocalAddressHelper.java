/*
 * Finds the device's local IPv4 addresses in three stages, stopping at the first that yields one.
 * It tries the interface carrying the default route read from /proc/net/route, then the Wi-Fi
 * connection's address, then every non-loopback IPv4 address on every interface. Any exception
 * along the way is logged and makes the result null, while finding nothing gives an empty list.
 */
package com.priralio.rms;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class LocalAddressHelper {
    private static String TAG = "RMS";

    // Interface of the default route (destination 0) in /proc/net/route
    private static String findDefaultInterface() {
        // The route table's header line also splits into many fields, but its Destination column
        // fails hex parsing and the empty catch skips it.
        for (String str : readLines("/proc/net/route")) {
            String[] split = str.split("\t");
            // Only lines with eight or more tab-separated fields are considered; shorter lines are
            // skipped.
            if (split.length > 7) {
                String interfaceName = split[0];
                try {
                    // A destination of 00000000 parses to 0 and marks the default route; the first
                    // such line wins.
                    if (((int) Long.parseLong(split[1], 16)) == 0) {
                        return interfaceName;
                    }
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    // Reads lines until the end of the file or the first empty line
    private static ArrayList<String> readLines(String path) {
        BufferedReader reader = null;
        FileInputStream stream = null;
        ArrayList<String> lines = new ArrayList<>();
        try {
            stream = new FileInputStream(path);
            DataInputStream dataStream = new DataInputStream(stream);
            reader = new BufferedReader(new InputStreamReader(dataStream));
            String line;
            // An IOException, including a missing file, ends reading silently, so the caller gets
            // the lines read so far, possibly none.
            while ((line = reader.readLine()) != null && line.length() != 0) {
                lines.add(line);
            }
        } catch (IOException e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        return lines;
    }

    static List<InetAddress> getLocalAddresses(RmsService service) {
        try {
            List<InetAddress> list = new ArrayList<>();
            String interfaceName = findDefaultInterface();
            if (interfaceName != null) {
                NetworkInterface byName = NetworkInterface.getByName(interfaceName);
                if (byName != null) {
                    Enumeration<InetAddress> inetAddresses = byName.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress address = inetAddresses.nextElement();
                        // A length of 4 keeps IPv4 only, and the default interface contributes at
                        // most its first such address.
                        if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                            list.add(address);
                            return list;
                        }
                    }
                }
            }
            if (service.isWifiConnected()) {
                int ipAddress = ((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
                if (ipAddress != 0) {
                    // The first octet is held in the lowest byte
                    list.add(InetAddress.getByName(String.format("%d.%d.%d.%d", Integer.valueOf(ipAddress & 0xff),
                            Integer.valueOf(ipAddress >> 8 & 0xff), Integer.valueOf(ipAddress >> 16 & 0xff),
                            Integer.valueOf(ipAddress >> 24 & 0xff))));
                    return list;
                }
            }
            // This last stage collects every matching address instead of stopping at the first, so
            // the list may hold several entries or none.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        list.add(address);
                    }
                }
            }
            return list;
        } catch (Exception e) {
            Log.e(TAG, "RmsService.getLocalAddress : " + Log.getStackTraceString(e));
            return null;
        }
    }
}
