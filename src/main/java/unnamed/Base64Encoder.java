/*
 * Turns a slice of bytes into base 64 text, each three input bytes becoming four characters.
 */
package unnamed;

/**
 * Standard base 64 (RFC 4648) with '=' padding.
 */
public final class Base64Encoder {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(byte[] data, int offset, int length) {
		StringBuffer out = new StringBuffer((length + 2) / 3 * 4);
		for (int i = offset; i < offset + length; i += 3) {
			int remaining = offset + length - i;
			int bits = (data[i] & 0xff) << 16 | (remaining > 1 ? (data[i + 1] & 0xff) << 8 : 0) | (remaining > 2 ? data[i + 2] & 0xff : 0);
			out.append(ALPHABET.charAt(bits >> 18 & 63)).append(ALPHABET.charAt(bits >> 12 & 63));
			// A final group of one byte gives two characters then "==", and two bytes give three
			// then "=", since the missing bytes were read as zero.
			out.append(remaining > 1 ? ALPHABET.charAt(bits >> 6 & 63) : '=').append(remaining > 2 ? ALPHABET.charAt(bits & 63) : '=');
		}
		return out.toString();
	}
}
