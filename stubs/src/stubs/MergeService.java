/*
 * Stand-in for the positioning web service (MergeService.asmx, LocateMe, Buddies, Upload). It
 * answers from its data files: the cell table, the accounts, the named places and the newest
 * builds. It grants no licence.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class MergeService implements HttpHandler {
	private final File data;
	/** Rows of cells.txt: cell id, lac, mcc, mnc, latitude, longitude, range. */
	final List<String[]> cells = new ArrayList<>();
	/** Each signed-in user's last position and time; no entry while invisible. */
	private final Map<String, String[]> buddies = new HashMap<>();

	MergeService(File data) throws IOException {
		this.data = data;
		cells.addAll(rows("cells.txt", ",", 7));
	}

	private List<String[]> rows(String file, String separator, int fields) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(data, file).toPath(), StandardCharsets.UTF_8))
			if (!line.startsWith("#") && !line.trim().isEmpty())
				rows.add(line.trim().split(separator, fields));
		return rows;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1).replace(".aspx", "");
		if (name.equals("MergeService.asmx")) {
			soap(exchange);
			return;
		}
		Map<String, String> params = StubServer.params(exchange);
		String user = params.containsKey("user") ? params.get("user") : params.get("username");
		synchronized (this) {
			if (name.equals("LocateMe"))
				StubServer.reply(exchange, locate(params, user));
			else if (!signedIn(user, params.get("password")))
				StubServer.reply(exchange, "Wrong user name or password");
			else if (name.equals("Buddies"))
				StubServer.reply(exchange, buddies(params, user));
			else if (name.equals("Upload"))
				StubServer.reply(exchange, upload(params.get("data")));
			else
				StubServer.reply(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private boolean signedIn(String user, String password) throws IOException {
		for (String[] account : rows("users.txt", ":", 2))
			if (account[0].equals(user) && account[1].equals(password))
				return true;
		return false;
	}

	private String locate(Map<String, String> params, String user) throws IOException {
		StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>");
		if (params.containsKey("license_key") || "APP_ID".equals(params.get("id")))
			message(plist, "trial expired");
		else if (!signedIn(user, params.get("password")))
			message(plist, "Wrong user name or password");
		else {
			double[] position = position(params.get("scans"));
			if (position != null) {
				plist.append("<key>Latitude</key><real>").append(position[0]).append("</real><key>Longitude</key><real>").append(position[1]);
				plist.append("</real><key>Precision</key><real>").append(position[2]).append("</real><key>Type</key><string>phone</string>");
				if ("streetaddress".equals(params.get("optfield")))
					plist.append("<key>StreetAddress</key><string>").append(escape(place(position[0], position[1]))).append("</string>");
			}
		}
		return plist.append("</dict></plist>").toString();
	}

	private static void message(StringBuilder plist, String text) {
		plist.append("<key>Message</key><string>").append(text).append("</string><key>MessagePriority</key><integer>1</integer>");
	}

	/**
	 * The position of the known cells among the scans ("01:mcc:mnc:lac:cellid,level;..."), each
	 * weighted by the inverse of its range; null when no cell is known.
	 */
	synchronized double[] position(String scans) {
		double weights = 0, lat = 0, lon = 0, range = 0;
		for (String scan : scans == null ? new String[0] : scans.split(";")) {
			String[] address = scan.split(",")[0].split(":");
			for (String[] cell : cells)
				if (address.length == 5 && address[0].equals("01") && same(cell[0], address[4]) && same(cell[1], address[3])
						&& same(cell[2], address[1]) && same(cell[3], address[2])) {
					double weight = 1 / Math.max(1, Double.parseDouble(cell[6]));
					weights += weight;
					lat += weight * Double.parseDouble(cell[4]);
					lon += weight * Double.parseDouble(cell[5]);
					range += weight * Double.parseDouble(cell[6]);
					break;
				}
		}
		return weights == 0 ? null : new double[] { lat / weights, lon / weights, range / weights };
	}

	private static boolean same(String number, String other) {
		return Integer.parseInt(number.trim()) == Integer.parseInt(other.trim());
	}

	/** The nearest named place within 5 km, or "". */
	private String place(double lat, double lon) throws IOException {
		String nearest = "";
		double best = 5;
		for (String[] place : rows("places.txt", ",", 3)) {
			double d = 111.2 * Math.hypot(Double.parseDouble(place[0]) - lat, (Double.parseDouble(place[1]) - lon) * Math.cos(Math.toRadians(lat)));
			if (d <= best) {
				best = d;
				nearest = place[2];
			}
		}
		return nearest;
	}

	private String buddies(Map<String, String> params, String user) {
		if ("sendLocation".equals(params.get("action")) && params.containsKey("lat"))
			buddies.put(user, new String[] { params.get("lat"), params.get("lon"), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) });
		else
			buddies.remove(user);
		StringBuilder kml = new StringBuilder("<kml><Document><Folder>");
		for (Map.Entry<String, String[]> buddy : buddies.entrySet())
			if (!buddy.getKey().equals(user))
				kml.append("<Placemark><name>").append(buddy.getKey()).append(' ').append(buddy.getValue()[2]).append("</name><Point><coordinates>")
						.append(buddy.getValue()[1]).append(',').append(buddy.getValue()[0]).append(",0</coordinates></Point></Placemark>");
		return kml.append("</Folder></Document></kml>").toString();
	}

	/**
	 * The records of located transmitters: each an int length and the record, base 64 text of
	 * the address (int length, bytes), latitude and longitude in millionths of a degree, the
	 * precision in metres and the quality. Located cells join the cell table.
	 */
	private String upload(String records) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(records)));
		int added = 0;
		try (FileWriter table = new FileWriter(new File(data, "cells.txt"), true)) {
			while (in.available() > 0) {
				byte[] record = new byte[in.readInt()];
				in.readFully(record);
				DataInputStream fields = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(record)));
				byte[] address = new byte[fields.readInt()];
				fields.readFully(address);
				String[] parts = new String(address, StandardCharsets.UTF_8).split(":");
				double lat = fields.readInt() / 1e6, lon = fields.readInt() / 1e6;
				int precision = fields.readInt();
				if (parts.length == 5 && parts[0].equals("01")) {
					String[] cell = { parts[4], parts[3], parts[1], parts[2], "" + lat, "" + lon, "" + Math.max(precision, 100) };
					cells.add(0, cell);
					table.write(String.join(",", cell) + "\n");
					added++;
				}
			}
		}
		return added + " located cells received";
	}

	private void soap(HttpExchange exchange) throws IOException {
		String method, result;
		Map<String, String> params = new HashMap<>();
		try {
			Element body = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(StubServer.readBody(exchange))).getDocumentElement().getFirstChild();
			Node call = body.getFirstChild();
			method = call.getNodeName();
			for (Node param = call.getFirstChild(); param != null; param = param.getNextSibling())
				params.put(param.getNodeName(), param.getTextContent());
		} catch (Exception e) {
			StubServer.reply(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (method.equals("CheckNewVersion"))
			result = "" + newer(params.get("url"), params.get("clientDate"));
		else if (method.equals("ReverseGeocode"))
			result = place(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon")));
		else if (method.equals("GetMccMnc"))
			result = cellNetwork(params.get("lac"), params.get("cellid"));
		else
			result = "";
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
				+ method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + escape(result) + "</" + method + "Result></" + method
				+ "Response></soap:Body></soap:Envelope>";
		StubServer.reply(exchange, 200, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
	}

	/** True when the build at url is older than the newest one in versions.txt; an unlisted url: false. */
	private boolean newer(String url, String clientDate) throws IOException {
		for (String[] version : rows("versions.txt", " ", 2))
			if (version[0].equals(url))
				return clientDate == null || !clientDate.matches("\\d+/\\d+/\\d+") || days(clientDate) < days(version[1].trim());
		return false;
	}

	private static int days(String date) {
		String[] ymd = date.split("/");
		return Integer.parseInt(ymd[0]) * 400 + Integer.parseInt(ymd[1]) * 32 + Integer.parseInt(ymd[2]);
	}

	private synchronized String cellNetwork(String lac, String cellId) {
		for (String[] cell : cells)
			if (same(cell[0], cellId) && same(cell[1], lac))
				return cell[2] + "," + cell[3];
		return "";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
