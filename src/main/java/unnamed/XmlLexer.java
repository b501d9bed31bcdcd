/*
 * Turns the pull parser's events into ParseEvent values one at a time, with a one-event lookahead.
 * peekEvent advances the parser until it has built an event and keeps it in pending; nextEvent
 * returns that same event and clears pending, so the next call reads on. Each start tag pushes an
 * ElementToken onto a chain through current, and each end tag pops it, so every token carries its
 * enclosing element. Parser failures surface as XmlParseException with the parser's line and
 * column.
 */
package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads XML events from a kXML 2 pull parser: its XML parser for characters. Text of white space
 * only is skipped while autoSkip is set.
 */
public class XmlLexer extends XmlEventReader {
    XmlPullParser parser;
    /**
     * Innermost open element. Each new start token links to the previous value as its parent.
     */
    private ElementToken current;
    /**
     * Event read ahead by peekEvent and not yet taken by nextEvent. Null means the parser must
     * advance.
     */
    private ParseEvent pending;

    public XmlLexer(CharInput in) throws IOException {
        this(new KXmlParser());
        try {
            parser.setInput(in);
        } catch (XmlPullParserException e) {
            throw error(e);
        }
    }

    XmlLexer(XmlPullParser parser) {
        this.parser = parser;
    }

    static XmlParseException error(XmlPullParserException e) {
        return new XmlParseException(e.getMessage(), e, e.getLineNumber(), e.getColumnNumber());
    }

    public ParseEvent nextEvent() throws IOException {
        ParseEvent event = peekEvent();
        // Clearing the lookahead makes the following call read a new event. Without it, nextEvent
        // would return the same event forever.
        pending = null;
        return event;
    }

    public ParseEvent peekEvent() throws IOException {
        try {
            // This loops because white-space-only text under autoSkip sets no event, so the parser
            // has to move on.
            while (pending == null) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        pending = current = new ElementToken(64, current, parser.getNamespace(), parser.getName());
                        break;
                    case XmlPullParser.END_TAG:
                        // The end token takes the closing element's own token as its parent. Then
                        // current steps back one level.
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
                        // Every other event kind, the end of the document among them, becomes an
                        // event with no text.
                        pending = new ParseEvent(8, null);
                }
            }
        } catch (XmlPullParserException e) {
            throw error(e);
        }
        return pending;
    }
}
