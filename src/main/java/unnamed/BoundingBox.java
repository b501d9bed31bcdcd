package unnamed;

/**
 * A block of a &lt;blocks&gt; document, shown as a place at its centre.
 */
final class BoundingBox extends Place {
	BoundingBox(float x1, float y1, float x2, float y2) {
		super((x1 + x2) / 2, (y1 + y2) / 2);
	}
}
