package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Opens every HTTP connection of the map, the tracks and the images.
 */
public final class HttpFactory {
	/**
	 * Put before each URL; empty where the device reaches the network directly.
	 */
	public static String proxyPrefix = "";

	public static HttpConnection open(String url) throws IOException {
		return (HttpConnection)Connector.open(proxyPrefix + url);
	}
}
