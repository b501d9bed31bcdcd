/*
 * Numbers four states from zero to three as private static ints.
 */
package unnamed;

/**
 * Event types constants
 */
final class EventTypes {
    private static int STATE_0 = 0;
    private static int STATE_1 = 1;
    private static int STATE_2 = 2;
    private static int STATE_3 = 3;
}
