/*
 * Checks that FastMath.exp is within a relative error of 1e-12 of Math.exp, for arguments from -40
 * to 100.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FastMathTest {

	@Test
	public void expHoldsForLargeArguments() {
		for (double x : new double[] { -40, 0.5, 3, 40, 100 })
			assertEquals(1, FastMath.exp(x) / Math.exp(x), 1e-12);
	}
}
