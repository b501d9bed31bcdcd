package unnamed;

import java.util.Vector;

/**
 * A node of an XML tree holding child nodes: elements (type 4) and text (type 128).
 */
public class Element {
    Vector children = new Vector();

    public int getChildCount() {
        return children.size();
    }

    public TextSource getChild(int index) {
        return (TextSource) children.elementAt(index);
    }

    public int typeAt(int index) {
        return getChild(index).type;
    }
}
