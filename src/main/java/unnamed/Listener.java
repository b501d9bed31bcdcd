package unnamed;

/**
 * Callbacks for parsed satellite sentences and new location samples.
 */
public interface Listener {
    boolean isActive();

    void start();

    void onSentence(Satellite s);

    void setEnabled(boolean b);

    void onFix(LocationSample sample);
}
