package unnamed;

/**
 * Style, weight and handler have setters; level, label and parent are read-only here.
 */
public interface Node {

    int getLevel();

    LocationSample getStyle();

    void setStyle(LocationSample style);

    int getWeight();

    void setWeight(int weight);

    boolean isConnectedTo(Node endpoint);

    void setHandler(DataWriter handler);

    String getLabel();

    Node getParent();
}
