package unnamed;

/**
 * A start tag (type 64) or end tag (type 16) event.
 */
public class ElementToken extends ParseEvent {
    /**
     * The enclosing start tag for a start tag, the start tag it closes for an end tag.
     */
    ElementToken parent;
    private String namespace;
    private String name;

    public ElementToken(int type, ElementToken parent, String namespace, String name) {
        super(type, name);
        this.parent = parent;
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the namespace of the tag.
     */
    public String getValue() {
        return namespace;
    }
}
