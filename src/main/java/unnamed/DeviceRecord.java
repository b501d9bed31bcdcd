/*
 * Keeps the position samples seen for one address, up to 200, together with a lastSeen timestamp
 * used for expiry. New samples closer than matchThreshold to an existing one are merged into it;
 * when the list is full, the lowest-weight sample is evicted first.
 */
package unnamed;

import java.util.Vector;

public final class DeviceRecord {
	private String address;
	private static long maxAgeMs = 15000L;
	private long lastSeen;
	private static final double matchThreshold = 0.0001;
	private int sampleTotal;
	public Vector samples = new Vector();

	private long getLastSeen() {
		return this.lastSeen;
	}

	private String getAddress() {
		return this.address;
	}

	/**
	 * Expires once more than 15000 ms have passed since the last sample; a record touched at t=0
	 * is still live at t=15000 and expired at t=15001.
	 */
	public final boolean isExpired() {
		if(System.currentTimeMillis() - this.lastSeen > maxAgeMs)
			return true;
		return false;
	}

	public DeviceRecord(String address) {
		this.lastSeen = System.currentTimeMillis();
		this.address = address;
	}

	/**
	 * Calls elementAt(0), so the list must not be empty; the strict < keeps the earliest sample
	 * among equal weights.
	 */
	private Node findWeakestSample() {
		Node weakest = (Node)this.samples.elementAt(0);
		for(int i = 1; i < this.samples.size(); i++) {
			if(((Node)this.samples.elementAt(i)).getWeight() < weakest.getWeight())
				weakest = (Node)this.samples.elementAt(i);
		}
		return weakest;
	}

	public final void addSample(Node sample) {
		// Evicting before the merge check keeps the size at most 200, even when the new sample
		// would only merge.
		if(this.samples.size() >= 200) {
			Node weakest = (Node)this.samples.elementAt(0);
			for(int i = 1; i < this.samples.size(); i++) {
				if(((Node)this.samples.elementAt(i)).getWeight() < weakest.getWeight())
					weakest = (Node)this.samples.elementAt(i);
			}
			this.samples.removeElement(weakest);
		}
		for(int i = 0; i < this.samples.size(); i++) {
			Node other = (Node)this.samples.elementAt(i);
			// Samples closer than matchThreshold merge, keeping the higher weight, instead of adding a
			// new entry.
			if(App.distance(sample.getPosition(), other.getPosition()) < matchThreshold) {
				if(other.getWeight() < sample.getWeight())
					other.setWeight(sample.getWeight());
				this.lastSeen = System.currentTimeMillis();
				return;
			}
		}
		this.samples.addElement(sample);
		this.lastSeen = System.currentTimeMillis();
	}

	private Node getSample(int index) {
		return (Node)this.samples.elementAt(index);
	}

	private void setSample(Node sample, int index) {
		this.samples.setElementAt(sample, index);
		this.lastSeen = System.currentTimeMillis();
	}

	private int sampleCount() {
		return this.samples.size();
	}

	/**
	 * lastSeen is left unchanged, so clearing does not delay expiry.
	 */
	public final void clearSamples() {
		this.samples.removeAllElements();
	}

}
