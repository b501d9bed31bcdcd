package unnamed;

import java.io.InputStream;

import org.kxml2.io.KXmlParser;

/**
 * The pull parser the track reader walks: kXML 2 with namespace processing off, so prefixed names
 * such as geo:lat stay as written. next() gives 1 at the end of the document, 2 for a start tag,
 * 3 for an end tag.
 */
final class XmlParser extends KXmlParser {
	void parse(InputStream is, String encoding) throws Exception {
		setInput(is, encoding);
	}

	String name() {
		return getName();
	}

	String text() {
		return getText();
	}

	String attribute(String namespace, String name) {
		return getAttributeValue(namespace, name);
	}

	int attributeCount() {
		return getAttributeCount();
	}

	String attributeName(int i) {
		return getAttributeName(i);
	}

	String attributeValue(int i) {
		return getAttributeValue(i);
	}
}
