/*
 * Checks that WbxmlWriter, once "kml" is registered as a tag and "id" as an attribute name, writes
 * one element with one attribute and its end as a fixed byte sequence.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class WbxmlWriterTest {

	@Test
	public void registeredTagsAndAttributeNamesAreWrittenAsTheirCodes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WbxmlWriter writer = new WbxmlWriter(out);
		writer.registerTags(0, new String[] { "kml" });
		writer.registerAttrNames(0, new String[] { "id" });
		writer.startElement(null, "kml");
		writer.addAttribute("id", "a");
		writer.endElement();
		writer.close();
		assertArrayEquals(new byte[] { 1, 1, 4, 0, (byte) 0x85, 5, 3, 'a', 0, 1 }, out.toByteArray());
	}
}
