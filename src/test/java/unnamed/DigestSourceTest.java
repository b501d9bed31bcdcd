/*
 * Checks DigestSource against the MD5 digests of the empty string, a short sentence and an 80-byte
 * string.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestSourceTest {

	@Test
	public void md5OfKnownStrings() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", DigestSource.digest(""));
		assertEquals("9e107d9d372bb6826bd81d3542a419d6", DigestSource.digest("The quick brown fox jumps over the lazy dog"));
		// 80 bytes: the length goes into a second block.
		assertEquals("57edf4a22be3c955ac49da2e2107b67a",
				DigestSource.digest("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
	}
}
