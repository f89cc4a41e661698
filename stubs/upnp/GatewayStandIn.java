// Stand-in for a Wi-Fi router's UPnP internet gateway (a device), on this machine. It answers an
// SSDP M-SEARCH on its own UDP port (the app's "ssdp_address"/"ssdp_port" settings point there
// instead of the multicast group), serves the device description over HTTP and the SOAP calls that
// weupnp makes (GetStatusInfo, GetExternalIPAddress, GetGenericPortMappingEntry, DeletePortMapping,
// AddPortMapping) on a table of port mappings.
package stubs.upnp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor binds the HTTP server and the SSDP socket to free ports on the given host, then
 * starts a daemon thread that answers searches. Control calls and addMapping work on the shared
 * mappings list under the object's lock. stop closes both endpoints.
 */
public final class GatewayStandIn {
	static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
	/** Each mapping as weupnp names its fields: NewExternalPort, NewProtocol, NewInternalClient, ... */
	public final List<Map<String, String>> mappings = new ArrayList<>();
	private final DatagramSocket ssdp;
	private final HttpServer http;
	private final String host;

	public GatewayStandIn(String host) throws IOException {
		this.host = host;
		http = HttpServer.create(new InetSocketAddress(host, 0), 0);
		http.createContext("/desc.xml", ex -> reply(ex, 200, description()));
		http.createContext("/ctl", this::control);
		http.start();
		ssdp = new DatagramSocket(0, InetAddress.getByName(host));
		Thread t = new Thread(this::answerSearches, "ssdp stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int getSsdpPort() {
		return ssdp.getLocalPort();
	}

	public synchronized void addMapping(int externalPort, String protocol, String client, String description) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("NewRemoteHost", "");
		m.put("NewExternalPort", Integer.toString(externalPort));
		m.put("NewProtocol", protocol);
		m.put("NewInternalPort", Integer.toString(externalPort));
		m.put("NewInternalClient", client);
		m.put("NewEnabled", "1");
		m.put("NewPortMappingDescription", description);
		m.put("NewLeaseDuration", "0");
		mappings.add(m);
	}

	public void stop() {
		ssdp.close();
		http.stop(0);
	}

	private void answerSearches() {
		byte[] buf = new byte[1536];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ssdp.receive(p);
				String search = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(search);
				if (!search.startsWith("M-SEARCH") || !st.find()) {
					continue;
				}
				String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nST: " + st.group(1)
						+ "\r\nUSN: uuid:gateway-stand-in::" + st.group(1) + "\r\nEXT:\r\nSERVER: stand-in UPnP/1.0\r\n"
						+ "LOCATION: http://" + host + ":" + http.getAddress().getPort() + "/desc.xml\r\n\r\n";
				byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
				ssdp.send(new DatagramPacket(bytes, bytes.length, p.getSocketAddress()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private static String description() {
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
				+ "<device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
				+ "<friendlyName>gateway stand-in</friendlyName><deviceList><device>"
				+ "<deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType><serviceList><service>"
				+ "<serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
				+ "<controlURL>/cif</controlURL><eventSubURL>/evt</eventSubURL><SCPDURL>/cif.xml</SCPDURL>"
				+ "</service></serviceList><deviceList><device>"
				+ "<deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType><serviceList><service>"
				+ "<serviceType>" + SERVICE + "</serviceType><controlURL>/ctl</controlURL>"
				+ "<eventSubURL>/evt</eventSubURL><SCPDURL>/scpd.xml</SCPDURL></service></serviceList>"
				+ "</device></deviceList></device></deviceList></device></root>";
	}

	private synchronized void control(HttpExchange ex) throws IOException {
		String action = ex.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
		action = action.substring(action.indexOf('#') + 1);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> args = new LinkedHashMap<>();
		Matcher m = Pattern.compile("<(New\\w+)>([^<]*)</\\1>").matcher(body);
		while (m.find()) {
			args.put(m.group(1), m.group(2));
		}
		Map<String, String> out = new LinkedHashMap<>();
		switch (action) {
		case "GetStatusInfo":
			out.put("NewConnectionStatus", "Connected");
			break;
		case "GetExternalIPAddress":
			out.put("NewExternalIPAddress", host);
			break;
		case "GetGenericPortMappingEntry": {
			int i = Integer.parseInt(args.get("NewPortMappingIndex"));
			if (i >= mappings.size()) {
				fault(ex, 713);
				return;
			}
			out.putAll(mappings.get(i));
			break;
		}
		case "DeletePortMapping":
			if (!mappings.removeIf(e -> e.get("NewExternalPort").equals(args.get("NewExternalPort"))
					&& e.get("NewProtocol").equals(args.get("NewProtocol")))) {
				fault(ex, 714);
				return;
			}
			break;
		case "AddPortMapping":
			// Replaces any mapping with the same port and protocol whatever its client, where a
			// UPnP gateway answers error 718 when another client holds that port; the lease
			// duration stored here never expires.
			mappings.removeIf(e -> e.get("NewExternalPort").equals(args.get("NewExternalPort"))
					&& e.get("NewProtocol").equals(args.get("NewProtocol")));
			mappings.add(args);
			break;
		default:
			fault(ex, 401);
			return;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>");
		sb.append("<u:").append(action).append("Response xmlns:u=\"").append(SERVICE).append("\">");
		out.forEach((k, v) -> sb.append('<').append(k).append('>').append(v).append("</").append(k).append('>'));
		sb.append("</u:").append(action).append("Response></s:Body></s:Envelope>");
		reply(ex, 200, sb.toString());
	}

	private static void fault(HttpExchange ex, int code) throws IOException {
		reply(ex, 500, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
				+ "</UPnPError></detail></s:Fault></s:Body></s:Envelope>");
	}

	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
