package unnamed;

/**
 * The encoding records are kept and sent in: base 64 text.
 */
public final class Codec {

	public final byte[] encode(byte[] data) {
		return Base64Encoder.encode(data, 0, data.length).getBytes();
	}
}
