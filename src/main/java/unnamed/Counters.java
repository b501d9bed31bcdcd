/*
 * Groups three private int fields that start at zero and have no accessors.
 */
package unnamed;

final class Counters {
    private int offset;
    private int size;
    private int count;
}
