package unnamed;

/**
 * One reading of a transmitter, addressed "01:mcc:mnc:lac:cellid" for a phone cell, with the
 * signal level read and the position it was read at (its style).
 */
public final class CellReading implements Node {
	private final String address;
	private final int level;
	private int weight = 1;
	private LocationSample position;

	public CellReading(String address, int level) {
		this.address = address;
		this.level = level;
	}

	public final int getLevel() {
		return this.level;
	}

	public final LocationSample getPosition() {
		return this.position;
	}

	public final void setPosition(LocationSample position) {
		this.position = position;
	}

	public final int getWeight() {
		return this.weight;
	}

	public final void setWeight(int weight) {
		this.weight = weight;
	}

	public final boolean isConnectedTo(Node endpoint) {
		return this.address.equals(endpoint.getLabel());
	}

	/**
	 * The record uploaded for a located transmitter: its address, then latitude and longitude in
	 * millionths of a degree, the precision in metres and the quality.
	 */
	public final void writeTo(DataWriter writer) {
		byte[] name = this.address.getBytes();
		writer.writeInt(name.length);
		writer.writeByteArray(name);
		writer.writeInt((int)(this.position.getLatitude() * 1000000));
		writer.writeInt((int)(this.position.getLongitude() * 1000000));
		writer.writeInt((int)this.position.getPrecision());
		writer.writeInt(this.position.getQuality());
	}

	public final String getLabel() {
		return this.address;
	}

	public final Node getParent() {
		return null;
	}

	public final String toString() {
		return this.address;
	}
}
