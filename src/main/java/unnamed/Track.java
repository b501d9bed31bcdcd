/*
 * Loads, records, stores and exports map tracks. A track is either parsed from a KML/GPX-style XML
 * document (fetched over HTTP or read from a stream), or built from GPS fixes into a binary record
 * in the "GPSTrack" record store. The factory methods and loadAllRecords build a track, add it to
 * a static list and tell the global listener. Parsing fills the waypoints and a flat y/x
 * coordinate array, then notifies the global and per-track listeners and marks the track complete.
 * Recording shares one static buffer across all tracks: startRecording writes an 88-byte header,
 * onFix appends 28-byte points, and save turns the buffer into a record. Stored tracks read only
 * their header at first; getCoords decodes points and waypoints on first use, and writeKml and
 * writeGpx write them back out as XML.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.xmlpull.v1.XmlPullParser;

/**
 * A single track: either a GPS recording kept in the record store, or the waypoints and lines
 * loaded from a KML/GPX (or similar XML) document read from a URL or a stream.
 *
 * <p>Every created track is added to the global list of tracks and reported to the global
 * LoadTrack listener, if one is set.
 */
public final class Track implements TrackHost {
    private Display display;
    /**
     * Loading alert, created only when a display is given; parseDocument rewrites its text with
     * the number of places read so far. It stays null for record and created tracks.
     */
    private Alert alert;
    /**
     * Address of the source document, kept unexpanded. Parsing rewrites it when a link href or a
     * network link is met, and reload and the network-link reload use it. Stream tracks hold
     * "none".
     */
    private String url;
    private String tag;
    /**
     * True once recordBytes needs no reading from the store. URL and stream tracks set it at
     * construction, so loadRecordBytes leaves them alone.
     */
    private boolean recordBytesLoaded = false;
    /**
     * -1 means the track is not in the store: addRecord in save assigns an id, and deleteRecord
     * and unregister set it back to -1.
     */
    private int recordId = -1; // the record identifier of this track in the RMS

    // the track points as pairs: y (from the latitude) followed by x (from the longitude)
    private int[] coords;
    // additional data for each track point
    private long[] coordTimestamps = null;
    /**
     * Side arrays indexed by point number i, matching coords[2i] and coords[2i+1]. Only getCoords
     * fills them, from a stored record, so parsed tracks keep them null and the writers then leave
     * out elevation, speed, course and time.
     */
    private float[] coordElevations = null;
    private float[] coordHeadings = null;
    private float[] coordSpeeds = null;
    /**
     * Shared default look at 0,0. style starts as this object, and each closing IconStyle replaces
     * style with styleBase.copyAt, so the places never use styleBase itself as their template
     * after that.
     */
    private static Place styleBase = new Place(0.0F, 0.0F);
    /**
     * Template for new places: waypoints and point-like elements are created through style.copyAt.
     * styleUrl and IconStyle elements change it for the places that follow in the document.
     */
    private Place style = styleBase;

    public String name = "Noname";
    /**
     * Places of the track: ones parsed from XML, ones added through addPlace and, for stored
     * tracks, ones decoded by getCoords. save writes them into the record after the points.
     */
    public Vector waypoints = new Vector();
    // the bytes of the record as stored in the RMS
    private byte[] recordBytes = null;
    /**
     * Shared by all tracks. It hears onTrackCreated for each registered track, onTrackLoaded at
     * the end of every parse or failed load, and onTrackSaved after each successful save.
     */
    private static TrackListener globalListener = null;
    /**
     * Per-track listener that hears only onTrackLoaded; setListener calls it at once if loading
     * has already finished.
     */
    private TrackListener externalHook = null;
    /**
     * For stored tracks these come from the record header. For parsed tracks they are set at the
     * end of the document, where the point count is half the number of ints in the line.
     */
    private int waypointCount = 0;
    private int trackPointCount = 0;
    /**
     * Set when loading ends, whether it succeeded or failed. setListener uses it to notify
     * listeners that arrive late.
     */
    private boolean complete = false;
    private int recId;
    /**
     * Start time in milliseconds, written by startRecording and read back from bytes 72-79 by
     * readHeader.
     */
    private long startTime;
    private boolean recStarted;
    // size in bytes of one recorded point
    private static int targetPointSize = 28;
    // size in bytes of the record header
    private static int targetHeader = 88;
    /**
     * Recording buffer shared by every track. startRecording creates it and writes the header when
     * it is empty, onFix appends points, and save copies it into one track's recordBytes and then
     * empties it.
     */
    private static ByteArrayOutputStream targetBytes = null;
    private static DataOutputStream targetStream = null;
    /**
     * Counts fixes written since the class was loaded. It is static and save does not reset it, so
     * the automatic save in onFix fires only when the count first reaches maxPoints.
     */
    public static int pointCount = 0;
    private static int maxPoints = 1000;
    /**
     * In seconds: onFix keeps a fix only if its timestamp is more than 5 × 1000 = 5000 ms after
     * the last kept one.
     */
    private static int minInterval = 5;
    /**
     * Starts at -1, so the first fix passes the interval test as long as its timestamp is at least
     * 5000 ms.
     */
    private static long lastPointSaved = -1L;
    /**
     * Every track passed through register; unregister removes tracks from it.
     */
    private static Vector allTracks = new Vector();
    private static int useMarkerA = 0;
    private static int useMarkerB = 1;
    private static int useMarkerC = 0;
    private static int useMarkerD = 1;
    private static int useMarkerE = 2;
    /**
     * Set to 1 when the document's viewRefreshMode is onStop; no code here sets it back to 0.
     */
    public int refreshOnStop = 0;
    /**
     * Used only by accepts and set through setFilter; null means no filter.
     */
    private TrackFilter filter;

    /**
     * Starts an HTTP load of the expanded URL with this track as the opener's listener, so the
     * content arrives through the TrackHost callbacks rather than in this constructor.
     * recordBytesLoaded is set so the record store is never read for this track.
     */
    private Track(Display d, String url, String tag, MapCanvas mc) {
        this.url = url;
        if (d != null) {
            // The alert stays until something replaces it, since its timeout is FOREVER.
            d.setCurrent(this.alert = new Alert("Loading", tag, null, AlertType.INFO));
            alert.setTimeout(Alert.FOREVER);
        }
		String resolvedUrl = url;
		if (mc != null) {
			resolvedUrl = mc.expandPlaceholders(this.url);
		}
		if (DeviceUtil.debug) {
			System.out.println("url:" + resolvedUrl);
		}
		int n = resolvedUrl.lastIndexOf('/');
		if (n == -1) {
			n = 0;
		}
		if (n == resolvedUrl.length() - 1) {
			n = 0;
		} else {
			n++;
		}
		this.name = resolvedUrl.substring(n);
		HttpOpener op = new HttpOpener(resolvedUrl);
		op.setListener(this);
		op.start();
		recordBytesLoaded = true;
	}

    /**
     * Name-only track with no alert, no load and no record until save is called.
     */
    private Track(Display d, String name) {
        this.name = name;
    }

    /**
     * Stored track: only the header (name, counts, start time) is read now. Points and waypoints
     * wait for getCoords.
     */
    private Track(Display d, int trackId) {
        recordId = trackId;
        readHeader();
    }

