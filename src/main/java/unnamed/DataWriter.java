package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes ints and raw byte arrays to a stream; a failed write is printed and dropped.
 */
public final class DataWriter {
	private final DataOutputStream out;

	public DataWriter(DataOutputStream out) {
		this.out = out;
	}

	public final void writeInt(int value) {
		try {
			this.out.writeInt(value);
		} catch (IOException e) {
			System.out.println(e.toString());
		}
	}

	public final void writeByteArray(byte[] data) {
		try {
			this.out.write(data);
		} catch (IOException e) {
			System.out.println(e.toString());
		}
	}
}
