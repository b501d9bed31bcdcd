/*
 * Checks that Place.parse reads back what toText writes when the name and description contain
 * exclamation marks, including the latitude.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlaceTest {

	@Test
	public void aPlaceWithExclamationMarksComesBackFromItsText() {
		// The second argument, 48.85, is the value later read back as lat.
		Place place = new Place(2.29f, 48.85f);
		place.name = "Look!";
		place.description = "Great view! Go up.";
		Place back = Place.parse(place.toText());
		assertEquals("Look!", back.name);
		assertEquals("Great view! Go up.", back.description);
		assertEquals(48.85f, back.lat, 1e-4);
	}
}