    /**
     * Parses the whole stream before returning. The display must not be null, because the alert is
     * shown through it without a check.
     */
    private Track(Display d, InputStream is, String tag) {
        this.url = "none";
        d.setCurrent(this.alert = new Alert("Loading", tag, null, AlertType.INFO));
        alert.setTimeout(Alert.FOREVER);
        readFrom(is);
        recordBytesLoaded = true;
    }

    /**
     * Creates a new empty track that can be saved later, for example to store waypoints.
     * @param display not used
     * @param name  the name of the new track
     * @return the new track
     */
    public static Track createTrack(Display display, String name) {
        Track t = new Track(null, name);
        register(t);
        return t;
    }

    /**
     * The track is registered right after its load is started, so its content may not be parsed
     * yet when onTrackCreated runs; wait for onTrackLoaded before reading points.
     */
    public static Track open(Display display, String url, String tag, MapCanvas mc) {
        Track t = new Track(display, url, tag, mc);
        register(t);
        return t;
    }

    /**
     * The stream is parsed inside the constructor, so the global listener gets onTrackLoaded for
     * this track before onTrackCreated.
     */
    private static Track open(Display display, Displayable last, InputStream is, String tag) {
        Track t = new Track(display, is, tag);
        register(t);
        return t;
    }

    /**
     * Single place where tracks enter allTracks; the global listener is told of each one.
     */
    private static void register(Track t) {
        allTracks.addElement(t);
        if (globalListener != null) {
            globalListener.onTrackCreated(t);
        }
    }

    // a utility function to load a long value from a byte array
    private static long loadLong(byte[] b, int start, int count) {
        // Reads count bytes as an unsigned big-endian number. Example: bytes 0x01, 0xF4 give (1 <<
        // 8) + 244 = 500.
        long res = 0;
        while (count-- > 0) {
            int x = b[start++];
            // Undoes Java's signed bytes: 0xF4 reads as -12, and -12 + 256 = 244.
            if (x < 0) {
                x += 256;
            }
            res = (res << 8) + x;
        }
        return res;
    }

    // a utility function to save a long value in a byte array
    private static void saveLong(byte[] b, int start, int count, long v) {
        // Writes the low count bytes of v big-endian, filling from the last position backwards;
        // higher bytes of v are dropped. Example: v = 500, count 4 writes 00 00 01 F4.
        while (count-- > 0) {
            b[start + count] = (byte) (v & 0xFF);
            v = (v >> 8);
        }
    }

    /**
     * this.url keeps the unexpanded address so placeholders can be expanded again on the next
     * reload; only the local copy is expanded and opened.
     */
    private void init(String url, MapCanvas mc) {
        // start an http connection to load the actual file
        this.url = url;
        if (mc != null) {
            url = mc.expandPlaceholders(url);
        }
        HttpOpener op = new HttpOpener(url);
        op.setListener(this); // notify the listeners once the track is completly loaded
        op.start();
    }

    // write the current track in the provided format
    private void writeFormat(OutputStream os, int format) {
        // 1 selects GPX; every other value, 0 included, selects KML.
        switch (format) {
            case 1:
                writeGpx(os);
                break;
            default:
                writeKml(os);
                break;
        }
    }

