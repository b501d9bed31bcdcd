/*
 * Declares a readiness check, a per-item accept test and reset.
 */
package unnamed;

public interface Gate {
	public abstract boolean isReady();
	public abstract boolean accept(MapCanvas canvas, int item);
	public abstract void reset();
}
