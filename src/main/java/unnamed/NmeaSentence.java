package unnamed;

/**
 * One NMEA sentence as the receiver sent it, read field by field.
 */
public class NmeaSentence {
	String raw;

	/**
	 * XOR of the characters between '$' and '*' (or the end), as two upper-case hex digits.
	 */
	public static String computeChecksum(String sentence) {
		int end = sentence.lastIndexOf('*');
		int sum = 0;
		for (int i = sentence.indexOf('$') + 1; i < (end < 0 ? sentence.length() : end); i++)
			sum ^= sentence.charAt(i);
		return Integer.toHexString(0x100 | sum).substring(1).toUpperCase();
	}

	/**
	 * The text of a field, index 0 being the sentence's name ("$GPGGA"); "" when it is empty or
	 * missing. A field ends at ',' or at the '*' of the checksum.
	 */
	static String getField(String sentence, int index) {
		int start = 0;
		for (int i = 0; i < index; i++) {
			if ((start = sentence.indexOf(',', start) + 1) == 0)
				return "";
		}
		int end = start;
		while (end < sentence.length() && sentence.charAt(end) != ',' && sentence.charAt(end) != '*')
			end++;
		return sentence.substring(start, end);
	}

	/**
	 * An empty field reads as 0.
	 */
	static double parseNumber(String text) {
		return text == null || text.length() == 0 ? 0 : Double.parseDouble(text);
	}
}
