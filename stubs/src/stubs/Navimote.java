/*
 * Stand-in for the remote-locate service (Navimote): a device's long poll is held until a locate
 * request for it is made, then the device answers with its readings, from which the position is
 * computed and recorded. Request.aspx?device_id=ID, which only this stand-in has, makes a locate
 * request and answers the position the device then sends ("latitude,longitude").
 */
package stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class Navimote implements HttpHandler {
	private final MergeService service;
	private final Map<String, BlockingQueue<String>> requests = new HashMap<>();
	private final Map<String, BlockingQueue<String>> positions = new HashMap<>();

	Navimote(MergeService service) {
		this.service = service;
	}

	private synchronized BlockingQueue<String> queue(Map<String, BlockingQueue<String>> queues, String device) {
		return queues.computeIfAbsent(device, d -> new LinkedBlockingQueue<>());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = StubServer.params(exchange);
		String device = params.get("device_id");
		try {
			if (path.endsWith("/LongPoll.aspx")) {
				String request = params.containsKey("action") ? "" : queue(requests, device).poll(Integer.parseInt(params.get("to")), TimeUnit.SECONDS);
				StubServer.reply(exchange, request == null ? "" : request);
			} else if (path.endsWith("/NavimoteLocate.aspx")) {
				double[] position = service.position(params.get("scans"));
				String recorded = position != null ? position[0] + "," + position[1] : params.containsKey("lat") ? params.get("lat") + "," + params.get("lon") : "";
				queue(positions, device).offer(recorded);
				StubServer.reply(exchange, recorded.isEmpty() ? "No position" : "Location received");
			} else if (path.endsWith("/Request.aspx")) {
				queue(positions, device).clear();
				queue(requests, device).offer("locate");
				String position = queue(positions, device).poll(60, TimeUnit.SECONDS);
				StubServer.reply(exchange, position == null ? "" : position);
			} else {
				StubServer.reply(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (InterruptedException e) {
			StubServer.reply(exchange, 500, "text/plain", new byte[0]);
		}
	}
}
