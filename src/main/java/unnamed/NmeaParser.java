package unnamed;

import java.util.Vector;

/**
 * NMEA parser.
 */
public final class NmeaParser {
    private LocationEngine sink;
    private long lastTime;
    private LocationSample fix = new LocationSample();
    private double speed;
    /**
     * Used as fix accuracy; starts at 50 and is replaced by the HDOP from each GGA or GSA
     * sentence.
     */
    private double hdop = 50;
    /**
     * Stays 0 until a GSA sentence supplies a fix type.
     */
    private int fixType = 0;

    public NmeaParser() {
        this.sink = App.getEngine();
    }

    /**
     * Accepts one sentence a time e.g.
     * "$GPRMC,220516,A,5133.82,N,00042.24,W,173.8,231.8,130694,004.2,W*70"
     * Calculates the checksum to verify the sentence. If it does not
     * match the sentence is ignored.
     *
     * @param s the NMEA sentence to be parsed
     */
    public final void parse(String s) {
        try {
            String computedCs = NmeaSentence.computeChecksum(s);
            // Without a '*' there is nothing to compare, so the sentence is dropped.
            int starPos = s.lastIndexOf('*');
            if (starPos < 0) {
                throw new Exception(
                    "NMEA sentence did not contain a checksum.  The sentence may not be complete");
            }
            String sentenceCs = s.substring(starPos + 1);
            // The text after the last '*' must equal the computed checksum exactly; a mismatch
            // drops the sentence silently.
            if (!computedCs.equals(sentenceCs)) {
                return;
            }
        }
        catch (Exception e) {
            // Any failure during the check also drops the sentence without notice.
            return;
        }

        // Strip redundant characters from start of the sentence
        if (s.charAt(0) == '\r') {
            s = s.substring(1);
        }

        Vector params = split(s, ',');

        // If the split return less than two then something must
        // be wrong and the sentence is ignored.
        if (params.size() < 2) {
            return;
        }

        String prefix = (String)params.elementAt(0);

        // Only GGA, RMC and GSA are handled; each handler re-parses the full sentence, not the
        // split fields.
        if (prefix.compareTo("$GPGGA") == 0) {
            parseGga(s);
            return;
        } else if (prefix.compareTo("$GPRMC") == 0) {
            parseRmc(s);
            return;
        } else if (prefix.compareTo("$GPGSA") == 0) {
            parseGsa(s);
            return;
        }
    }

    /**
     * Parses an RMC sentence and updates the current fix.
     *
     * @param sentence
     * @return the parsed sentence, or null if parsing failed
     */
    private RmcSentence parseRmc(String sentence) {
        RmcSentence nmeaSentence = null;

        try {
            try {
                nmeaSentence = RmcSentence.parse(sentence);
            	double latitude;
                double longitude;
                
                // Indicator values 3 and 2 negate the latitude and the longitude respectively.
                if(nmeaSentence.latitudeIndicator == 3) {
                	latitude = 0.0 - nmeaSentence.getLatitude();
                }
                else {
                	latitude = nmeaSentence.getLatitude();
                }
                
                if(nmeaSentence.longitudeIndicator == 2) {
                	longitude = 0.0 - nmeaSentence.getLongitude();
                }
                else {
                	longitude = nmeaSentence.getLongitude();
                }
                
                // A new sample per sentence, so a sample already handed to the sink is not changed
                // here.
                fix = new LocationSample();
                fix.setSource(4);
                fix.setLatitude(latitude);
                fix.setLongitude(longitude);
                fix.setPrecision(hdop);
                if (sink != null) {
                	// Until a GSA fix type arrives, an incomplete sample is not stored; only the
                	// formatted sentence is emitted.
                	if(fixType == 0 && !fix.isValid()) {
                		sink.emit(sink.getFormatter().format(sentence));
                	}
                	else {
	                    sink.setLocation(fix);
	                    sink.emit(sentence);
                	}
                }
            } catch (Exception e) {
                System.out.println(sentence);
            }
        } catch (Throwable t) {
            // ignored, the sentence parsed so far is returned
        }
        // Null when RmcSentence.parse failed; failures are printed, never thrown.
        return nmeaSentence;
    }
    
    private GgaSentence parseGga(String sentence) {
        GgaSentence nmeaSentence = null;
        try {
            try {
                nmeaSentence = GgaSentence.parse(sentence);
                hdop = nmeaSentence.getMaxHdop();
                
                if(fixType == 0) {
                	sink.emit(sink.getFormatter().format(sentence));
                } else {
                    sink.emit(sentence);
                }
            } catch (Exception e) {
                System.out.println(sentence);
            }
        } catch (Throwable t) {
            // ignored, the sentence parsed so far is returned
        }
        return nmeaSentence;
    }
    
    private GsaSentence parseGsa(String sentence) {
        GsaSentence nmeaSentence = null;
        try {
            try {
                nmeaSentence = GsaSentence.parse(sentence);
                // Fix type 0 resets the engine location to an empty sample.
                fixType = nmeaSentence.getFixType();
                hdop = nmeaSentence.getHdop();
                
                if(fixType == 0) {
                	fix = new LocationSample();
                	sink.setLocation(fix);
                	sink.emit(sink.getFormatter().format(sentence));
                } else {
                    sink.emit(sink.getFormatter().format(sentence));
                }
            } catch (Exception e) {
                System.out.println(sentence);
            }
        } catch (Throwable t) {
            // ignored, the sentence parsed so far is returned
        }
        return nmeaSentence;
    }

    /**
     * Splits a string into parts separated by commas.
     *
     * @param s String to be split
     * @param c separator character (the split always uses ',')
     * @return Vector containing the String objects between the separators
     */
    private static Vector split(String s, char c) {
        Vector tokens = new Vector();
        int end = 0;

        for (int i = 0, len = s.length(); i < len;) {
            // Find another instance of the separator character
            end = s.indexOf(',', i);

            // If we have found the separator then extract the string up to the
            // position of the separator.  If not then pick up the last string
            if (end != -1) {
                tokens.addElement(new String(s.substring(i, end)));
                i = (end + 1);
            } else {
                tokens.addElement(new String(s.substring(i)));
                i = len + 1;
            }
        }
        return tokens;
    }
}
