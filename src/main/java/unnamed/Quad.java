/*
 * Holds four int values: start, end, low and high. Only the no-argument constructor is public, and
 * it sets start to -1 and the others to 0. Every accessor is private, so other classes can only
 * create this default instance.
 */
package unnamed;

public final class Quad {
	private int start;
	private int end;
	private int low;
	private int high;

	public Quad() {
		this.start = -1;
		this.end = 0;
		this.low = 0;
		this.high = 0;
	}

	private Quad(int start, int end, int low, int high) {
		this.start = start;
		this.end = end;
		this.low = low;
		this.high = high;
	}

	private int getStart() {
		return this.start;
	}

	private int getEnd() {
		return this.end;
	}

	private int getLow() {
		return this.low;
	}

	private int getHigh() {
		return this.high;
	}

	private void setStart(int start) {
		this.start = start;
	}

	private void setEnd(int end) {
		this.end = end;
	}

	private void setLow(int low) {
		this.low = low;
	}

	private void setHigh(int high) {
		this.high = high;
	}

}
