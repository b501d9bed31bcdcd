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
		assertEquals(1, document.getChildCount());
		assertEquals("2.35,48.85,0", document.getChild(0).getChild(0).getText());
	}
}
