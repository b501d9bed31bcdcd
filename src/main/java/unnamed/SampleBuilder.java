package unnamed;

import java.util.Vector;

/**
 * Estimates where a transmitter stands from the positions it was read at: their centre, each
 * weighted by its reading's weight, with the spread as the precision in metres. Readings of a
 * phone cell (address "01...") make a phone sample, the others a WiFi one.
 */
public final class SampleBuilder {

	public static LocationSample build(Vector readings) {
		double total = 0;
		double latitude = 0;
		double longitude = 0;
		LocationSample[] samples = new LocationSample[readings.size()];
		for (int i = 0; i < samples.length; i++) {
			Node reading = (Node)readings.elementAt(i);
			samples[i] = reading.getPosition();
			total += reading.getWeight();
			latitude += samples[i].getLatitude() * reading.getWeight();
			longitude += samples[i].getLongitude() * reading.getWeight();
		}
		LocationSample sample = new LocationSample(latitude / total, longitude / total, App.spread(samples) * 111000);
		sample.setSource(readings.elementAt(0).toString().startsWith("01") ? 1 : 2);
		return sample;
	}
}
