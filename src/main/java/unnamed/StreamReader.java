package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a response body; read returns 0 or less at its end.
 */
final class StreamReader {
	private final InputStream in;

	StreamReader(InputStream in) {
		this.in = in;
	}

	final int read(byte[] buffer, int offset, int length) throws IOException {
		return this.in.read(buffer, offset, length);
	}
}
