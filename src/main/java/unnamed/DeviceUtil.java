package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DeviceUtil {
    private static String platformName;

    /**
     * Set once after createImage(InputStream) fails and never reset; later loads buffer the whole
     * stream first.
     */
    private static boolean imageFallback = false;
    public static boolean debug = false;

    private static boolean gameCanvasAvailable = true;
    private static boolean ready;
    private static StringBuffer log = new StringBuffer();
    
    private static boolean jsr179Available = false;

    private static boolean pdaApi;
    private static boolean rimPlatform;
    public static boolean fileApiAvailable = false;

    /**
     * Set by init; showAlert dereferences it, so init must run first.
     */
    private static Display display;
    public static Font defaultFont;

    private static OutputStream nullOutput = null;

    /**
     * Set by init; platformRequest needs it.
     */
    private static MIDlet midlet;

    private static void setDebug(boolean value) {
        DeviceUtil.debug = value;
    }

    /**
     * Checks whether the class with the given name can be loaded.
     *
     * @param className
     * @return true if the class is available
     */
    public static boolean isClassAvailable(String className) {
        boolean available = false;

        // Catching Throwable also treats linkage errors as unavailable. Loading the class also
        // runs its static initialiser.
        try {
            Class.forName(className);
            available = true;
        } catch (Throwable t) {
            available = false;
        }

        return available;
    }

    private static boolean hasSystemProperty(String key) {
        boolean present = false;
        // Any value counts, including an empty one.
        if (System.getProperty(key) != null)
            present = true;
        return present;
    }

    private static Display getDisplay() {
        return display;
    }

    /**
     * Shows a modal alert unless an alert is already shown. The timeout
     * argument is not used.
     *
     * @param title
     * @param message
     * @param type
     * @param timeout
     */
    public static void showAlert(String title, String message, AlertType type, int timeout) {
        Alert a = new Alert(title, message, null, type);
        // The alert waits for the user; the timeout parameter is ignored.
        a.setTimeout(Alert.FOREVER);
        // When an alert is already showing, the new one is dropped, not queued.
        if (!((display.getCurrent() instanceof Alert))) {
            // After dismissal the display returns to the screen that was current.
            display.setCurrent(a, display.getCurrent());
        }
    }

    /**
     * Detects the optional APIs of the device.
     *
     * @param midlet
     * @return true if GameCanvas is available
     */
    public static boolean init(MIDlet midlet) {
        DeviceUtil.midlet = midlet;
        display = Display.getDisplay(midlet);
        // JSR 179 is detected by its system property, the other APIs by loading one class each.
        jsr179Available = hasSystemProperty("microedition.location.version");
        System.out.println("JSR179 availibility:" + jsr179Available);
        boolean jsr82Available = isClassAvailable(
            "javax.bluetooth.LocalDevice");
        boolean jsr082Available = isClassAvailable(
            "javax.obex.ServerRequestHandler");

        fileApiAvailable = isClassAvailable(
            "javax.microedition.io.file.FileConnection");
        System.out.println("JSR075 availibility:" + fileApiAvailable);        
        gameCanvasAvailable = isClassAvailable(
            "javax.microedition.lcdui.game.GameCanvas");       
        defaultFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        return gameCanvasAvailable;
    }

    private static boolean isRim() {
        return System.getProperty("microedition.platform").startsWith("RIM");
    }


    public static void logIfDebug(String message) {
        if (debug) {
            appendLog(message);
        }
    }

    public static void appendLog(String message) {
        System.out.println(message);
        // Messages are appended with no separator and kept for the life of the class.
        log.append(message);
    }

    /**
     * Creates an image instance from an InputStream. After a failure it falls
     * back to reading the stream into a byte array first.
     *
     * @param is
     * @return
     */
    public static Image loadImage(InputStream is) {
        int read = 0;
        byte[] b = null;
        Image img = null;
        // Buffered path: reads the stream one byte at a time into memory before decoding.
        if (imageFallback) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            try {
                while ((read = is.read()) != -1) {
                    buffer.write(read);
                }

                b = buffer.toByteArray();
                img = Image.createImage(b, 0, b.length);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("CA MERDE... length:" + buffer.size());
            }
        } else {
            try {
                // On failure this call returns null; only later calls take the buffered path.
                img = Image.createImage(is);
            } catch (IOException e) {
                imageFallback = true;
                System.out.println(
                    "GOT AN EXCEPTION DURING createImage with Stream, falling back to old mode");
            }
        }

        return img;
    }


    /**
     * Fetchs an image with the given url, following at most 10 requests
     * through redirects.
     *
     * @param url
     * @return
     */
    static Image fetchImage(String url) {
        Image img = null;
        HttpConnection c = null;
        InputStream is = null;
        try {
            int responseCode = -1;
            boolean redirect = false;
            int redirectCounter = 0;

            // At most 10 requests; if the tenth still redirects, the code is not 200 and null is
            // returned.
            do {
                if (redirectCounter >= 10) {
                    break;
                } else {
                    redirectCounter++;
                    redirect = false;
                }
                c = HttpFactory.open(url);
                c.setRequestMethod(HttpConnection.GET);
                responseCode = c.getResponseCode();
                switch (responseCode) {
                    case HttpConnection.HTTP_TEMP_REDIRECT:
                    case HttpConnection.HTTP_MOVED_TEMP:
                    case HttpConnection.HTTP_MOVED_PERM:
                        // The Location header becomes the next URL.
                        url = c.getHeaderField("Location");
                        c.close();
                        redirect = true;
                }
            } while (redirect);

            // Any status other than 200 yields null.
            if (responseCode == HttpConnection.HTTP_OK) {
                is = c.openInputStream();
                img = loadImage(is);
            }
            return img;
        } catch (Exception e) {
            // Errors are shown to the user as an alert and null is returned.
            showError(e);
        } finally {
            try {
                if (is != null)
                    is.close();
                if (c != null)
                    c.close();
            } catch (IOException e) {
                System.out.println(e.toString());
            }
        }
        return img;
    }

    /**
     * Sets the indicator of the alert, except on RIM (BlackBerry) platforms.
     *
     * @param a
     */
    private static void setIndicator(Alert a, Gauge indicator) {
        if (!System.getProperty("microedition.platform").startsWith("RIM")) {
            a.setIndicator(indicator);
        }
    }

    private static void setGaugeValue(Gauge indicator) {
        indicator.setValue(3);
    }

    private static void logUnsupported(String method) {
        System.out.println(
            "MIDP1.0: " + method + " is not supported...");
    }

    public static String[] explodeBang(String value) {
        return (explode(value, '!'));
    }

    /**
     * Splits the value at each separator.
     *
     * @param value
     * @param separator
     * @return
     */
    public static String[] explode(String value, char separator) {
        Vector result = new Vector();
        String currValue;
        int currIndex = 0;
        int separatorIndex = 0;
        // The loop ends when indexOf returns -1, which makes currIndex 0. "a!!b" gives {"a", "",
        // "b"}, "" gives {""}, and a trailing separator gives a trailing empty string.
        do {
            separatorIndex = value.indexOf(separator, currIndex);
            if (separatorIndex != -1) {
                currValue = value.substring(currIndex, separatorIndex);
            } else {
                currValue = value.substring(currIndex);
            }
            if (debug) {
                System.out.println(
                    "----------Explode:" + currValue);
            }
            currIndex = separatorIndex + 1;
            result.addElement(currValue);
        } while (currIndex != 0);

        String[] ret = new String[result.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (String)result.elementAt(i);
        }

        return ret;
    }

    /**
     * Appends the first five choices that differ from result, separated by '!'.
     *
     * @param group
     * @param result
     * @return
     */
    private static String joinChoices(ChoiceGroup group, String result) {
        String joined = result;
        // Only the first five entries are checked, and entries equal to result are skipped; result
        // "b" with choices a, b, c gives "b!a!c".
        for (int i = 0;
            (i < group.size()) && (i < 5); i++) {
            String current = group.getString(i);
            if (!current.equals(result)) {
                joined += "!" + current;
            }
        }

        return joined;
    }

    public static void showError(Exception e) {
        e.printStackTrace();
        showAlert("ERROR", e.toString(), AlertType.ALARM, Alert.FOREVER);
    }

    private static boolean platformRequest(String newURL) throws ConnectionNotFoundException {
        return midlet.platformRequest(newURL);
    }

    /**
     * Draw an image scaled to target_wide pixels wide at the top left of g.
     *
     * @param g           graphics object to draw into, null to create a new image
     * @param x           not used
     * @param y           not used
     * @param src         source Image
     * @param target_wide how many pixels wide you want the destination image
     */
    public static Image drawScaled(Graphics g, int x, int y,
        Image src, int target_wide) {
        int x2 = 0;
        int y2 = 0;
        int destX = 0;
        int destY = 0;
        int src_wide = src.getWidth(), src_high = src.getHeight();
        // calculate proportional
        int target_high = target_wide * src.getHeight() / src.getWidth();
        Image newImage = null;
        // null g means caller just wants to create an image
        if (g == null) {
            // Only this branch returns an image; with a given g the result is null.
            newImage = Image.createImage(target_wide, target_high);
            g = newImage.getGraphics();
            destX = destY = 0;
        }
        // buffers for a source row and a destination row
        int[] viz_array = new int[src_wide];

        int[] out_array = new int[target_wide];

        // precalculate the x source indicies of each dest x.
        int[] src_x_array = new int[target_wide];
        for (x2 = 0; x2 < target_wide; x2++) {
            // Nearest-neighbour sampling: a 200-pixel-wide source at width 50 takes every fourth
            // pixel.
            src_x_array[x2] = (x2 * src_wide) / target_wide;
        }
        int last_src_y = -1;
        // scale y from original raster to destination raster
        for (y2 = 0; y2 < target_high; y2++) {
            // we read 1 row at a time to use less memory
            int y_src = y2 * src_high / target_high;
            // When enlarging, several target rows map to one source row, which is read once and
            // reused.
            if (y_src != last_src_y) {
                // read in a source line of pixels
                src.getRGB(viz_array,
                    // offset into array to place first pixel of data
                    0   // how many pixels apart each row of pixels starts
                    , src_wide, 0, y_src, src_wide, 1);
                last_src_y = y_src;
                // scale it by selectively just picking certain pixels
                // viz_array in output raster x scale
                for (int xt = 0; xt < target_wide; xt++) {
                    out_array[xt] = viz_array[src_x_array[xt]];
                }
            } // end if need another batch of source pixels

            // destX and destY stay 0, so the image always lands at the top left.
            g.drawRGB(out_array, 0, target_wide, destX, destY + y2, target_wide, 1, false);

        }

        return newImage;
    }

    /**
     * Draw an image scaled to target_wide pixels wide at the given position.
     *
     * @param g           graphics object to draw into, null to create a new image
     * @param x           x position of top left of new image
     * @param y           y position of top left of new image
     * @param src         source Image
     * @param target_wide how many pixels wide you want the destination image
     * @param anti        not used
     * @return the new image if g was null, otherwise null
     */
    private static Image drawScaled(Graphics g, int x, int y,
        Image src, int target_wide, boolean anti) {
        int x2 = 0;
        int y2 = 0;
        int src_wide = src.getWidth(), src_high = src.getHeight();
        // calculate proportional
        int target_high = target_wide * src.getHeight() / src.getWidth();
        Image newImage = null;
        // null g means caller just wants to create an image
        if (g == null) {
            newImage = Image.createImage(target_wide, target_high);
            g = newImage.getGraphics();
            // A new image is drawn at its own origin, ignoring x and y.
            x = y = 0;
        }
        // buffers for a source row and a destination row
        int[] viz_array = new int[src_wide];

        int[] out_array = new int[target_wide];

        // precalculate the x source indicies of each dest x.
        int[] src_x_array = new int[target_wide];
        for (x2 = 0; x2 < target_wide; x2++) {
            src_x_array[x2] = (x2 * src_wide) / target_wide;
        }
        int last_src_y = -1;
        // scale y from original raster to destination raster
        for (y2 = 0; y2 < target_high; y2++) {
            // we read 1 row at a time to use less memory
            int y_src = y2 * src_high / target_high;
            if (y_src != last_src_y) {
                // read in a source line of pixels
                src.getRGB(viz_array,
                    // offset into array to place first pixel of data
                    0   // how many pixels apart each row of pixels starts
                    , src_wide, 0, y_src, src_wide, 1);
                last_src_y = y_src;
                // scale it by selectively just picking certain pixels
                // viz_array in output raster x scale
                for (int xt = 0; xt < target_wide; xt++) {
                    out_array[xt] = viz_array[src_x_array[xt]];
                }
            } // end if need another batch of source pixels

            g.drawRGB(out_array, 0, target_wide, x, y + y2, target_wide, 1, false);

        }

        return newImage;
    }

    /**
     * Percent-encodes a few reserved characters of a string.
     *
     * @param value String to encode.
     * @return String Encoded string.
     */
    public static String urlEncode(String value) {
        char c;
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            c = value.charAt(i);
            switch (c) {
                case ' ':
                case '&':
                case '(':
                case ')':
                case ':':
                case '?':
                case '@': {
                    // All listed characters are at least 0x20, so toHexString gives two lowercase
                    // digits: ' ' becomes "%20" and ':' becomes "%3a". Other characters, including
                    // '%' and '=', pass unchanged.
                    encoded.append("%" + Integer.toHexString(c));
                    break;
                }
                default:

                    encoded.append(c);
                    break;
            }
        }
        return encoded.toString();
    }

    /**
     * Converts a float to a String.
     *
     * @param value float to be converted to string
     */
    public static String floatToString(float value) {
        return Float.toString(value);
    }

    /**
     * Converts a double to a String.
     *
     * @param value double to be converted to string
     */
    public static String doubleToString(double value) {
        return Double.toString(value);
    }

    /**
     * Utility method that replaces the first occurrence of a substring by an int value
     *
     * @param source String that will be manipulated
     * @param oldString substring to be replaced
     * @param value number that will replace the old string
     * @return
     */
    public static String replaceWithInt(String source, String oldString, int value) {
        String result = source;
        // Only the first occurrence is replaced; an empty oldString matches at 0, so the number is
        // prepended.
        int pos = source.indexOf(oldString);
        // if pos is -1 it means that there's no need to replace
        if (pos != -1) {
            String first = source.substring(0, pos);
            String second = Integer.toString(value);
            String third = source.substring(pos + oldString.length());
            result = first + second + third;
        }
        return result;
    }


    /**
     * Utility method that replaces the first occurrence of a substring by another substring
     *
     * @param source String that will be manipulated
     * @param oldString substring to be replaced
     * @param newString string that will replace the old string
     * @return
     */
    public static String replace(String source, String oldString, String newString) {
        String result = source;

        // Only the first occurrence is replaced; an empty oldString prepends newString.
        int pos = source.indexOf(oldString);

        // if pos is -1 it means that there's no need to replace
        if (pos != -1) {
            String first = source.substring(0, pos);
            String second = newString;
            String third = source.substring(pos + oldString.length());

            result = first + second + third;
        }

        return result;
    }


    /**
     * Utility method that replaces the first occurrence of a substring by a float value
     *
     * @param source
     * @param oldString
     * @param value
     * @return
     */
    public static String replaceWithFloat(String source, String oldString, float value) {
        String result = source;

        // Only the first occurrence is replaced; an empty oldString prepends the number.
        int pos = source.indexOf(oldString);

        // if pos is -1 it means that there's no need to replace
        if (pos != -1) {
            String first = source.substring(0, pos);
            String second = Float.toString(value);
            String third = source.substring(pos + oldString.length());

            result = first + second + third;
        }

        return result;
    }


    /**
     * Replace any entities (such as &amp;) with real characters
     *
     * @param str original string
     * @return
     */
    private static String decodeEntities(String str) {
        int i = -1;

        if (str == null) {
            return null;
        }

        if ((i = str.indexOf('&')) != -1) {
            String entity = "";
            String temp = "";
            StringBuffer buffer = new StringBuffer();
            int position = 0;

            do {
                i = str.indexOf('&', position);

                if (i == -1) {
                    buffer.append(str.substring(position));
                } else {
                    buffer.append(str.substring(position, i));

                    int semicolon = str.indexOf(';', i);

                    // An '&' without a later ';' returns the original string, discarding what was
                    // decoded so far.
                    if (semicolon == -1) {
                        return str;
                    }

                    // Matched by prefix without the ';'; unknown entities decode to nothing and
                    // are dropped.
                    entity = str.substring(i, semicolon); //This is an entity

                    temp = "";

                    if (entity.startsWith("&#39")) {
                        temp = "'";
                    }

                    if (entity.startsWith("&amp")) {
                        temp = "&";
                    }

                    if (entity.startsWith("&lt")) {
                        temp = "<";
                    }

                    if (entity.startsWith("&quot")) {
                        temp = "\"";
                    }

                    if (entity.startsWith("&gt")) {
                        temp = ">";
                    }

                    if (entity.startsWith("&hellip")) {
                        temp = "...";
                    }

                    buffer.append(temp);

                    // Scanning continues after the ';'.
                    position = semicolon + 1;
                }
            } while (i != -1);

            return buffer.toString();
        }

        return str;
    }

    /**
     * Remove any HTML tags from this string.
     */
    public static String stripTags(String str) {
        if (str == null) {
            return null;
        }

        StringBuffer sbAll = new StringBuffer();
        boolean bAppend = true;

        if (str.indexOf('<') == -1) {
            //No tags, hence no need to strip them.
            return decodeEntities(str);
        }

        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);

            // Everything from '<' to the next '>' is dropped, and a '>' itself is never kept; an
            // unclosed '<' drops the rest of the string.
            if (ch == '<') {
                bAppend = false;
            } else if (ch == '>') {
                bAppend = true;
            } else {
                if (bAppend) {
                    sbAll.append(ch);
                }
            }
        }

        // Entities are decoded after stripping, so "&lt;b&gt;" survives as the text "<b>".
        return decodeEntities(sbAll.toString());
    }


    /**
     * Return src attribute of the first IMG tag in this string, null if not present.
     */
    public static String extractImgSrc(String str) {
        if (str == null) {
            return null;
        }

        int i = -1;
        // Matching is case-sensitive; "<IMG" or src='...' is not found.
        i = str.indexOf("<img");

        if (i != -1) {
            i = str.indexOf("src=\"", i);

            if (i != -1) {
                // Skips the five characters of src=" so the value starts at i.
                i += 4 + 1;
                int end = str.indexOf("\"", i);

                if (end != -1) {
                    String ret = str.substring(i, end);
                    System.out.println("Found:" + ret);

                    return ret;
                }
            }
        }

        return null;
    }


    /**
     * Parses the query part of a url into a table of decoded values.
     *
     * @param url
     * @return
     */
    private static Hashtable parseQuery(String url) {
        int pos = 0;
        Hashtable h = new Hashtable();
        if ((pos = url.indexOf('?')) != -1) {
            // Everything after the first '?' is taken as the query.
            String query = url.substring(pos + 1);
            String elements[] = explode(query, '&');

            for (int i = 0; i < elements.length; i++) {
                String pair[] = explode(elements[i], '=');
                System.out.println(
                    "Addind:" + pair[0] + " : " + decodeEntities(pair[1]));
                // Values are entity-decoded, not percent-decoded; a repeated key keeps the last
                // value.
                h.put(pair[0], decodeEntities(pair[1]));
            }
        }

        return h;
    }

    public static float parseFloat(String source) {
        return Float.parseFloat(source);
    }
}
