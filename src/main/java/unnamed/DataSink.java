/*
 * Declares a byte sink for whole arrays, a long, chunks and slices.
 */
package unnamed;

public interface DataSink {
	void write(byte[] data);
	void writeLong(long value);
	void writeChunk(byte[] data);
	void writeRange(byte[] data, int offset, int length);
}
