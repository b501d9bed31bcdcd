package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads XML events from characters, with the kXML 2 pull parser. Text of white space only is
 * skipped while autoSkip is set.
 */
public final class XmlLexer extends XmlEventReader {
    private KXmlParser parser = new KXmlParser();
    private ElementToken current;
    private ParseEvent pending;

    public XmlLexer(CharInput in) throws IOException {
        try {
            parser.setInput(in);
        } catch (XmlPullParserException e) {
            throw new XmlParseException(e.getMessage(), e, -1, -1);
        }
    }

    public ParseEvent nextEvent() throws IOException {
        ParseEvent event = peekEvent();
        pending = null;
        return event;
    }

    public ParseEvent peekEvent() throws IOException {
        try {
            while (pending == null) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        pending = current = new ElementToken(64, current, parser.getNamespace(), parser.getName());
                        break;
                    case XmlPullParser.END_TAG:
                        pending = new ElementToken(16, current, parser.getNamespace(), parser.getName());
                        current = current.parent;
                        break;
                    case XmlPullParser.TEXT:
                        if (!parser.isWhitespace()) {
                            pending = new ParseEvent(128, parser.getText());
                        } else if (!autoSkip) {
                            pending = new ParseEvent(256, parser.getText());
                        }
                        break;
                    default:
                        pending = new ParseEvent(8, null);
                }
            }
        } catch (XmlPullParserException e) {
            throw new XmlParseException(e.getMessage(), e, e.getLineNumber(), e.getColumnNumber());
        }
        return pending;
    }
}
