/*
 * Tests XML reading: XmlBuilder turns the events of an XmlLexer into a tree of TextSource nodes,
 * and NodeCursor answers the same XmlEventReader calls from such a tree.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class XmlBuilderTest {

	@Test
	public void indentationIsNoChildAndElementTextJoinsItsTextChildren() throws Exception {
		XmlBuilder builder = new XmlBuilder();
		builder.parse(new XmlLexer(new CharInput(new StringReader(
				"<kml>\n <Document>\n  <Point>\n   <coordinates>2.35,<!-- c -->48.85,0</coordinates>\n  </Point>\n </Document>\n</kml>"))));
		TextSource document = builder.getRoot().getChild(0);
		assertEquals("Document", document.getName());
		// Whitespace between tags makes no child, so Point is Document's only child.
		assertEquals(1, document.getChildCount());
		// The comment inside coordinates drops out, and the text on both sides of it is joined.
		assertEquals("2.35,48.85,0", document.getChild(0).getChild(0).getText());
	}

	@Test
	public void theNextEventIsReadByItsTypeFromTheTextAndFromItsTree() throws Exception {
		XmlBuilder builder = new XmlBuilder();
		builder.parse(new XmlLexer(new CharInput(new StringReader("<kml><name>A</name></kml>"))));
		for (XmlEventReader reader : new XmlEventReader[] { new XmlLexer(new CharInput(new StringReader("<kml><name>A</name></kml>"))), new NodeCursor(builder) }) {
			// Each reader must report 64 before <kml> and 128 before the text A, and a read
			// expecting 16 then consumes </name>.
			assertEquals(64, reader.peekEventType());
			reader.readExpectedElement(64, null, "kml");
			reader.readExpectedElement(64, null, "name");
			assertEquals(128, reader.peekEventType());
			assertEquals("A", reader.nextEvent().getText());
			reader.readExpectedElement(16, null, "name");
		}
	}
}
