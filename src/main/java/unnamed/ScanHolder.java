/*
 * Pairs a count with an index; the constructor ignores its owner argument.
 */
package unnamed;

final class ScanHolder {

    int count;
    int index;

    ScanHolder(ImageCache2 owner) {
    }
}
