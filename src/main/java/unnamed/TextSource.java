package unnamed;

/**
 * A child node of an XML tree: an element (type 4) with its name, or a piece of text (type 128).
 */
public class TextSource extends Element {
    int type;
    String namespace;
    private String name;
    private String text;

    TextSource(int type, String namespace, String name, String text) {
        this.type = type;
        this.namespace = namespace;
        this.name = name;
        this.text = text;
    }

    /**
     * Returns the element name, null for text.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the text, or for an element the text of its text children.
     */
    public String getText() {
        if (type != 4) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < getChildCount(); i++) {
            if (typeAt(i) != 4) {
                buffer.append(getChild(i).text);
            }
        }
        return buffer.toString();
    }
}
