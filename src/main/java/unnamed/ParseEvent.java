package unnamed;

import java.util.Vector;

/**
 * This class represents one parse event.
 */
public class ParseEvent {
    private static String ERROR_MESSAGE = "Method not supported for the given event type!";

    /**
     * Stays -1 unless setIndex is called.
     */
    int index = -1;
    int type;
    /**
     * Field contains text information
     */
    String text;

    /**
     * Creates a ParseEvent object.
     *
     * @param type event type
     * @param text
     */
    public ParseEvent(int type, String text) {
        this.type = type;
        this.text = text;
    }

    /**
     * Returns the index of the current event, -1 unless set.
     */
    public final int getIndex() {
        return index;
    }

    /**
     * Returns the event type.
     */
    public int getType() {
        return this.type;
    }

    /**
     * Sets the index for current event.
     */
    private void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns the attributes for the current event. Not supported by this
     * class; it throws <code>RuntimeException</code>.
     */
    public Vector getAttributes() {
        // Every attribute helper below goes through this, so in this class they all throw unless a
        // subclass overrides it.
        throw new RuntimeException(ERROR_MESSAGE);
    }

    /**
     * Returns the number of the attributes for the current event, 0 if there
     * are none.
     */
    public final int getAttributeCount() {
        Vector attributes = getAttributes();
        // A null attribute vector counts as zero attributes.
        return attributes == null ? 0 : attributes.size();
    }
    
    /**
     * Utility method for retrieve an attribute without prefix for the current
     * event.
     *
     * @param attrName Local name of the attribute
     * @return Returns null if there is no such attribute.
     */
    private PrefixedSetting findAttribute(String attrName) {
        String prefix = "";
        PrefixedSetting attr;

        Vector attributes = getAttributes();
        // Only attributes whose prefix is the empty string match.
        for (int i = 0, len = getAttributeCount(); i < len; i++) {
            attr = (PrefixedSetting)attributes.elementAt(i);
            if (attr.getKey().equals(attrName) && prefix.equals(attr.getPrefix())) {
                return attr;
            }
        }

        return null;
    }
    
    /**
     * @see <code>findAttribute(String)</code>
     */
    private PrefixedSetting findAttribute(String namespace, String name) {
        Vector attributes = getAttributes();
        for (int i = 0, len = getAttributeCount(); i < len; i++) {
            PrefixedSetting attr = (PrefixedSetting)attributes.elementAt(i);
            // The prefix of an attribute holds its namespace.
            if (attr.getKey().equals(name) && namespace.equals(attr.getPrefix())) {
                return attr;
            }
        }

        return null;
    }
    
    /**
     * Returns the attribute at the given position.
     */
    private PrefixedSetting getAttribute(int i) {
        // No bounds check; an index outside the vector makes elementAt throw.
        return (PrefixedSetting)getAttributes().elementAt(i);
    }

    /**
     * Returns the name of the current event; <code>null</code> here.
     */
    public String getName() {
        return null;
    }
    
    /**
     * Returns the value of the current event; <code>null</code> here.
     */
    public String getValue() {
        return null;
    }
    
    /**
     * Utility method for retrieve an attribute for the current event or throws
     * a <code>RuntimeException</code> if it does not exists.
     *
     * @param attrName -
     *            Local name of the attribute
     * @return Returns the attribute value for the specified attribute
     */
    private String requireAttribute(String attrName) {
        // Unlike getAttribute, a missing attribute is an error here.
        PrefixedSetting attr = findAttribute(attrName);
        if(attr == null)
            throw new RuntimeException("Attribute " + attrName + " in " + this + " expected!");
        return attr.getValue();
    }
    
    /**
     * Utility method for retrieve an attribute for the current event.
     *
     * @param attrName -
     *            Local name of the attribute
     * @param defaultValue
     * @return Returns the attribute value for the specified attribute or the
     *         default value if the attribute does not exists.
     */
    private String getAttribute(String attrName, String defaultValue) {
        PrefixedSetting attr = findAttribute(attrName);
        if(attr == null)
            return defaultValue;
        return attr.getValue();
    }
    
    /**
     * Returns the text of the current event.
     */
    public final String getText() {
        return this.text;
    }

    public String toString() {
        return "ParseEvent type=" + this.type + " text='" + this.text + "'";
    }
}
