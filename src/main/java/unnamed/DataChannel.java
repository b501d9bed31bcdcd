/*
 * Contract for a named, sized channel that writes and reads bytes and can be flushed.
 */
package unnamed;

public interface DataChannel {
    String getName();

    int getSize();

    void writeByte(byte b);

    void writeBytes(byte[] b, int offset, int length);

    int readBytes(byte[] b, int offset);

    void flush();
}
