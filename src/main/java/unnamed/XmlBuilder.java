package unnamed;

import java.io.IOException;

/**
 * Builds the tree of an XML document from the events of a reader.
 */
public final class XmlBuilder extends Element {

    public void parse(XmlEventReader reader) throws IOException {
        read(reader, this);
    }

    /**
     * Adds the events up to the end of the parent element (or document) to the parent.
     */
    private static void read(XmlEventReader reader, Element parent) throws IOException {
        while (true) {
            ParseEvent event = reader.nextEvent();
            switch (event.getType()) {
                case 8:
                case 16:
                    return;
                case 64:
                    TextSource element = new TextSource(4, event.getValue(), event.getName(), null);
                    parent.children.addElement(element);
                    read(reader, element);
                    break;
                case 128:
                case 256:
                    parent.children.addElement(new TextSource(128, null, null, event.getText()));
            }
        }
    }

    /**
     * Returns the root element of the document.
     */
    public TextSource getRoot() {
        for (int i = 0; i < getChildCount(); i++) {
            if (typeAt(i) == 4) {
                return getChild(i);
            }
        }
        return null;
    }
}
