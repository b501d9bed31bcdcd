/*
 * Contract with a single method that accepts a Callback to register.
 */
package unnamed;

public interface CallbackRegistry {
    void register(Callback callback);
}
