package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Loads a URL on its own thread and hands the body to the host, or the status when it is not 200
 * (-1 when the connection fails).
 */
final class HttpOpener extends Thread {
	private final String url;
	private TrackHost host;

	HttpOpener(String url) {
		this.url = url;
	}

	void setListener(TrackHost host) {
		this.host = host;
	}

	public void run() {
		try {
			HttpConnection c = HttpFactory.open(url);
			int status = c.getResponseCode();
			if (status == HttpConnection.HTTP_OK) {
				host.readFrom(c.openInputStream());
			} else {
				host.onLoadError(status);
			}
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
			host.onLoadError(-1);
		}
	}
}
