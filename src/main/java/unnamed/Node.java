package unnamed;

/**
 * Position and weight have setters and writeTo writes the reading; level, label and parent are
 * read-only here.
 */
public interface Node {

    int getLevel();

    LocationSample getPosition();

    void setPosition(LocationSample position);

    int getWeight();

    void setWeight(int weight);

    boolean isConnectedTo(Node endpoint);

    void writeTo(DataWriter writer);

    String getLabel();

    Node getParent();
}