    /**
     * Opens the GPSTrack store (creating it if absent) and registers a header-only Track for each
     * record. A record that throws while its track is built is printed and skipped, and the loop
     * goes on to the next one.
     */
    private static void loadAllRecords() {
        int n = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("GPSTrack", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int recordNum = re.nextRecordId();
                int size = rs.getRecordSize(recordNum);
                String msg = "Record " + (n++) + " Size:" + size + " rd:" + recordNum;
                try {
                    Track t = new Track(null, recordNum);
                    register(t);
                } catch (Exception e) {
                    e.printStackTrace();                    
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the header layout that save leaves in the record. Bytes 0-63 hold the zero-padded
     * UTF-8 name, whose end is the last non-zero byte found by scanning back from index 63. Bytes
     * 64-79 hold the two counts and the start time. If UTF-8 decoding throws, the platform charset
     * is used instead.
     */
    private void readHeader() {
        try {
            RecordStore rs = RecordStore.openRecordStore("GPSTrack", true);
            byte[] record = rs.getRecord(recordId);
            int p = 63;
            while (p >= 0 && record [p] == 0) {
                p--;
            }
            try {
                name = new String(record, 0, p + 1, "UTF-8");
            } catch (Exception ex) {
                name = new String(record, 0, p + 1);
            }
            name = name.trim();
            // Only bytes 65-67 of the four-byte point count at 64-67 are read, so counts up to
            // 16777215 come back unchanged.
            trackPointCount = (int) loadLong(record, 65, 3);
            waypointCount = (int) loadLong(record, 68, 4);
            // Bytes 72-79 hold the start time written by startRecording; the following long at
            // 80-87 is not read.
            startTime = loadLong(record, 72, 8);
            if (DeviceUtil.debug) System.out.println("Header:" + trackPointCount + " waypoints:" + waypointCount + " time:" + startTime);
            if (DeviceUtil.debug) System.out.println("Trying to read:" + recordId + " size:" + rs.getRecordSize(recordId));
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
    }

    /**
     * coords is left as it is, so a document without a line keeps the previous line when the track
     * is reloaded.
     */
    private void clearAll() {
        waypointCount = 0;
        waypoints.removeAllElements();
        trackPointCount = 0;
    }

    /**
     * The result is false on every path, because parseDocument returns false and exceptions here
     * are only printed. Completion is reported through the listeners instead.
     */
    public final boolean readFrom(InputStream is) {
        try {
            XmlParser parser = new XmlParser();
            parser.parse(is, null);
            return parseDocument(parser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Makes one pass over the pull parser's events. START_TAG branches set flags (inside a point,
     * waypoint, line, link, icon style or blocks) and gather text into locals. The END_TAG of a
     * point-like element turns the gathered values into a Place, and END_DOCUMENT publishes the
     * results. Many branches call parser.next() once for the element text and again to pass its
     * end tag. The order of the else-if chain matters, because earlier branches win: a name inside
     * a wpt, for example, is handled by the general name branch.
     */
    private boolean parseDocument(XmlParser parser) {
    	// keep the previously loaded waypoints so that their attributes are not lost
    	Vector oldWaypoints = new Vector();
    	for (int i = 0; i < waypoints.size(); i++) {
    		oldWaypoints.addElement(waypoints.elementAt(i));
    	}
    	clearAll();
    	
        boolean insidePoint = false;
        boolean isLine = false;
        boolean insideWpt = false;
        boolean insideIconStyle = false;
        boolean insideLink = false;
        boolean insideIcon = false;
        // -1 means "not read": the marker colour and type of a new place override the style's
        // values only when a value was parsed.
        int newColor = -1;
        int newStyle = -1;
        String lonText = "";
        String latText = "";
        String placeName = "";
        String desc = "";
        String imageLocation = null;
        String photoUrl = null;
        String tel = null;
        String addr = null;
        String href = null;
        Place place = null;
        int[] lineCoords = null;
        int pointsCount = 0;
        int newHotspotX = 0;
        int newHotspotY = 0;
        boolean insideBlocks = false;
        boolean reloadNetworkLink = false;
        String iconHref = null;
        // Holds the attributes of values elements until the end tag of a point copies them into
        // the new place and clears the table.
        Hashtable attrs = new Hashtable();
        String styleId = null;
        Hashtable styles = new Hashtable(); // stores the styles referenced through styleurl
        try {
            for (;;) {
                String curTag = null;
                switch (parser.next()) {
                    case XmlPullParser.END_DOCUMENT:
                        System.out.println("end doc...");
                        // get back the old waypoints, with the newly read attributes
                        for (int i = 0; i < waypoints.size(); i++) {
                        	Object parsed = waypoints.elementAt(i);
                        	for (int j = 0; j < oldWaypoints.size(); j++) {
                        		Place old = (Place) oldWaypoints.elementAt(j);
                        		// Matching relies on Place.equals. On a match, the earlier Place
                        		// object goes back into the vector with the newly parsed
                        		// attributes; parsed places with no match stay as they are.
                        		if (parsed.equals(old)) {
                            		old.attributes = ((Place) parsed).attributes;
                            		waypoints.setElementAt(old, i);
                        		}
                        	}
                        }
                        if (waypoints != null) {
                            waypointCount = waypoints.size();
                        } 
                        // Trims the line buffer to the ints actually filled. pointsCount counts
                        // ints, two per point, so 10 ints give 5 track points.
                        if (lineCoords != null) {
                            coords = new int[pointsCount];
                            trackPointCount = pointsCount / 2;
                            System.arraycopy(lineCoords, 0,
                                    coords, 0, pointsCount);
                        }
                        // Listeners run before complete is set, so a setListener call made inside
                        // one of these callbacks does not cause a second notification.
                        if (globalListener != null) {
                            globalListener.onTrackLoaded(this);
                        }
                        if (externalHook != null) {
                            externalHook.onTrackLoaded(this);
                        }
                        complete = true;
                        // A network link starts a new HTTP load of the address built at its end
                        // tag; no placeholders are expanded here, because no canvas is passed.
                        if (reloadNetworkLink) {
                            init(url, null);
                        }
                        return false;
                    case XmlPullParser.START_TAG:
                        // Tags are compared in lower case, so KML's Placemark and LineString match
                        // "placemark" and "linestring".
                        curTag = parser.name().toLowerCase();
                        // Inside blocks only b children count. Each becomes a BoundingBox built
                        // from its x1, y1, x2 and y2 attributes, with t as its description, and
                        // every other tag is ignored until </blocks>.
                        if (insideBlocks) {
                            if (curTag.equals("b")) {
                                BoundingBox box = new BoundingBox(
                                		DeviceUtil.parseFloat(parser.attribute(null, "x1")),
                                		DeviceUtil.parseFloat(parser.attribute(null, "y1")),
                                		DeviceUtil.parseFloat(parser.attribute(null, "x2")),
                                		DeviceUtil.parseFloat(parser.attribute(null, "y2")));
                                box.description = parser.attribute(null, "t");
                                waypoints.addElement(box);
                            }
                        } else if (curTag.equals("link") ||
                                curTag.equals("networklink")) {
                            // Default view query, added to the link address at </NetworkLink>
                            // unless a viewFormat element replaces it; the !…! tokens are kept as
                            // text here.
                            href = "BBOX=!minlon!,!minlat!,!maxlon!,!maxlat!";
                            insideLink = true;
                        } else if (curTag.equals("blocks")) {
                            insideBlocks = true;
                        } else if (curTag.equals("href")) {
                            // Inside a link, the text becomes the new track address and sets up a
                            // reload at the end of the document. A .kmz address is replaced by a
                            // fixed address that carries the original, URL-encoded, as its url
                            // parameter. Inside an Icon, the text names the image used at
                            // </IconStyle>.
                            parser.next();
                            String hrefText = parser.text();
                            if (insideLink) {
                                url = hrefText;
                                if (hrefText.endsWith("kmz")) {
                                    url = "http://kmlproxy.example/tools/kmlProxy.php?url=" + DeviceUtil.urlEncode(hrefText);
                                }
                                reloadNetworkLink = true;
                            } else if (insideIcon == true) {
                                iconHref = hrefText;
                            }
                            parser.next();
                        } else if (curTag.equals("viewformat")) {
                            href = readTextValue(parser);
                        } else if (curTag.equals("viewrefreshtime")) {
                            // The refresh time is read and thrown away; only the refresh mode has
                            // an effect.
                            parser.next();
                            parser.text();
                            parser.next();
                        } else if (curTag.equals("viewrefreshmode")) {
                            parser.next();
                            String refreshMode = parser.text();
                            parser.next();
                            if (refreshMode.equals("onStop")) {
                                refreshOnStop = 1;
                            }
                        } else if (curTag.equals("item") || curTag.equals("waypoint") ||
                                curTag.equals("placemark") ||
                                curTag.equals("groundoverlay") ||
                                curTag.equals("poi") ||
                                curTag.equals("flag")) {
                            insidePoint = true;
                        } else if (curTag.equals("name")) {
                            parser.next();
                            placeName = parser.text();
                            parser.next();
                            // A name outside any point names the track itself; inside a wpt it
                            // names the current waypoint.
                            if (insidePoint == false) {
                                this.name = placeName;
                            }
                            if (insideWpt == true) {
                                place.name = placeName;
                            }
                        } else if (curTag.equals("street") ||
                                curTag.equals("address")) {
                            parser.next();
                            addr = parser.text();
                            parser.next();
                            if (insidePoint == false) {
                                this.name = placeName;
                            }
                        } else if (curTag.equals("styleurl")) {
                            parser.next();
                            String styleRef = parser.text();
                            // handles internal styles
                            if (styleRef.charAt(0) == '#') {
                                styleRef = styleRef.substring(1);
                            }
                            // The id is looked up with any leading '#' removed, since '#' marks a
                            // style defined in this document. An unknown id leaves the current
                            // style in place.
                            Place foundStyle = (Place) styles.get(styleRef);
                            if (foundStyle != null) {
                                style = foundStyle;
                            }
                        } else if (curTag.equals("style")) {
                            // Kept so that </Style> can store the style in effect at that time
                            // under this id.
                            styleId = parser.attribute(null, "id");
                        } else if (curTag.equals("iconstyle")) {
                            insideIconStyle = true;
                            newHotspotX = 0;
                            newHotspotY = 0;
                        } else if (parser.name().equals("hotSpot")) {
                            String xText = parser.attribute(null, "x");
                            String yText = parser.attribute(null, "y");
                            if (xText != null) {
                                newHotspotX = Integer.parseInt(xText);
                            }
                            if (yText != null) {
                                newHotspotY = Integer.parseInt(yText);
                            }
                        } else if (curTag.equals("values")) {
                            // values attributes belong to the open waypoint when there is one;
                            // otherwise they wait in attrs for the next point's end tag.
                            if (attrs == null) {
                                attrs = new Hashtable();
                            }
                            for (int i = 0; i < parser.attributeCount(); i++) {
                                attrs.put(parser.attributeName(i),
                                        parser.attributeValue(i));
                            }
                            if (place != null) {
                                place.attributes = attrs;
                                attrs = null;
                            }
                        } else if (curTag.equals("linestring")) {
                        	insidePoint = false;
                            isLine = true;
                        } else if (curTag.equals("position")) {
                            lonText = parser.attribute(null, "x");
                            latText = parser.attribute(null, "y");
                        } else if (curTag.equals("coordinates")) {
                            parser.next();
                            String tx = parser.text().trim();
                            // Sizes the buffer at one int pair per newline-separated line: three
                            // lines give num 3 and 6 ints. Several tuples on one line overflow
                            // this and trigger the growth below.
                            int crs = 0;
                            int num = 0;
                            // count the lines to size the array, it is enlarged later if needed
                            while (crs != -1) {
                                crs = tx.indexOf('\n', crs + 1);
                                num++;
                            }
                            int[] parsedCoords = new int[num << 1];
                            int count = 0, lastPos = 0, nextBreak = 0;
                            // Each pass reads one tuple: the longitude runs up to the first comma,
                            // the latitude up to the next comma, space or newline. Any altitude is
                            // skipped, because the next start is taken from the next space or
                            // newline. Example: "7.5,45.2,300 7.6,45.3,310" yields the pairs
                            // 7.5/45.2 and then 7.6/45.3.
                            while ((crs = tx.indexOf(',', lastPos)) != -1) {
                                String longitude = tx.substring(lastPos, crs);
                                // The latitude ends at the next ',', space or new line.
                                for (nextBreak = crs + 1; nextBreak < tx.length() && ", \n".indexOf(tx.charAt(nextBreak)) == -1; nextBreak++) {
                                }
                                String latitude = tx.substring(crs + 1, nextBreak);
                                // For a single point only the texts are kept, and the last tuple
                                // wins.
                                if (insidePoint) {
                                    // a single point, kept for the place being read
                                    lonText = longitude;
                                    latText = latitude;
                                } else {
                                    // Grows to 2n+2 ints (for example 2 to 6). count moves by 2
                                    // and every length is even, so a y/x pair never crosses the
                                    // end of the array.
                                    if (count >= parsedCoords.length) {
                                        // create a new (larger) array
                                        int[] larger = new int[(parsedCoords.length << 1) + 2];
                                        // copy the first elements end the rest will be zeros
                                        System.arraycopy(parsedCoords, 0, larger, 0, parsedCoords.length);
                                        parsedCoords = larger;
                                    }
                                    // Stored as y then x, the order that getCoords and both
                                    // writers expect.
                                    parsedCoords [count++] = MapCanvas.latToY(Float.parseFloat(latitude));
                                    parsedCoords [count++] = MapCanvas.lonToX(Float.parseFloat(longitude));
                                }
                                // Stops when the comma is the last character, so no empty latitude
                                // is read past the end.
                                if (crs + 1 >= tx.length()) {
                                    break;
                                }
                                // the next point starts at the next separator space or new line
                                lastPos = tx.indexOf(' ', crs + 1);
                                int newline = tx.indexOf('\n', crs + 1);
                                if (lastPos == -1 && newline == -1) {
                                    break;
                                }
                                // The next tuple starts at whichever separator comes first, space
                                // or newline.
                                if (newline != -1 && (lastPos == -1 || newline < lastPos)) {
                                    lastPos = newline;
                                }
                            }
                            // Only coordinates inside a LineString become the track line,
                            // replacing any earlier one; outside one, the parsed array is dropped.
                            if (isLine) {
                                lineCoords = parsedCoords;
                                pointsCount = count;
                            }
                            parser.next(); // get next event to end the tag...
                        } else if (curTag.equals("coord")) {
                            insidePoint = true;
                            lonText = parser.attribute(null, "lon");
                            latText = parser.attribute(null, "lat");
                        // handle the GPX segments
                        } else if (curTag.equals("trkseg") || curTag.equals("rteseg")) {
							// Each segment continues the line buffer, so the points of every
							// segment reach coords.
                        } else if (curTag.equals("result")) { // start a new point
                            insidePoint = true;
                        } else if (curTag.equals("trkpt") || curTag.equals("rtept")) { // start a new point
                            // Missing lat or lon attributes default to 0. Points from all trk and
                            // rte segments go into one buffer that grows 256 ints (128 points) at
                            // a time.
                            float lat = 0.0F;
                            float lon = 0.0F;
                            for (int i = 0; i < parser.attributeCount(); i++) {
                                String key = parser.attributeName(i);
                                String value = parser.attributeValue(i);
                                if (key.equals("lat")) {
                                    lat = DeviceUtil.parseFloat(value);
                                }
                                if (key.equals("lon")) {
                                    lon = DeviceUtil.parseFloat(value);
                                }
                            }
                            if (lineCoords == null) {
                                lineCoords = new int[256];
                            }
                            if (pointsCount >= lineCoords.length) {
                                // create a new (larger) array
                                int[] larger = new int[lineCoords.length + 256];
                                // copy the first elements end the rest will be zeros
                                System.arraycopy(lineCoords, 0, larger, 0, lineCoords.length);
                                lineCoords = larger;
                            }
                            lineCoords [pointsCount++] = MapCanvas.latToY(lat);
                            lineCoords [pointsCount++] = MapCanvas.lonToX(lon);
                        } else if (curTag.equals("wpt") || curTag.equals("place") ||
                                curTag.equals("blip") ||
                                curTag.equals("marker")) {
                            insideWpt = true;
                            placeName = null;
                            // Waypoints are built from the current style via copyAt. Their child
                            // elements are handled by the insideWpt branch below.
                            float lon = DeviceUtil.parseFloat(parser.attribute(null, "lon"));
                            float lat = DeviceUtil.parseFloat(parser.attribute(null, "lat"));
                            place = style.copyAt(lon, lat);
                            // Attributes fill the name (from name or title), the description, and
                            // the phone, address and icon URL; empty values are skipped for the
                            // last three.
                            for (int i = 0; i < parser.attributeCount(); i++) {
                                String key = parser.attributeName(i);
                                String value = parser.attributeValue(i);
                                if (key.equals("name") || key.equals("title")) {
                                    place.name = value;
                                }
                                if (key.equals("desc")) {
                                    place.description = value;
                                }
                                if (key.equals("tel") && !value.equals("")) {
                                    place.phone = value;
                                }
                                if (key.equals("addr") && !value.equals("")) {
                                    place.address = value;
                                }
                                if (key.equals("category")) {
                                    Integer.parseInt(value);
                                }
                                if (key.equals("photo") && !value.equals("")) {
                                    place.iconUrl = value;
                                }
                                // The fields of DeviceUtil.explodeBang(value) are joined one per
                                // line into desc, which the progress alert shows.
                                if (key.equals("ais")) {
                                    String[] fields = DeviceUtil.explodeBang(value);
                                    StringBuffer buffer = new StringBuffer();
                                    for (int j = 0; j < fields.length; j++) {
                                        buffer.append(fields[j] + "\n");
                                    }
                                    desc = buffer.toString();
                                }
                                if (alert != null) {
                                    alert.setString("Read " + desc + "(" + waypoints.size() + ")");
                                }
                            }
                            if (DeviceUtil.debug) {
                                System.out.println("New waypoint..." + place.toText());
                            }
                            waypoints.addElement(place);
                        } else if (insideWpt) {
                            String extraTag = curTag;
                            parser.next();
                            String value = parser.text();
                            parser.next(); // close the tag...
                            if (extraTag.equals("name")) {
                                place.name = value;
                            } else if (extraTag.equals("cmt")) {
                                place.description = value;
                            } else if (extraTag.equals("desc")) {
                                place.description = value;
                            }
                        } else if (curTag.equals("pubdate")) {
                            // The publication date is appended to desc on a new line, starting
                            // from "" if desc was cleared.
                            parser.next();
                            if (desc == null) {
                                desc = "";
                            }
                            desc += "\nPubDate:" + parser.text();
                        } else if (curTag.equals("photo")) {
                            // Builds two image addresses from the farm, server, id and secret
                            // attributes: the _s size for imageUrl and the _m size for iconUrl.
                            // The place, positioned by the longitude/latitude attributes, is added
                            // at once rather than at an end tag.
                            photoUrl = "http://farm" + parser.attribute(null, "farm") +
                                    ".static.flickr.com/" +
                                    parser.attribute(null, "server") + "/" +
                                    parser.attribute(null, "id") + "_" +
                                    parser.attribute(null, "secret") + "_s.jpg";
                            if (DeviceUtil.debug) {
                                System.out.println("PhotoURL:" + photoUrl);
                            }
                            Place photoPlace = new Place(
                            		DeviceUtil.parseFloat(parser.attribute(null, "longitude")),
                            		DeviceUtil.parseFloat(parser.attribute(null, "latitude")));
                            photoPlace.imageUrl = photoUrl;
                            photoPlace.iconUrl = ("http://farm" + parser.attribute(null, "farm") +
                                    ".static.flickr.com/" +
                                    parser.attribute(null, "server") + "/" +
                                    parser.attribute(null, "id") + "_" +
                                    parser.attribute(null, "secret") + "_m.jpg");
                            waypoints.addElement(photoPlace);
                        } else if (curTag.equals("icon")) {
                            // Inside a point, the icon text becomes the place image and the marker
                            // type is set to 5; the icon's end tag is passed here.
                            insideIcon = true;
                            if (insidePoint) {
                                parser.next();
                                imageLocation = parser.text().trim();
                                newStyle = 5;
                                parser.next(); // this is to close the icon tag...
                            }
                        } else if (insidePoint) {
                            if (curTag.equals("geo:lat") || curTag.equals("lat") ||
                                    curTag.equals("latitude")) {
                                parser.next();
                                latText = parser.text();
                                parser.next(); // close
                            } else if (curTag.equals("georss:point")) {
                                parser.next();
                                // The text is "lat lon" separated by a space: "45.2 7.5" sets
                                // latText to 45.2 and lonText to 7.5.
                                String[] xy = DeviceUtil.explode(parser.text(), ' ');
                                latText = xy [0];
                                lonText = xy [1];
                            } else if (curTag.equals("georss:line") || curTag.equals("georss:polygon")) {
                                parser.next();
                                DeviceUtil.explode(parser.text().trim(), ' ');
                            } else if (curTag.equals("geo:long") || curTag.equals("geo:lon") ||
                                    curTag.equals("lng") || curTag.equals("longitude")) {
                                parser.next();
                                lonText = parser.text();
                                parser.next(); // close
                            } else if (curTag.equals("name") || curTag.equals("title")) {
                                parser.next();
                                placeName = parser.text();
                                parser.next(); // close
                                if (DeviceUtil.debug) {
                                    System.out.println("Read: name:" + placeName);
                                }
                            } else if (curTag.equals("link")) {
                                // nothing read from links
                            } else if (curTag.equals("type")) {
                                // A numeric type sets the marker type of the place; non-numeric
                                // text is caught here and does not stop parsing.
                                parser.next();
                                String newStyleType = parser.text();
                                try {
                                    newStyle = Integer.parseInt(newStyleType);
                                } catch (Exception e) {
                                    if (desc == "") {
                                        desc = newStyleType;
                                    }
                                }
                                parser.next(); // and the </type>
                            } else if (curTag.equals("severity")) {
                                // Severities 2 to 5 each select their own marker colour, and any
                                // other number a default one. Non-numeric text throws into the
                                // outer catch and ends parsing.
                                parser.next();
                                int severity = Integer.parseInt(parser.text());
                                switch (severity) {
                                    case 2:
                                        newColor = 0xFF6000;
                                        break;
                                    case 3:
                                        newColor = 0xFF4000;
                                        break;
                                    case 4:
                                        newColor = 0xFF2000;
                                        break;
                                    case 5:
                                        newColor = 0xFF0000;
                                        break;
                                    default:
                                        newColor = 0xFF8080;
                                        break;
                                }
                                parser.next(); // and the </severity>
                            } else if (curTag.equals("color")) {
                                parser.next();
                                String newColorString = parser.text();
                                // Parsed through a long so that eight-digit values such as
                                // ff0000ff fit before the cast keeps the low 32 bits. A colour
                                // outside an IconStyle is read but ignored.
                                if (insideIconStyle) {
                                    // skip a "0x" prefix
                                    int i = newColorString.indexOf('x');
                                    if (i != -1) {
                                        newColorString = newColorString.substring(i + 1);
                                    }
                                    newColor = (int) Long.parseLong(newColorString, 16);
                                }
                                parser.next(); // and the </color>
                            } else if (curTag.equals("tel") ||
                                    curTag.equals("phonenumber")) {
                                parser.next();
                                tel = parser.text().trim();
                                parser.next(); // close...
                            } else if (curTag.equals("photourl")) {
                                parser.next();
                                photoUrl = parser.text();
                                parser.next(); // to get to the </...> part
                            } else if (curTag.equals("description") ||
                                    curTag.equals("desc")) {
                                // The end tag is not passed here; the loop later meets it as an
                                // END_TAG that no branch handles.
                                parser.next();
                                desc = parser.text();
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A Placemark adds a place only while lonText is non-null. </LineString>
                        // sets it to null, so a placemark that held a line adds no point.
                        if ((curTag = parser.name().toLowerCase()).equals("item") ||
                                curTag.equals("flag") || curTag.equals("poi") ||
                                curTag.equals("waypoint") || curTag.equals("result") ||
                                curTag.equals("groundoverlay") ||
                                (curTag.equals("placemark") && lonText != null)) {
                            insidePoint = false;
                            try {
                                if (DeviceUtil.debug) {
                                    System.out.println("Location: " + lonText + " lat:" + latText + " name:" + placeName);
                                }
                                // If building the place throws, for example on unreadable
                                // coordinate text, the catch below drops this place; the fields
                                // cleared after the catch are still cleared.
                                Place newPlace = style.copyAt(DeviceUtil.parseFloat(lonText), DeviceUtil.parseFloat(latText));
                                if (placeName != null) {
                                    newPlace.name = placeName;
                                }
                                if (tel != null) {
                                    newPlace.phone = tel;
                                }
                                if (imageLocation != null) {
                                    newPlace.imageUrl = imageLocation;
                                }
                                if (desc != null) {
                                    newPlace.description = desc;
                                }
                                if (photoUrl != null) {
                                    newPlace.iconUrl = photoUrl;
                                }
                                if (addr != null) {
                                	newPlace.address = addr;
                                }
                                // Per-place values are cleared so they do not carry over into the
                                // next place.
                                addr = null;
                                if (newColor != -1) {
                                    newPlace.markerColor = newColor;
                                }
                                newColor = -1;
                                if (newStyle != -1) {
                                    newPlace.markerType = newStyle;
                                }
                                newStyle = -1;
                                Enumeration ae = attrs.keys();
                                while (ae.hasMoreElements()) {
                                	String k = (String) ae.nextElement();
                                	newPlace.setAttribute(k, attrs.get(k));
                                }
                                attrs.clear();
                                waypoints.addElement(newPlace);
                                if (alert != null) {
                                    alert.setString("Read " + desc + "(" + waypoints.size() + ")");
                                }
                            } catch (Exception ex) {
                                System.out.println(ex + "\nWhile trying to create a location");
                            }
                            imageLocation = null;
                            tel = null;
                            photoUrl = null;
                            desc = null;
                            placeName = null;
                        } else if (curTag.equals("link") || curTag.equals("networklink")) {
                            if (curTag.equals("networklink")) {
                                // Adds the view query with '?' or '&', depending on whether the
                                // address already has a query: "a.kml" becomes "a.kml?" followed
                                // by the BBOX text.
                                url = url + (url.indexOf('?') == -1 ? '?' : '&') + href;
                            }
                            insideLink = false;
                        } else if (curTag.equals("blocks")) {
                            insideBlocks = false;
                        } else if (curTag.equals("wpt")) {
                            insideWpt = false;
                        } else if (curTag.equals("trkseg")) {
                            
                        } else if (curTag.equals("linestring")) {
                            isLine = false;
                            lonText = null;
                        } else if (curTag.equals("style")) {
                            // Stores the style in effect at </Style>, which an IconStyle inside it
                            // has replaced, under the id read at <Style>.
                            if (styleId != null) {
                                styles.put(styleId, style);
                            }
                        } else if (curTag.equals("icon")) {
                            insideIcon = false;
                        } else if (curTag.equals("iconstyle")) {
                            insideIconStyle = false;
                            // Each IconStyle builds a fresh style from the base, so icon or colour
                            // settings do not pile up across styles. With an icon, the image is
                            // anchored at minus the hotspot; without one, the colour read inside
                            // the style (or -1) becomes the marker colour.
                            style = styleBase.copyAt(styleBase.lon, styleBase.lat);
                            if (iconHref != null) {
                                Image bitmap = ImageCache.get(iconHref);
                                if (newHotspotX == 0 && newHotspotY == 0) {
                                    newHotspotX = bitmap.getWidth() / 2;
                                }
                                style.setImage(bitmap, -newHotspotX, -newHotspotY);
                            } else {
                                style.markerColor = newColor;
                            }
                        }

                        break;
                }
            }
        } catch (Exception e) {
        	// On any parse failure an error alert is shown and the thread pauses a second. Both
        	// listeners are still notified and complete is set, so anyone waiting is released.
        	// Waypoints read so far remain, but the line is not copied to coords.
        	e.printStackTrace();
            DeviceUtil.showAlert("Importing", e.toString(), AlertType.ERROR, Alert.FOREVER);
            try {
                // wait for a second to display the error message
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            if (globalListener != null) {
                globalListener.onTrackLoaded(this);
            }
            if (externalHook != null) {
                externalHook.onTrackLoaded(this);
            }
            complete = true;
        }
        return false;
    }

    /**
     * Expects the parser on a start tag: it moves to the text, reads it, then steps to the end
     * tag. It returns "" if the parser throws.
     */
    private static String readTextValue(XmlParser parser) {
        String tx = "";
        try {
            parser.next();
            tx = parser.text();
            parser.next();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tx;
    }

    /**
     * Failure path of an HTTP load: shows the status and address, then ends loading the same way a
     * parse does, marking the track complete and notifying both listeners.
     */
    public final void onLoadError(int status) {
        String msg = "Error " + status + " while accessing the URL " + url + "\n check the URL..";
        System.out.println(msg);
        DeviceUtil.showAlert("Error", msg, AlertType.ERROR, Alert.FOREVER);
        complete = true;
        if (globalListener != null) {
            globalListener.onTrackLoaded(this);
        }
        if (externalHook != null) {
            externalHook.onTrackLoaded(this);
        }
    }

    /**
     * Sets complete without notifying anyone; a listener added later through setListener is called
     * at once.
     */
    public final void markFinished() {
        this.complete = true;
    }

    /**
     * Returns false on every call, whatever the load state.
     */
    public final boolean isLoading() {
        return false;
    }

    private static void setGlobalListener(TrackListener hook) {
        globalListener = hook;
    }

    /**
     * Replays onTrackLoaded for a listener set after loading finished, so late listeners are not
     * left waiting.
     */
    public final void setListener(TrackListener hook) {
        externalHook = hook;
        if (complete && externalHook != null) {
            externalHook.onTrackLoaded(this);
        }
    }

    /**
     * Gets the record bytes first: a stored track loads them, and an unsaved one is saved, which
     * builds them from the shared recording buffer. The bytes are then POSTed one by one. The
     * returned text is "Sending ok" on HTTP 200, "error..." with the status otherwise, or the
     * exception text.
     */
    private String upload(String url) {
        String tx = "Sending ok";
        try {
            if (recordId != -1) {
                loadRecordBytes();
            } else {
                save();
            }
            System.out.println("the url:" + url);
            HttpConnection conn = HttpFactory.open(url);
            conn.setRequestMethod(HttpConnection.POST);
            DataOutputStream output = conn.openDataOutputStream();
            System.out.println("open input stream...");
            System.out.println("writing ");
            for (int i = 0; i < recordBytes.length; i++) {
                output.writeByte(recordBytes[i]);
            }
            System.out.println("flush");
            output.flush(); // commits the transfer
            output.close();
            System.out.println(conn.getResponseMessage());
            int status = conn.getResponseCode();
            if (status == HttpConnection.HTTP_OK) {
                conn.openInputStream();
                System.out.println("Loaded..");
            } else {
                System.out.println("error.." + status);
                tx = "error..." + status;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            tx = ex.toString();
        }
        return tx;
    }

    /**
     * load all the recording bytes into the recordBytes byte[]
     */
    private void loadRecordBytes() {
        // recordBytesLoaded is set after the first read and never cleared here, so the record is
        // read at most once per track. URL and stream tracks set recordBytesLoaded in their
        // constructors and never read the store.
        if (!recordBytesLoaded && (recordId != -1)) {
            try {
                RecordStore rs = RecordStore.openRecordStore("GPSTrack", true);
                recordBytes = rs.getRecord(recordId);
                recordBytesLoaded = true;
                if (DeviceUtil.debug) {
                    System.out.println("Trying to read:" + recordId + " size:" + rs.getRecordSize(recordId));
                }
                rs.closeRecordStore();
            } catch (RecordStoreException rse) {
                rse.printStackTrace();
            }
        }
    }

    /**
     * Decodes a stored track on the first call. Later calls, and tracks without a record, return
     * the coords field as it is, which is null for a track with no line.
     */
    public final int[] getCoords() {
        int[] out = null;
        if (coords == null && recordId != -1) {
            int count = 0;
            loadRecordBytes();
            try {
                if (recordBytes != null) {
                    // we read the entire track and the waypoints
                    int definedSize = trackPointCount;
                    // Sized from the header count: two ints per point in coords and one slot per
                    // point in each side array.
                    coords = new int[definedSize << 1];
                    coordTimestamps = new long[definedSize];
                    coordElevations = new float[definedSize];
                    coordSpeeds = new float[definedSize];
                    coordHeadings = new float[definedSize];
                    ByteArrayInputStream bis = new ByteArrayInputStream(recordBytes);
                    DataInputStream dis = new DataInputStream(bis);
                    // skip the header: the name, two ints and two longs
                    byte[] nameBytes = new byte[64];
                    // Skips the 88 header bytes: 64 for the name plus 4 + 4 + 8 + 8, matching
                    // targetHeader.
                    dis.read(nameBytes);
                    dis.readInt();
                    dis.readInt();
                    dis.readLong();
                    dis.readLong();
                    // Each point is 28 bytes in onFix's order: lon, lat, altitude, speed and
                    // heading floats, then the timestamp.
                    for (int i = 0; i < definedSize; i++) { // read the five floats and the timestamp
                        float lng = dis.readFloat();
                        float lat = dis.readFloat();
                        float alt = dis.readFloat();
                        float sp = dis.readFloat();
                        float hg = dis.readFloat();
                        count++;
                        long ts = dis.readLong();
                        System.out.println("[" + i + "]" + lng + " " + lat + " alt:" + alt +
                                " dir:" + hg + " sp:" + sp + " " + ts);
                        coords[i * 2 + 1] = MapCanvas.lonToX(lng);
                        coords[i * 2] = MapCanvas.latToY(lat);
                        coordTimestamps[i] = ts;
                        coordElevations[i] = alt;
                        coordHeadings[i] = hg;
                        coordSpeeds[i] = sp;
                    }
                    out = coords;
                    // After the points come waypointCount entries, each an int length followed by
                    // that many bytes of Place text as save writes them; they are appended to
                    // waypoints.
                    for (int i = 0; i < waypointCount; i++) {
                        int size = dis.readInt();
                        byte[] textBytes = new byte[size];
                        dis.read(textBytes);
                        String tx = new String(textBytes);
                        System.out.println(tx);
                        waypoints.addElement(Place.parse(tx));
                    }
                }
            } catch (Exception ex) {
                // On a short or damaged record the arrays stay allocated, with zeros after the
                // last point read; count tells how many points were decoded.
                System.out.print("Error, while reading at: maxRead:" + count + " sizeTrack:" + trackPointCount);
                ex.printStackTrace();
            }
        } else {
            out = coords;
        }
        return out;
    }

    /**
     * Waypoints stored in a record reach this vector only once getCoords has decoded the record;
     * loadRecordBytes only fetches the bytes.
     */
    public final Vector getWaypoints() {
        loadRecordBytes();
        return waypoints;
    }

    /**
     * Writes a KML Folder. Each waypoint becomes one Placemark with its escaped name and
     * description, an IconStyle colour and a Point. The line, if any, becomes a final Placemark
     * holding a LineString.
     */
    private void writeKml(OutputStream os) {
        PrintStream ps = new PrintStream(os);
        ps.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        ps.print("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n");
        ps.print("<Folder>\n");
        if (getWaypoints() != null) {
            Enumeration e = getWaypoints().elements();
            while (e.hasMoreElements()) {
                Place p = (Place) e.nextElement();
                ps.print(" <Placemark>\n");
                if (p.name != null) {
                    ps.print("  <name>" + escapeXml(p.name) + "</name>\n");
                }
                if (p.description != null) {
                    ps.print("  <description>" + escapeXml(p.description) + "</description>\n");
                }
                ps.print("  <Style>\n");
                // Alpha is forced to ff: a markerColor of 0x00FF00 prints as ff00ff00.
                ps.print("   <IconStyle><color>" + Integer.toHexString(0xFF000000 | p.markerColor) + "</color></IconStyle>\n");
                ps.print("  </Style>\n");
                ps.print("  <Point>\n");
                // KML tuples are lon,lat,altitude, with altitude fixed at 0.0 for places.
                ps.print("   <coordinates>" + p.lon + "," + p.lat + "," + "0.0" + "</coordinates>\n");
                ps.print("  </Point>\n");
                ps.print(" </Placemark>\n");
            }
        }
        if (getCoords() != null) {
            ps.print(" <Placemark>\n");
            ps.print("<styleUrl>root://styles#default+icon=0x307</styleUrl>");
            ps.print("  <LineString>\n");
            ps.print("   <coordinates>\n    ");
            // coords holds y then x per point, turned back into degrees. Elevation uses i/2, so
            // int index 6 is point 3, and altitude is 0 when no elevations exist, as for parsed
            // tracks.
            for (int i = 0; i < coords.length; i += 2) {
                float lt = MapCanvas.yToLat(coords [i]);
                float ln = MapCanvas.xToLon(coords [i + 1]);
                float alt = 0;
                if (coordElevations != null) {
                    alt = coordElevations[i / 2];
                }
                ps.print(ln + "," + lt + "," + alt + " ");
            }
            ps.print("\n   </coordinates>\n");
            ps.print("  </LineString>\n");
            ps.print(" </Placemark>\n");
        }
        ps.print("</Folder>\n");
        ps.print("</kml>");
        ps.print("");
    }

    /**
     * Writes GPX 1.0: a wpt for each waypoint, then one trk with a single trkseg holding every
     * line point. ele, speed, course and time appear only when their side arrays exist.
     */
    private void writeGpx(OutputStream os) {
        PrintStream ps = new PrintStream(os);
        ps.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        ps.print("<gpx version=\"1.0\" creator=\"J2MEMAP http://mapviewer.example\"\n" +
                "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                "    \t\txmlns=\"http://www.topografix.com/GPX/1/0\"\n" +
                "    \t\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");
        if (getWaypoints() != null) {
            Enumeration e = getWaypoints().elements();
            while (e.hasMoreElements()) {
                Place p = (Place) e.nextElement();
                ps.print(" <wpt lat=\"" + p.lat + "\" lon=\"" + p.lon + "\">\n");
                if (p.name != null) {
                    ps.print("  <name>" + escapeXml(p.name) + "</name>\n");
                }
                if (p.description != null) {
                    ps.print("  <desc>" + escapeXml(p.description) + "</desc>\n");
                }
                ps.print("  </wpt>\n");
            }
        }
        if (getCoords() != null) {
            ps.print(" <trk>\n  <trkseg>\n");
            for (int i = 0; i < coords.length; i += 2) {
                float lt = MapCanvas.yToLat(coords [i]);
                float ln = MapCanvas.xToLon(coords [i + 1]);
                ps.print("   <trkpt lat=\"" + lt + "\" lon=\"" + ln + "\">\n");
                if (coordElevations != null) {
                    ps.print("    <ele>" + coordElevations [i / 2] + "</ele>\n");
                }
                if (coordSpeeds != null) {
                    ps.print("    <speed>" + coordSpeeds [i / 2] + "</speed>\n");
                }
                if (coordHeadings != null) {
                    ps.print("    <course>" + coordHeadings [i / 2] + "</course>\n");
                }
                if (coordTimestamps != null) {
                    // Timestamps are milliseconds since the epoch, written in GMT as
                    // year-MM-DDTHH:MM:SSZ. Calendar months start at 0, hence the +1.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    calendar.setTime(new Date(coordTimestamps [i / 2]));
                    String dateString = "" + calendar.get(Calendar.YEAR) + "-" +
                            padNumber(calendar.get(Calendar.MONTH) + 1, 2) + "-" +
                            padNumber(calendar.get(Calendar.DAY_OF_MONTH), 2) + "T" +
                            padNumber(calendar.get(Calendar.HOUR_OF_DAY), 2) + ":" +
                            padNumber(calendar.get(Calendar.MINUTE), 2) + ":" +
                            padNumber(calendar.get(Calendar.SECOND), 2) + "Z";
                    ps.print("    <time>" + dateString + "</time>\n");
                }
                
                ps.print("   </trkpt>\n");
            }
            ps.print(" </trkseg>\n  </trk>\n");
        }
        ps.print("</gpx>\n");
        ps.print("");
    }

    // pads the number to two digits, keeping only the last two
    private static String padNumber(int value, int totalDigits) {
        // 7 becomes "07" and 123 becomes "23".
        String padding = value + "";
        while (padding.length() < 2) {
            padding = "0" + padding;
        }
        if (padding.length() > 2) {
            padding = padding.substring(padding.length() - 2);
        }
        return padding;
    }

    // encodes the XML special characters of a text value
    private static String escapeXml(String s) {
        // Example: "a<b & c" becomes "a&lt;b &amp; c". The text must not be null; both writers
        // check name and description before calling.
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Saves the track to the RMS, building the record from the recorded points and the
     * waypoints if it was not built yet.
     */
    public final void save() {
        // make sure the recording buffer has its header
        startRecording();
        try {
            if (recordBytes == null) {
                // Whatever the shared buffer holds becomes this track: (size − 88) / 28 points, so
                // 172 bytes give 3 points. Only the first save of a track builds recordBytes;
                // later saves rewrite those bytes with the current name.
                trackPointCount = (targetBytes.size() - targetHeader) / targetPointSize;
                waypointCount = waypoints.size();
                // writing the bytes in the waypoints
                for (int i = 0; i < waypointCount; i++) {
                    // Each waypoint is written as an int length followed by its Place text bytes
                    // in the platform charset, the format getCoords reads back.
                    Place place = (Place) waypoints.elementAt(i);
                    byte[] buf = place.toText().getBytes();
                    targetStream.writeInt(buf.length);
                    targetBytes.write(buf);
                }
                recordBytes = targetBytes.toByteArray();
                // Emptying the shared buffer makes the next startRecording write a fresh header,
                // so the next recording begins a new track.
                targetBytes.reset();
                // write back a few header values...
                saveLong(recordBytes, 64, 4, trackPointCount);
                // The point count goes to bytes 64-67 and the waypoint count to 68-71, replacing
                // the zeros startRecording wrote.
                saveLong(recordBytes, 68, 4, waypointCount);
            }
            RecordStore rs = RecordStore.openRecordStore("GPSTrack", true);
            // The track name overwrites the start of bytes 0-63, and the rest of those 64 bytes is
            // zeroed so that readHeader's backward scan finds where the name ends.
            byte[] nameBytes = name.getBytes("UTF-8");
            // TODO: the track name is not checked against the 64 bytes of the header
            if (nameBytes.length != 0) {
            	System.arraycopy(nameBytes, 0, recordBytes, 0, nameBytes.length);
            }
            for (int i = nameBytes.length; i < 64; i++) {
                recordBytes [i] = 0;
            }
            // The first save adds a record and keeps its id; later saves replace that record in
            // place.
            if (recordId == -1) {
                recordId = rs.addRecord(recordBytes, 0, recordBytes.length);
            } else {
                rs.setRecord(recordId, recordBytes, 0, recordBytes.length);
            }
            rs.closeRecordStore();
            // Re-reads the name, counts and start time from the stored record, so the fields match
            // what was written.
            readHeader();
            if (globalListener != null) {
                globalListener.onTrackSaved(this);
            }
        } catch (Exception ex) {
            DeviceUtil.showError(ex);
        }
    }

    /**
     * Changes only memory. save writes waypoints into the record only while recordBytes is null,
     * so on a track whose bytes are already built, the new place does not reach the record through
     * save.
     */
    public final void addPlace(Place placeLoc) {
        waypoints.addElement(placeLoc);
        waypointCount++;
    }

    /**
     * Writes the 88-byte header only into an empty buffer, so calling this between points adds
     * nothing. The name written here is replaced by the track's name when save overwrites bytes
     * 0-63.
     */
    private static void startRecording() {
        try {
            if (targetBytes == null) {
                targetBytes = new ByteArrayOutputStream();
                targetStream = new DataOutputStream(targetBytes);
            }
            if (targetBytes.size() == 0) {
                // "newTrack" is 8 bytes, so 64 − 8 = 56 zero bytes fill out the name field.
                byte[] name = "newTrack".getBytes();
                byte[] padding = new byte[64 - name.length];
                // write the name padded with zeroes
                targetStream.write(name);
                targetStream.write(padding);
                // the counts of track points and waypoints, then the start time
                targetStream.writeInt(0);
                targetStream.writeInt(0);
                long now = System.currentTimeMillis();
                System.out.println("TimeStamp:" + now + " " + new Date(now).toString());
                targetStream.writeLong(now);
                targetStream.writeLong(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one 28-byte point to the shared buffer when more than minInterval seconds have
     * passed since the last kept fix. With fixes at 10000, 13000 and 16000 ms, the first is kept,
     * the second is skipped (3000 ms gap) and the third is kept (6000 ms gap).
     */
    public final void onFix(LocationFix2 fix) {
        try {
            if (fix.timestamp - lastPointSaved > minInterval * 1000) {
                startRecording();
                // write a point...
                targetStream.writeFloat((float) fix.lon);
                targetStream.writeFloat((float) fix.lat);
                targetStream.writeFloat((float) fix.altitude);
                targetStream.writeFloat((float) fix.speed);
                targetStream.writeFloat((float) fix.heading);
                targetStream.writeLong(fix.timestamp);

                pointCount++;

                System.out.println("one record added....Total:" + pointCount);
                lastPointSaved = fix.timestamp;

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Saves once, when the count reaches exactly 1000; after that, points keep piling up in
        // the buffer with no further automatic save.
        if (pointCount >= maxPoints) {
            if (pointCount == maxPoints) {
                save();
            }
        }
    }

    /**
     * Removes the stored record and marks the track as unsaved, so a later save adds a new record.
     */
    private void deleteRecord() {
        if (recordId != -1) {
            try {
                RecordStore rs = RecordStore.openRecordStore("GPSTrack", true);
                rs. deleteRecord(recordId);
                this.recordId = -1;
                rs.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * For a stored track, loadRecordBytes must run first so that save rewrites the existing bytes
     * with the new name, instead of building a record from the shared recording buffer.
     */
    private void rename(String newName) {
        if (recordId != -1) {
            loadRecordBytes();
            this.name = newName;
            save();
        }
        this.name = newName;

    }

    private int getTrackPointCount() {
        return trackPointCount;
    }

    private int getWaypointCount() {
        return waypointCount;
    }

    private long getTimestamp() {
        return startTime;
    }

    /**
     * Takes the track out of allTracks and deletes its stored record, if it has one; store errors
     * are printed.
     */
    private static void unregister(Track t) {
        allTracks.removeElement(t);
        if (t.recordId != -1) {
            try {
                RecordStore rs = RecordStore.openRecordStore("GPSTrack", true);
                rs. deleteRecord(t.recordId);
                t.recordId = -1;
                rs.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loads again from the kept URL, with placeholders expanded through the given canvas.
     */
    public final void reload(MapCanvas mc) {
        init(this.url, mc);
    }
    
    private void setFilter(TrackFilter filter) {
    	this.filter = filter;
    }
    
    public final void onPlace(Place place) {
    }

    /**
     * Returns false when no filter is set; otherwise it returns the filter's isExcluded() result.
     */
    public final boolean accepts(Place point) {
        if (this.filter != null) {
        	return this.filter.isExcluded();
        }
    	return false;
    }

}
