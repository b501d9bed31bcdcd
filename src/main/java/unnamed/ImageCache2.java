/*
 * Keeps a bounded, most-recently-used-first cache of map tile images in a singly linked list whose
 * head and count are static and shared by every entry. obtainImage finds an entry and moves it to
 * the head, or builds and pushes a queued one. fetchPending then walks the list and reads queued
 * entries back from their RMS record, or fetches them either in one POST batch through fetchBatch
 * or with one GET per call. loadStream puts a 15-byte tile header in front of the downloaded
 * bytes, decodes them and saves them through saveToRms, which reuses records that release put on
 * the free list. start must fill the source list before any entry needs a network URL.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Cache of map tile images. The entries are kept in a list ordered by last
 * use: the most recently used image is at the head of the list and the least
 * recently used one is dropped first when the cache is full. An image is
 * taken from a bundled resource, from the RMS record store or from the
 * network; it is loaded the first time it is asked for.
 */
public final class ImageCache2 {

    /**
     * Holds the bundled resource path when the constructor finds one, otherwise the tile or
     * conversion URL. downloadImage and the single-fetch branch of fetchPending set it to null
     * after a successful download, and a null URL there recycles the entry.
     */
    private String url = null; // URL used to load the image.
    private int mapType = 0; // tile source index; odd values request satellite imagery.
    private int tileX; // x coordinate of the top left corner of the tile.
    private int tileY; // y coordinate of the top left corner of the tile.
    /**
     * Edge length of this tile in pixels. When it equals sliceSize the tile is a whole slice;
     * otherwise it is a cropped part of one. It is stored in two bytes of the record header.
     */
    private int tileSize;
    private int zoom; // zoom level.
    private int offsetX; // x offset of the tile inside its slice.
    private int offsetY; // y offset of the tile inside its slice.

    /**
     * Record bytes: a 15-byte header followed by the encoded image. loadStream fills it, saveToRms
     * saves it, and it is set back to null right after, so it only holds data during one load.
     */
    private byte[] imageData = null;
    /**
     * Null until the entry is loaded from a resource, a record or the network. It is set to
     * blankImage when the server answers with a status other than OK, and back to null when
     * fetchPending drops a loaded tile from memory.
     */
    public Image image;
    private static Executable queue;
    /**
     * State codes kept in state. The constructor sets queued; a fetch moves it to downloading and
     * then to loaded or failed; clearSync and the visible-count trim set stale or recycled;
     * obtainImage turns stale back into queued on a hit.
     */
    private static int stateNew = 0;
    private static int stateQueued = 1; // waiting to be loaded
    private static int stateDownloading = 2;
    private static int stateLoaded = 3;
    private static int stateFailed = 4;
    private static int stateStale = 5; // not shown, but can be read back from the RMS
    private static int stateRecycled = 6; // to be removed from the cache
    /**
     * Read and written without the lock by fetchPending, fetchBatch and clearSync, and compared
     * against the state codes above.
     */
    public int state = 0; // initial state.
    /**
     * Id of this tile's record in the record store, or -1 when it has none. saveToRms and
     * loadRecordStore set it; release returns it to rmsEntries and resets it to -1.
     */
    protected int rmsRecordId = -1;
    /**
     * Placeholder given to tiles whose request did not return OK. Since their image is then no
     * longer null, fetchPending never picks them again.
     */
    private static Image blankImage = Image.createImage(1, 1);

    // Static properties for all the cache.
    static int cacheCount = 0;
    private Object unusedLock;
    /**
     * When false, fetchPending downloads at most one tile per call with a GET, and partial tiles
     * use a conversion URL that asks the server to crop.
     */
    public static boolean directFetch = true; // when set, pending tiles are fetched in one batch from serverUrl
    static int maxImages = 20; // maximum number of images kept in the cache.
    /**
     * fetchPending drops one loaded image from memory on each call that finds more than this many
     * entries holding an image.
     */
    private static int visibleCount = 16;
    private static int sliceSize = 256; // size of slices.
    private static ImageCache2 head = null; // most recently used image.
    private ImageCache2 next = null; // next image in the list, less recently used.
    /**
     * Opened lazily by any method that finds it null. loadRecordStore and the new-record branch of
     * saveToRms close it and set it back to null.
     */
    private static RecordStore recordStore = null; // RMS record store of images
    private static MapCanvas listener = null; // canvas to redraw on update.
    private static Display display;
    private static Displayable displayable;
    public static String extraParams = null; // additional params for proxy
    /**
     * ScanHolder items for released records, where index is the record id and count its size in
     * bytes. findFreeEntry picks from them, and trimRecordStore deletes them in the order they
     * were released.
     */
    private static Vector rmsEntries = new Vector(); // RMS records free for reuse.

    /**
     * Formatter used for map types eight and nine by buildSourceUrl; when it is null, those URLs
     * are null.
     */
    public static CoordinateFormatter customSource = null;
    public static boolean useProxy = false;
    public static boolean useRms = true;
    /**
     * Set once an HTTP open throws SecurityException. From then on no GET or batch is attempted,
     * though records can still be read.
     */
    public static boolean securityBlocked = false;
    private static boolean loadingFlag = false;
    static boolean running = false;
    public String errorInfo = null;
    /**
     * Guards the list during lookups in obtainImage, the record scan in loadRecordStore and
     * unlinking in fetchPending. push, pop and the remove methods do not take it themselves.
     */
    private static Object cacheLock = new Object();
    /**
     * Version strings placed into the URLs of the first two sources and of buildSourceUrl.
     */
    private static String googleSatVersion = "27";
    private static String googleMapVersion = "w2.74";
    /**
     * Incremented for every byte loadStream reads, across all tiles and the batch stream; nothing
     * shown here resets it.
     */
    public static int bytesLoaded = 0;

    private static String cachedString;

    private static final String PATH_SEPARATOR = "/";

    /**
     * Cleared at the start of each fetchPending pass, then filled with queued tiles that have no
     * usable record and handed to fetchBatch.
     */
    private static Vector pendingBatch = new Vector(); // images to fetch in one batch

    /**
     * Builds the tile source list once and starts the background poller thread. Each source's
     * position in the list is the map type that picks it, through mapType modulo the list size in
     * buildUrl.
     */
    public static void start() {

        // started is set only at the end of this block, so a later call skips the whole block.
        if (!started) {

            //
            TileSource source = null;
            //
            // Google Map
            //
            source = new TileSource();
            // Index 0 is the plain map source. Its template keeps the tile x, y and zoom as
            // placeholders between exclamation marks, and no quad letters are set.
            source.name = "Google Map";
            source.urlTemplate = "http://mt.google.com/mt?v=" + googleMapVersion
                    + "&x=!x!&y=!y!&zoom=!zoom!";
            sources.addElement(source);
            //
            // Google Sat
            //
            source = new TileSource();
            // Index 1 is the satellite source. Its template holds a quad placeholder, together
            // with the letters that quadKey writes for the four quadrants.
            source.name = "Google Sat";
            source.quadChars = googleQuadChars;
            source.urlTemplate = "http://kh.google.com/kh?v=" + googleSatVersion
                    + "&t=t!quad!";
            sources.addElement(source);
            //
            // Microsoft Map
            //
            source = new TileSource();
            // Indexes 2 and 3 share the digit quad letters and differ only by host and image
            // format in their templates.
            source.name = "Microsoft Map";
            source.quadChars = microsoftQuadChars;
            source.urlTemplate = "http://r0.ortho.tiles.virtualearth.net/tiles/r!quad!.png?g=1";
            sources.addElement(source);
            //
            // Microsoft Sat
            //
            source = new TileSource();
            source.name = "Microsoft Sat";
            source.quadChars = microsoftQuadChars;
            source.urlTemplate = "http://h0.ortho.tiles.virtualearth.net/tiles/h!quad!.jpg?g=1";
            sources.addElement(source);
            //
            // Ask Map
            //
            AskSource askMap = new AskSource();
            // Indexes 4 to 7 are two AskSource and then two YahooSource instances with no fields
            // set here. buildUrl tells the map and satellite variants apart only by the
            // odd-map-type flag it passes.
            sources.addElement(askMap);
            //
            // Ask Sat
            //
            AskSource askSat = new AskSource();
            sources.addElement(askSat);
            //
            // Yahoo Map
            //
            YahooSource yahooMap = new YahooSource();
            sources.addElement(yahooMap);
            //
            // Yahoo Satellite
            //
            YahooSource yahooSatellite = new YahooSource();
            sources.addElement(yahooSatellite);
            // running is raised before the thread starts, and head is reset so the list starts
            // empty; entries linked before this call are dropped from it.
            running = true;

            head = null;
            // StartupPoller runs on its own thread, so start returns without waiting for it.
            Runnable r = new StartupPoller();
            Thread t = new Thread(r);
            t.start();
            started = true;
        }
 
    }
    private static String[] providerNames;
    /**
     * Endpoint that fetchBatch posts each batch request to.
     */
    public static String serverUrl = "http://mob.mapproxy.example/mob/fetcher.php";

    static {
        String[] names = new String[] {"GoogleMap","GoogleSat","MicrosoftMap","MicrosoftSat","YahooMap","YahooSat","AskDotComMap","AskDotComSat"};
    }

    private static boolean started = false;

    /**
     * Opens, closes and deletes a scratch store named t-temp, ignoring any failure; the outcome is
     * not reported to the caller.
     */
    private static void testRecordStore() {
        try {
            RecordStore store = RecordStore.openRecordStore("t-temp", true);
            store.closeRecordStore();
            RecordStore.deleteRecordStore("t-temp");
        } catch (Exception exception) {
        }
    }

    private static void prepare() {
    }

    private static void setDisplay(Display disp, Displayable gui) {
    }

    /**
     * Only lowers the running flag; the list and the record store are left as they are.
     */
    public static void stop() {
        running = false;
    }

    private static ImageCache2 getHead() {
        return head;
    }

    /**
     * Unlinks the head and decrements cacheCount without releasing its record. Precondition: the
     * list is not empty, since the returned entry is dereferenced.
     */
    private static ImageCache2 pop() {
        if (DeviceUtil.debug) {
            System.out.println("Pop");
        }
        ImageCache2 imageCache2 = head;
        if (head != null) {
            head = head.next;
        }
        imageCache2.next = null;
        cacheCount--;
        return imageCache2;
    }

    /**
     * Links the entry in front of the head, so it becomes the most recently used. No cap is
     * checked here; callers trim afterwards with removeLast.
     */
    private static void push(ImageCache2 c) {
        c.next = head;
        head = c;
        cacheCount++;
    }

    /**
     * Remove the last image in the buffer: the one that was not used for the
     * longest time, and release it.
     *
     * @return boolean Did we delete an image ?
     */
    private static boolean removeLast() {

        // Walks to the tail while keeping its predecessor. For A, B, C the loop ends with current
        // C and last B, so B becomes the tail; with a single entry last stays null and the list
        // becomes empty.
        if (DeviceUtil.debug) {
            System.out.println("delete last");
        }
        boolean operationOK = false;
        if (DeviceUtil.debug) {
            System.out.println("remove last");
        }

        // Remove the last image
        ImageCache2 current = head;
        ImageCache2 last = null;
        if (current != null) {
            while (current.next != null) {
                last = current;
                current = current.next;
            }
            if (last != null) {
                last.next = null;
            } else {
                head = null;
            }
            cacheCount--;
        }
        // last is reused to hold the removed tail. release then puts its record on the free list
        // and drops its image, so the result is true whenever the list was not empty.
        last = current;
        if (current != null) {
            last.release();
            operationOK = true;
        }
        return operationOK;
    }

    /**
     * Remove the last image in the buffer: the one that was not used for the
     * longest time.
     *
     * @return the removed image, or null if the buffer is empty.
     */
    private static ImageCache2 pollLast() {

        // Same unlinking as removeLast but without release: the caller gets the tail with its
        // record id and image still set, and decides what to free.
        if (DeviceUtil.debug) {
            System.out.println("remove last");
        }

        // Remove the last image
        ImageCache2 current = head;
        ImageCache2 last = null;
        if (current != null) {
            while (current.next != null) {
                last = current;
                current = current.next;
            }
            if (last != null) {
                last.next = null;
            } else {
                head = null;
            }
            cacheCount--;
        }
        return current;
    }

    private static void remove(ImageCache2 imageCache2) {
        // Unlinks by identity, not by tile fields, and does not release. If the entry is not in
        // the list, nothing changes and cacheCount stays as it was.
        if (DeviceUtil.debug) {
            System.out.println("remove " + imageCache2);
        }

        ImageCache2 current = head;

        // Remove the first image.
        if (head == imageCache2) {
            // Removing the head needs no predecessor, so it is handled before the walk, which only
            // ever compares current.next.
            head = imageCache2.next;
            imageCache2.next = null;
            cacheCount--;
            return;
        }

        // Loop through the list of images and try and remove the correct one.
        if (head != null) {
            while (current.next != null) {
                if (current.next == imageCache2) {
                    current.next = imageCache2.next;
                    imageCache2.next = null;
                    cacheCount--;
                    return;
                }
                current = current.next;
            }
        }
    }

    /**
     * Function used to set the cache size. The number of images in the buffer
     * will be capped at this.
     *
     * @param nb maximum number of images.
     */
    public static void setMaxImages(int nb) {
        // Tail entries are released before the new cap is stored. With 20 entries and nb 18, the
        // two least recently used go and their records join the free list; nb 0 empties the list.
        // saveToRms calls this with the cap minus one when space runs out.
        if (DeviceUtil.debug) {
            System.out.println("Set buffer size:" + nb + " current:" + maxImages);
        }
        while (cacheCount > nb) {
            removeLast();
        }
        maxImages = nb;
    }

    public static void setVisibleCount(int count) {
        // Without RMS, count is ignored and the cap takes maxImages as it is at this call. Later
        // setMaxImages calls do not update it.
        if (useRms) {
            visibleCount = count;

        } else {
            visibleCount = maxImages;
        }
    }

    /**
     * Canvas to draw us when image loading is complete
     *
     * @param s Set the listener
     */
    public static void setListener(MapCanvas s) {
        listener = s;
    }

    /**
     * Get the number of images in the buffer that are waiting to be loaded.
     *
     * @return int
     */
    public static int countQueued() {
        // Full walk from the head, done without taking cacheLock.
        int count = 0;
        for (ImageCache2 current = head; current != null; current = current.next) {
            if (current.state == stateQueued) {
                count++;
            }
        }
        return count;
    }

    /**
     * Create a cache entry. The image is taken from the bundled resources if
     * present, otherwise the URL to load it from is built.
     *
     * @param tx X coordinate of top left corner of tile.
     * @param ty Y coordinate of top left corner of tile.
     * @param z zoom level.
     * @param sat Type and enabled layer flags of map.
     * @param slice Tile size.
     */
    private ImageCache2(int tx, int ty, int z, int sat, int slice) {
        // Sets the tile fields and the queued state, then tries a bundled resource. The state
        // stays queued even when the resource loads, but fetchPending only acts on entries whose
        // image is null, so such a tile is never fetched.
        Image image = null;
        tileX = tx;
        tileY = ty;
        zoom = z;
        mapType = sat;
        tileSize = slice;
        state = stateQueued;
        offsetX = 0;
        offsetY = 0;

        // One resource file for each image
        try {
            // The resource name uses tile indices, not coordinates. tx 512, ty 256, tile size 256,
            // zoom 3 and map type 1 give /cache/2-1-3-1-256, the same text buildKey returns.
            String path = "/cache/" + (tileX / tileSize) + "-" + (tileY / tileSize) + "-" + zoom + "-" + mapType + "-" + tileSize;
            if (DeviceUtil.debug) {
                System.out.println("checking:" + path);
            }
            image = Image.createImage(path);
            if (DeviceUtil.debug) {
                System.out.println("OK----------");
            }
            this.url = path;
            this.image = image;
        } catch (Exception e) {
            // A missing resource is only noted in errorInfo; the entry falls through to URL
            // building below.
            errorInfo = "not in file, id:" + rmsRecordId;
        }

        if (this.image == null) {

            String tileUrl;
            // A tile as large as a slice is fetched whole, and its URL comes from the slice index,
            // tx divided by sliceSize.
            if (sliceSize == tileSize) {
                tileUrl = buildUrl(tx / sliceSize, ty / sliceSize, z, sat);

                // With useProxy the slice URL goes, encoded, into a conversion URL, and
                // extraParams is appended after it without encoding.
                if (useProxy) {
                    tileUrl = "http://mapproxy.example/convert.php?in=jpg&out=png&url="
                            + DeviceUtil.urlEncode(tileUrl);
                    if (extraParams != null) {
                        tileUrl += extraParams;
                    }
                }


            } else {
                // The tile is a part of a slice: keep its offset in the slice.
                int offx = tx % sliceSize;
                int offy = ty % sliceSize;
                // Offsets are the tile's position in its slice, rounded down to a multiple of the
                // tile size. Tile size 64 and tx 700 give 700 % 256 = 188 and 188 / 64 = 2, so
                // offsetX is 128 and the slice index is 2.
                this.offsetX = (offx / tileSize) * tileSize;
                this.offsetY = (offy / tileSize) * tileSize;
                tileUrl = buildUrl(tx / sliceSize, ty / sliceSize, z, sat);
                // With directFetch the URL stays the plain slice URL and the offsets travel in the
                // batch request. Otherwise a conversion URL asks for the crop, reading the source
                // as JPEG for odd map types and PNG for even ones.
                if (!directFetch) {
                    tileUrl = "http://mapproxy.example/convert.php?in="
                            + (sat % 2 == 1 ? "jpg" : "png")
                            + "&out=png"
                            + "&offx=" + offsetX
                            + "&offy=" + offsetY + "&sizex=" + tileSize + "&sizey=" + tileSize + "&url="
                            + DeviceUtil.urlEncode(tileUrl);
                }

                if (DeviceUtil.debug) {
                    System.out.println("URL:" + tileUrl);
                }

            }
            // Only set when no resource was found, so url keeps the resource path otherwise.
            this.url = tileUrl;
        }
    }

    private String buildKey() {
        // Same five-part text as the resource name in the constructor: tile indices, zoom, map
        // type and tile size.
        return (tileX / tileSize) + "-" + (tileY / tileSize) + "-" + zoom + "-" + mapType + "-" + tileSize;
    }

    /**
     * Function to build a quad string from a tile coordinate and zoom level.
     *
     * @param x coordinate of top left corner of tile/quad.
     * @param y coordinate of top left corner of tile/quad.
     * @param zoom zoom level.
     * @param quadChars array of alternative characters, one for each of the
     * four quads.
     * @return the quad string.
     */
    public static String quadKey(int x, int y, int zoom, char[] quadChars) {
        // Produces 17 - zoom letters, one per level from the coarsest. quarterSize starts at the
        // number of tiles per side, 1 << (17 - zoom), and is halved before each letter. Letters 0
        // to 3 mean top-left, top-right, bottom-left and bottom-right, and the chosen half is
        // subtracted from x or y.
        int quarterSize = 1 << (17 - zoom);
        StringBuffer buffer = new StringBuffer();
        for (int i = 16; i >= zoom; i--) {
            quarterSize /= 2;
            // Example with zoom 15, x 3 and y 1: quarterSize 4 halves to 2, y is in the top half
            // and x in the right, so letter 1 is written and x becomes 1. At 1, both are in the
            // far half, giving letter 3, so with digit letters the key is 13.
            if (y < quarterSize) {
                if (x < quarterSize) {
                    buffer.append(quadChars[0]);
                } else {
                    buffer.append(quadChars[1]);
                    x -= quarterSize;
                }
            } else {
                if (x < quarterSize) {
                    buffer.append(quadChars[2]);
                    y -= quarterSize;
                } else {
                    buffer.append(quadChars[3]);
                    x -= quarterSize;
                    y -= quarterSize;
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Build the URL of a tile with the tile source selected by this image's
     * map type. Odd map types request satellite imagery.
     *
     * @param x tile index.
     * @param y tile index.
     * @param zoom zoom level.
     * @param mapType flags.
     * @return the tile URL.
     */
    private String buildUrl(int x, int y, int zoom, int mapType) {
        // The source is picked by the field mapType, while the satellite flag comes from the
        // parameter; in the constructor both hold the same value. Map type 3 with eight sources
        // gives index 3 and the flag true. The source list must not be empty, since the index is
        // taken modulo its size.
        CoordinateFormatter source = (CoordinateFormatter) sources.elementAt(this.mapType % sources.size());
        return source.formatCoordinates(x, y, zoom, sliceSize, mapType % 2 == 1);
    }

    private String buildSourceUrl(int x, int y, int zoom, int mapType) {
        // Builds a tile URL directly from fixed patterns, chosen by the field mapType in the
        // switch. It returns null for map types outside 0 to 9, and for 8 and 9 when there is no
        // custom source.
        String tileUrl = null;
        boolean isSat = false;

        if ((mapType % 2) == 1) {
            isSat = true;
        }
        switch (this.mapType) {
            case 0:
                tileUrl = "http://mt.google.com/mt?v=" + googleMapVersion + "&x=" + x + "&y=" + y + "&zoom=" + zoom;
                break;
            case 1: // Google satellite
            case 2: // Microsoft map
            case 3: // Microsoft satellite
                // Tiles per side at this zoom. A row outside the map gets a transparent
                // placeholder, while a column wraps around: at zoom 15 max is 4, and x -1 gives -1
                // % 4 = -1, then 3.
                int max = 1 << (17 - zoom);
                if (y < 0 || y > max - 1) {
                    return "http://www.google.com/mapfiles/transparent.gif";
                }
                if (x < 0 || x > max - 1) {
                    x %= max;
                    if (x < 0) {
                        x += max;
                    }
                }
                StringBuffer buffer = new StringBuffer();
                char[] quadChars;
                // The letter set and host are chosen by the parameter mapType, not the field the
                // switch used. Type 1 takes the letter quad prefix and anything else the digit
                // one, with 3 taking the satellite host and image suffix.
                if (mapType == 1) {
                    quadChars = googleQuadChars;
                    buffer.append("http://kh.google.com/kh?v=" + googleSatVersion + "&t=t");
                } else {
                    quadChars = microsoftQuadChars;
                    buffer.append("http://");
                    if (mapType == 3) {
                        buffer.append("h0");
                    } else {
                        buffer.append("r0");
                    }
                    buffer.append(".ortho.tiles.virtualearth.net/tiles/");
                    if (mapType == 3) {
                        buffer.append('h');
                    } else {
                        buffer.append('r');
                    }
                }
                buffer.append(quadKey(x, y, zoom, quadChars));
                char last = buffer.charAt(buffer.length() - 1);

                // Only map types 3 and 2 get a file suffix; type 1 ends with the quad key.
                if (mapType == 3) {
                    buffer.append(".jpg?g=1");
                } else if (mapType == 2) {
                    buffer.append(".png?g=1");
                }

                tileUrl = buffer.toString();
                break;
            case 4: // Ask.com map
            case 5: // Ask.com satellite map
                // First translate coordinates for Ask.com tile numbering
                int size = 1 << (17 - zoom);
                // Shifts the origin to the map centre: at zoom 15 there are 4 tiles per side, so x
                // 0 becomes -2. The level in the URL is zoom plus 2.
                int askX = x - (size / 2);
                int askY = y - (size / 2);
                // Then compute the URL for the given tile number.
                String ext = "map/";
                if (isSat) {
                    ext = "sat/";
                }

                tileUrl = "http://tiles.ask.com/" + ext + (zoom + 2) + "/" + askX + "/" + askY;
                break;
            case 6: // Yahoo map
            case 7: // Yahoo satellite map
                String tml = null;
                if (this.mapType == 6) {
                    tml = "http://png.maps.yimg.com/png?v=3.1.0";
                } else {
                    tml = "http://aerial.maps.yimg.com/tile?v=1.4&t=a";
                }
                // The row is counted from the other edge, around the middle. half is tiles per
                // side shifted right by one and the row is half - 1 - y, so zoom 15 gives half 2
                // and y 0 becomes 1. The level is zoom plus 1.
                tileUrl = (tml + "&x=" + x + "&y=" + (((1 << (17 - zoom)) >> 1) - 1 - y) + "&z=" + (zoom + 1));
                break;
            case 8: // custom source
            case 9:
                // The satellite flag is true for map type 9.
                if (customSource != null) {
                    tileUrl = customSource.formatCoordinates(x, y, zoom, sliceSize, mapType != 8);
                }
                break;
            default:
                break;
        }
        return tileUrl;
    }

    /**
     * Replace any ampersands in the string with a url-encoded ampersand.
     *
     * @param in The input string
     * @return the escaped string.
     */
    private static String escapeAmp(String in) {
        StringBuffer out = new StringBuffer();
        // Example: a&b becomes a%26b; every other character is copied unchanged.
        for (int i = 0; i < in.length(); i++) {
            char ch = in.charAt(i);
            if (ch == '&') {
                out.append("%26");
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Mark the images waiting to be loaded or being downloaded as no longer
     * needed.
     */
    public static void clearSync() {
        if (DeviceUtil.debug) {
            System.out.println("SYNCHRO: clean buffer");
        }
        // Walks without the lock. Waiting or in-flight tiles that have a record become stale, so a
        // later hit reloads them from it; the others become recycled, and fetchPending unlinks
        // them on its next pass. Loaded and failed tiles are kept.
        ImageCache2 image = head;
        while (image != null) {
            if (image.state == stateQueued || image.state == stateDownloading) {
                if (image.rmsRecordId != -1) {
                    image.state = stateStale;
                } else {
                    image.state = stateRecycled;
                }
            }
            image = image.next;
        }
        if (DeviceUtil.debug) {
            System.out.println("SYNCHRO: clean buffer done");
        }
    }

    private static void clear() {
        // Each removeLast call releases the tail, so every record ends up on the free list.
        while (head != null) {
            removeLast();
        }
    }

    /**
     * Utility function to deserialise in integer from the cache
     */
    private static int readInt(byte[] buffer, int index, int number) {
        int len = 0;
        // Big-endian, with each byte taken as unsigned: bytes 1 and 2 with number 2 give 1 * 256 +
        // 2 = 258. Four bytes wrap back into the int that writeInt wrote, so negative values come
        // back unchanged.
        while (number-- > 0) {
            int b = buffer[index++];
            if (b < 0) {
                b += 256;
            }
            len = (len << 8) + b;
        }
        return len;
    }

    protected static void loadRecordStore() {
        // Rebuilds the list from every stored record's header. Each tile becomes stale with its
        // record id, so obtainImage requeues it on a hit and fetchPending reads the image back
        // from the record.
        synchronized (cacheLock) {
            try {
                recordStore = RecordStore.openRecordStore("CacheRMS", true);
                if (DeviceUtil.debug) {
                    System.out.println("RMS: There are: " + recordStore.getNumRecords() + "records... Size:" + recordStore.getSize() + " Avail:" + recordStore.getSizeAvailable());
                }
                // No filter or comparator is given, so records come in whatever order the store
                // returns. Each one is pushed at the head, which leaves the last one read as the
                // most recently used.
                RecordEnumeration re = recordStore.enumerateRecords(null, null, true);

                // Read record: init image state with LRU ordering.
                while (re.hasNextElement()) {
                    int rmsEntry = re.nextRecordId();

                    if (DeviceUtil.debug) {
                        System.out.println("Trying to read:" + rmsEntry + " size:" + recordStore.getRecordSize(rmsEntry));
                    }
                    byte[] buff = recordStore.getRecord(rmsEntry);
                    int offset = 0;
                    try {
                        int x = readInt(buff, offset, 4);
                        offset += 4;
                        int y = readInt(buff, offset, 4);
                        offset += 4;
                        int z = readInt(buff, offset, 4);
                        offset += 4;
                        // The map type byte is read as a signed value, matching the single-byte
                        // write in loadStream.
                        int s = buff[offset];
                        offset += 1;
                        int size = readInt(buff, offset, 2);
                        if (DeviceUtil.debug) {
                            System.out.println("RSM, reading" + x + " " + y + " " + z + " numsat:" + s + " size:" + size);
                        }
                        // The constructor also looks for a bundled resource and builds a URL; the
                        // state it sets is replaced by stale just below.
                        ImageCache2 cache = new ImageCache2(x, y, z, s, size);
                        cache.rmsRecordId = rmsEntry;
                        cache.state = stateStale;
                        // Release the record at once if the cache is already full
                        if (cacheCount < maxImages) {
                            // Once cacheCount reaches maxImages, release puts every further record
                            // on the free list, where saveToRms can overwrite it.
                            push(cache);
                        } else {
                            if (DeviceUtil.debug) {
                                System.out.println("delete, count:" + cacheCount + " nbima:" + maxImages);
                            }
                            cache.release();
                        }

                    } catch (Exception ex) {
                        System.out.println("ERROR: RMS initialisation, (removing it) cache:" + rmsEntry);
                        // A record whose header cannot be parsed is deleted, and the scan goes on
                        // with the next one.
                        recordStore.deleteRecord(rmsEntry);
                    }

                }
                // Closing and nulling the store makes later methods reopen it on demand.
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception ex) {
                // If the scan itself fails, the store is closed if open, then deleted when useRms
                // is set, and the free list is emptied so that no old record id is reused.
                // recordStore is already null by the time of the delete, so the close inside that
                // block does not run.
                try {
                    if (recordStore != null) {
                        System.out.println("I am closing it...");
                        recordStore.closeRecordStore();
                        System.out.println("Close ok...");
                    }
                } catch (Exception ex2) {
                    ex.printStackTrace();
                }
                recordStore = null; // force reload
                System.out.println("initRMS: Exception during RMS initialisation...I am removing the RMS \n" + ex);
                if (useRms)
                {
                    try {
                        if (DeviceUtil.debug) {
                            System.out.println("removing all RMS " + recordStore);
                        }
                        if (recordStore != null) {
                            recordStore.closeRecordStore();
                        }
                        if (DeviceUtil.debug) {
                            System.out.println("removing all RMS 1");
                        }
                        RecordStore.deleteRecordStore("CacheRMS");
                        System.out.println("remving all RMS OK");
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                rmsEntries.setSize(0);
            }
        }


    }

    /**
     * Delete the whole record store.
     */
    private static void resetRecordStore() {
        if (useRms)
        {
            // The store is closed first because a record store that is still open cannot be
            // deleted.
            try {
                if (DeviceUtil.debug) {
                    System.out.println("removing all RMS " + recordStore);
                }
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
                if (DeviceUtil.debug) {
                    System.out.println("removing all RMS 1");
                }
                RecordStore.deleteRecordStore("CacheRMS");
                System.out.println("remving all RMS OK");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The free list is emptied whether or not the store was deleted.
        rmsEntries.setSize(0);
    }

    /**
     * Load the image from the RMS record store
     */
    private boolean loadFromRms() {
        // Returns false with nothing changed when the entry has no record or already has an image.
        if (rmsRecordId == -1) {
            return false;
        }
        if (image != null) {
            return false;
        }
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("CacheRMS", true);
            }

            if (DeviceUtil.debug) {
                System.out.println("Trying to read:" + rmsRecordId + " size:" + recordStore.getRecordSize(rmsRecordId));
            }
            byte[] buff = recordStore.getRecord(rmsRecordId);
            int offset = 0;
            try {
                // The header overwrites the tile fields with the stored values. The image is
                // decoded from byte 15, after x, y and zoom (four bytes each), the map type byte
                // and the two-byte tile size.
                tileX = readInt(buff, offset, 4);
                offset += 4;
                tileY = readInt(buff, offset, 4);
                offset += 4;
                zoom = readInt(buff, offset, 4);
                offset += 4;
                mapType = buff[offset];
                offset += 1;
                tileSize = readInt(buff, offset, 2);
                offset += 2;
                image = Image.createImage(buff, offset, buff.length - offset);
                this.state = stateLoaded;
                if (DeviceUtil.debug) {
                    System.out.println("getFrom RMS: Create image:" + this.image + " at pos:" + rmsRecordId);
                }
                return true;
            } catch (Exception ex) {
                // A record that fails to decode is deleted, and the tile goes back to queued
                // without a record, so it is downloaded on the next fetchPending pass.
                recordStore.deleteRecord(rmsRecordId);
                this.state = stateQueued;
                rmsRecordId = -1;
                System.out.println("ERROR: getFromRMS: RMS initialisation, (removing it) cache:" + rmsRecordId + " exception:" + ex);
                return false;
            }

        } catch (InvalidRecordIDException ie) {
            // The record no longer exists, so only the id is forgotten and the state is left as it
            // was.
            System.out.println("getFromRMS: Exception during RMS invalid recordid: \n" + rmsRecordId);
            rmsRecordId = -1;
            return false;
        } catch (Exception ex) {
            // Any other failure keeps the id, so a later call can try the same record again.
            System.out.println("getFromRMS: Exception during RMS reading...I \n" + ex);
            return false;
        }
    }

    private static void warmUp() {
    }

    private static ScanHolder findFreeEntry(int size) {
        // Best fit: the smallest free record strictly larger than the data. With free sizes 3000,
        // 5000 and 8000, storing 4000 bytes picks 5000 and storing 5000 bytes picks 8000. min
        // starts at 1 MB, so a record of that size or more is never chosen, and an empty list
        // returns null.
        ScanHolder cand = null;
        System.out.println("trying to find space for my :" + size);
        int min = 1024 * 1024;
        for (Enumeration e = rmsEntries.elements(); e.hasMoreElements();) {
            ScanHolder scan = (ScanHolder) e.nextElement();
            if (scan.count > size) {
                if (scan.count < min) {
                    cand = scan;
                    min = scan.count;
                }
            }
        }
        if (cand != null) {
            System.out.println("Found cur:" + cand.index + " Size:" + cand.count);
        } else {
            System.out.println("Not found...");
        }
        return cand;
    }

    /**
     * Shrink the RMS file down to the correct size,
     */
    private static void trimRecordStore() {
        try {
            // Keeps the store size plus a 32 KB margin at or under 512 KB, deleting free records
            // in the order they were released.
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("CacheRMS", true);
            }
            System.out.println("Checkd used RMS, size:" + recordStore.getSize());
            int size = recordStore.getSize();
            int sizeMax = 512 * 1024;
            size += 32 * 1024; // add a 32 KB margin

            // Example: a 500 KB store plus the margin is 532 KB, so the loop runs until deletions
            // bring the store down to 480 KB or less.
            while (size > sizeMax) {
                System.out.println("Checkd used RMS, size:" + recordStore.getSize());
                // Delete one RMS

                if (rmsEntries.size() > 0) {
                    ScanHolder scan = (ScanHolder) rmsEntries.firstElement();
                    System.out.println("Deleting element:" + scan.index + " size:" + scan.count);
                    recordStore.deleteRecord(scan.index);
                    rmsEntries.removeElement(scan);
                } else {
                    // With no free record, removeLast only moves the tail's record to the free
                    // list without deleting it. The size is therefore unchanged and the check
                    // below ends the loop; that record is deleted on a later call.
                    removeLast();
                }
                int newSize = recordStore.getSize();
                // Stops when a step does not shrink the store, so the loop cannot run forever.
                if (size == newSize) {
                    System.out.println("Size did not changed...might be an error!");
                    return;
                }
                size = newSize;
            }
            try {
                // The same scratch store check as testRecordStore, with any failure ignored.
                RecordStore store = RecordStore.openRecordStore("t-temp", true);
                store.closeRecordStore();
                RecordStore.deleteRecordStore("t-temp");
            } catch (Exception ex2) {
            }

        } catch (Exception ex) {
        }
    }

    private void saveToRms() {
        try {
            // Three outcomes: overwrite a large enough free record, add a new record when the
            // store has room for the data plus 10000 bytes, or lower the cache cap by one, which
            // also releases the tail. The store is then trimmed in every case that did not throw.
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("CacheRMS", true);
            }
            // Try to reuse a free record that is large enough
            ScanHolder cur = findFreeEntry(imageData.length);
            if (cur != null) {
                // setRecord replaces the old bytes entirely, so the record shrinks to this data;
                // the store stays open on this path.
                recordStore.setRecord(cur.index, imageData, 0, imageData.length);
                rmsRecordId=cur.index;
                rmsEntries.removeElement(cur);
            } else if (recordStore.getSizeAvailable() > imageData.length + 10000) {
                int idRecord = recordStore.addRecord(imageData, 0, imageData.length);
                rmsRecordId = idRecord;
                if (DeviceUtil.debug) {
                    System.out.println("RMS: Save one RMS:" + idRecord);
                }
                if (DeviceUtil.debug) {
                    System.out.println("--------------------------\nsaveOneRMS:!\nCurrent size:" + recordStore.getSize() + "\nsize avail:" + recordStore.getSizeAvailable() + "\n");
                }

                // Only the new-record path closes the store; trimRecordStore reopens it right
                // after.
                recordStore.closeRecordStore();
                recordStore = null;
            } else {
                System.out.println("saveOneRMS: not enoug space in RMS (remaining:" + recordStore.getSizeAvailable());
                // The lowered cap lasts until setMaxImages is called again.
                setMaxImages(maxImages - 1);
            }
            // Then shrink the record store if needed
            trimRecordStore();
        } catch (RecordStoreFullException rs) {
            try {
                System.out.println("saveOneRMS: record store full!\nCurrent size:" + recordStore.getSize() + "\nsize avail:" + recordStore.getSizeAvailable() + "\n" + rs);
            } catch (Exception ex2) {
            }
            // A full store has the same effect: the cap drops by one, the tail is released, and
            // this tile keeps no record.
            setMaxImages(maxImages - 1);
        } catch (Exception ex) {
            // Other failures close the store and null it, so the next use reopens it; the tile
            // keeps no record.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex2) {
                System.out.println("Error while closing record store...");
            }
            recordStore = null; // force reload
            ex.printStackTrace();
        }


    }

    private static void writeInt(ByteArrayOutputStream byteOutputStream, int i, int length) {
        // Writes the lowest length bytes of i, most significant first: 258 with length 2 gives 1,
        // then 2. Bytes above length are dropped.
        while (length-- > 0) {
            byteOutputStream.write((i >> (8 * length)) & 0xff);
        }

    }

    private void loadStream(InputStream in, int preloadSize) {
        int chunk;
        // Any data from an earlier load is dropped before the header is written.
        imageData = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        // 15 byte header: x, y, zoom, map type, size
        writeInt(byteStream, tileX, 4);
        writeInt(byteStream, tileY, 4);
        writeInt(byteStream, zoom, 4);
        byteStream.write(mapType);
        // The 2-byte field holds the tile size, read back as such by loadRecordStore and
        // loadFromRms. With the fields above, the header is 4+4+4+1+2 = 15 bytes, the offset used
        // below and in loadFromRms.
        writeInt(byteStream, tileSize, 2);


        try {
            if (DeviceUtil.debug) {
                System.out.println("Start loading...");
            }
            // With preloadSize 0 the stream is read to its end, since the counter passes below
            // zero and never meets zero again. A positive size reads exactly that many bytes, or
            // fewer if the stream ends, and leaves the rest for the next tile in a batch.
            while ((chunk = in.read()) != -1) {
                bytesLoaded++;
                byteStream.write(chunk);
                preloadSize--;
                if (preloadSize == 0) {
                    break;
                }

            }
            if (DeviceUtil.debug) {
                System.out.println("loading ok2...");
            }
            imageData = byteStream.toByteArray();
            if (DeviceUtil.debug) {
                System.out.println("loading ok2.1...");
            }

            // The image bytes are the bytes after the 15-byte header, copied into their own array
            // for decoding.
            byte[] ima = new byte[imageData.length - 15];


            System.arraycopy(imageData, 15, ima, 0, ima.length);
            if (DeviceUtil.debug) {
                System.out.println("array copy ok..." + ima.length + " ");
            }
            image = Image.createImage(ima, 0, ima.length);
            if (DeviceUtil.debug) {
                System.out.println("loading ok3...");
            }
            // Without RMS the bytes are dropped right after decoding, and the tile never gets a
            // record.
            if (!useRms) {
                if (DeviceUtil.debug) {
                    System.out.println("Je met buff a null");
                }
                imageData = null;
                return;
            }
            if (DeviceUtil.debug) {
                System.out.println("Image loading ok....");
            }
            // The full array, header included, goes into the record, which is what lets
            // loadFromRms and loadRecordStore rebuild the tile from it.
            saveToRms();

            imageData = null;
        } catch (IOException ex) {
            System.out.println("Switching to proxy download....");
            // A read failure switches every later constructor call for whole slices to the proxy
            // URL. Entries already built keep their URL. The entry is queued to be fetched again.
            useProxy = true;
            state = stateQueued;
        } catch (Exception ex) {
            System.out.println("EXCEPTION in CreateImage...");
            ex.printStackTrace();
            System.out.println("CA MERDE... length:" + imageData.length);
            imageData = null;
            // A decode or other failure marks the tile failed. With its image still null and its
            // state not queued, fetchPending does not pick it again.
            state = stateFailed;
        }

    }

    /**
     * Clear the cache and drop all pending fetch requests.
     */
    private static void removeAll() {
        // removeLast returns false once the list is empty, which ends the loop; the effect is the
        // same as clear.
        while (removeLast()) {
        }
    }

    /**
     * Worker function to check image_cache for pending requests and get them
     * from RMS or network.
     */
    public static boolean fetchPending() {
        // Walks the list once. With directFetch, each imageless queued tile is read from its
        // record or added to pendingBatch, which is sent after the walk. Without it, only the
        // first such tile is fetched, because result turns true after one attempt and blocks the
        // rest. Recycled tiles are unlinked and released, and the pass may drop one loaded image
        // from memory. Returns true only after a single-tile attempt.
        boolean result = false;
        int nb = 0;
        int iterations = 0; // Protect against accidental loops
        ImageCache2 current = head;
        ImageCache2 last = null;
        pendingBatch.removeAllElements();
        try {
            while (current != null) {
                // Entries past the first attempt, or already holding an image, fall through to the
                // counting branch below.
                if (current.image == null && current.state == stateQueued && !result) {
                    try {
                        if (current.state == stateQueued) {
                            if (directFetch) {
                                // A tile with a record is read back from it; the others are batched.
                                if (current.loadFromRms()) {
                                    // A tile read back from its record is shown at once and is not
                                    // sent to the server.
                                    if (listener != null) {
                                        listener.redraw();
                                    }
                                } else {
                                    pendingBatch.addElement(current);
                                }
                            } else {
                                // The same steps as downloadImage, inlined here for this tile.
                                ImageCache2 imageCache2 = current;
                                HttpConnection http = null;
                                InputStream in = null;
                                String type = null;

                                try {
                                    if (imageCache2.loadFromRms()) {
                                        if (listener != null) {
                                            listener.redraw();
                                        }
                                    } else if (!securityBlocked) {
                                        if (DeviceUtil.debug) {
                                            System.out.println("Try to load:" + imageCache2.url);
                                        }
                                        if (imageCache2.url == null) {
                                            // With no URL to fetch, the tile is recycled and
                                            // unlinked on the next pass.
                                            imageCache2.state = stateRecycled;
                                        } else {
                                            http = HttpFactory.open(imageCache2.url);
                                            http.setRequestMethod("GET");
                                            // Every GET sends the same fixed Referer and
                                            // User-Agent headers.
                                            http.setRequestProperty("Referer",
                                                    "http://tiles.ask.com");
                                            http.setRequestProperty(
                                                    "User-Agent",
                                                    "Mozilla/5.0 (Windows; U; Windows NT 5.1; fr; rv:1.8.1) Gecko/20061010 Firefox/2.0");



                                            int responseCode = http.getResponseCode();
                                            if (responseCode == HttpConnection.HTTP_OK) {


                                                // Marked downloading and redrawn before the body is
                                                // read.
                                                imageCache2.state = stateDownloading;
                                                if (listener != null) {
                                                    listener.redraw();
                                                }
                                                in = http.openInputStream();
                                                type = http.getType();

                                                if (DeviceUtil.debug) {
                                                    System.out.println("Type:" + type);
                                                }
                                                // 0 makes loadStream read until the stream ends.
                                                imageCache2.loadStream(in, 0);
                                                if (imageCache2.image != null) {
                                                    imageCache2.state = stateLoaded;
                                                }
                                                // Remove extra LAST images
                                                while (cacheCount > maxImages) {
                                                    // The cap is only enforced after a download;
                                                    // obtainImage can push the count past it in between.
                                                    removeLast();
                                                }
                                                if (listener != null) {
                                                    listener.redraw();
                                                }
                                                // once downloaded, the URL is no longer needed
                                                imageCache2.url = null;
                                            } else {
                                                if (DeviceUtil.debug) {
                                                    System.out.println("Response code:" + responseCode);
                                                }
                                                imageCache2.state = stateFailed;
                                                // A non-OK answer is final: the blank image keeps
                                                // the tile from being picked again.
                                                imageCache2.image = blankImage;
                                                if (listener != null) {
                                                    listener.redraw();
                                                }
                                            }

                                        }
                                    }
                                } catch (IllegalArgumentException e) {
                                    System.out.println("Illegal argument exception: url:" + imageCache2.url);
                                    e.printStackTrace();
                                } catch (ConnectionNotFoundException e) {
                                    System.out.println("ERROR while fetching image:" + e);
                                    // No connection could be made, so the tile is recycled rather
                                    // than retried.
                                    imageCache2.state = stateRecycled;
                                } catch (SecurityException e) {
                                    // Blocks every later network fetch, while this tile stays
                                    // queued.
                                    securityBlocked = true;
                                } catch (ClassCastException e) {
                                    System.out.println("URL was:" + imageCache2.url);
                                    // The new IllegalArgumentException leaves the inner try after
                                    // finally closes the streams, and is caught by the Exception
                                    // handler below, so the walk goes on.
                                    throw new IllegalArgumentException("Not an HTTP URL");
                                } finally {
                                    if (in != null) {
                                        in.close();
                                    }
                                    if (http != null) {
                                        http.close();
                                    }
                                }

                                // Set whatever the outcome, so at most one tile is tried per call
                                // on this path.
                                result = true;
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        Alert alert = new Alert("ERROR", "You are running out of memory. Reduce the cache size...", null, AlertType.ERROR);
                        alert = null;
                        System.gc();
                    } catch (Exception e) {
                        Alert alert = new Alert("ERROR", "Critic error. Please report it to support@mapproxy.example. \n\nError:" + e, null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        e.printStackTrace();
                    }
                } else if (current.state == stateRecycled) {
                    // Remove it
                    synchronized (cacheLock) {
                        // Unlinks under the lock. Setting current to last makes the advance step
                        // below land on the entry after the removed one; when the removed entry
                        // was the head, current becomes null and the walk ends for this pass.
                        if (last != null) {
                            last.next = current.next;
                        } else {
                            head = current.next;
                        }
                        cacheCount--;
                        current.release();
                        current = last;
                    }

                } else {
                    // nb counts entries that hold an image, and is compared with visibleCount
                    // after the walk.
                    if (current.image != null) {
                        nb++;
                    }
                }

                synchronized (cacheLock) {
                    if (current != null) {
                        last = current;
                        current = current.next;
                    }
                }

                // Elementary protection against errors
                iterations++;
                // Past 1000 steps the cache is dumped on every further step, but the walk is not
                // stopped.
                if (iterations > 1000) {
                    System.out.println("Error in get Image");
                    dumpCache();
                }
            }
            // The batch is sent after the walk, so that all waiting tiles go in one request.
            if (pendingBatch.size() > 0 && !securityBlocked) {
                fetchBatch(pendingBatch);
            }
            // Check if we dont have to "drop" one image
            if (nb > visibleCount) {
                // Finds the last loaded entry in list order, which is the least recently used one;
                // only that entry is dropped per call.
                ImageCache2 ima = head;
                ImageCache2 cImage = null;
                synchronized (cacheLock) {
                    while (ima != null) {
                        if (ima.state == stateLoaded) {
                            cImage = ima;
                        }
                        ima = ima.next;
                    }
                    if (cImage != null) {
                        // Keep the RMS element, only drop the image from memory
                        if (cImage.rmsRecordId != -1) {
                            cImage.image = null;
                            cImage.state = stateStale;
                        } else {
                            remove(cImage);
                            cImage.release();
                        }
                    }
                }
            }


        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static Image emptyImage = null;

    /**
     * Creates the 1x1 image on first use and returns the same instance afterwards.
     */
    private static Image getEmptyImage() {
        if (emptyImage == null) {
            emptyImage = Image.createImage(1, 1);
        }
        return emptyImage;
    }

    private static void fetchBatch(Vector batch) {
        HttpConnection http = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        StringBuffer response = new StringBuffer();
        // Sends all tiles in one form POST and reads their images back from one response, in
        // request order.
        if (batch.size() == 0) {
            return;
        }
        // Request format: nbReq, then for each tile req{i} = source
        // format|png|offsetX|offsetY|width|height|index of its slice URL, then each distinct
        // encoded slice URL as tile{j}. Two tiles of the same slice share one tile entry, so both
        // requests end with |0 when their slice is the first.
        StringBuffer params = new StringBuffer("nbReq=" + batch.size());
        Vector urls = new Vector();
        // Create a map of the providers
        for (int i = 0; i < batch.size(); i++) {
            ImageCache2 bi = (ImageCache2) batch.elementAt(i);
            // Marked downloading so that, after an I/O failure, only the tiles not yet read are
            // put back to queued.
            bi.state = stateDownloading;

            String enc = DeviceUtil.urlEncode(bi.url);
            if (urls.indexOf(enc) == -1) {
                urls.addElement(enc);
            }
            params.append("&req" + (i) + "=" + (bi.mapType % 2 == 1 ? "jpg" : "png") + "|png|" + (bi.offsetX) + "|" + (bi.offsetY) + "|" + (bi.tileSize) + "|" + (bi.tileSize) + "|" + (urls.indexOf(enc)));
        }
        // Publish the providers
        for (int i = 0; i < urls.size(); i++) {
            params.append("&tile" + (i) + "=" + urls.elementAt(i));
        }

        if (extraParams != null) {
            params.append(extraParams);
        }
        System.out.println(params);


        try {
            DeviceUtil.appendLog("before open");
            System.out.println("Sending:" + serverUrl.toString());
            http = HttpFactory.open(serverUrl);
            http.setRequestMethod("POST");
            DeviceUtil.appendLog("before post");
            // Content-Length is set from the same array that is then written byte by byte, so the
            // header matches the body.
            byte body[] =  params.toString().getBytes();
            http.setRequestProperty("Content-Length", Integer.toString(body.length));
            http.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            out = http.openDataOutputStream();
            for (int i = 0; i < body.length; i++) {
                out.writeByte(body[i]);
            }

            response.append(http.getResponseMessage() + "\r\n");
            in = new DataInputStream(http.openInputStream());
            http.getLength();

            // For each request: status code, size, then the image data
            for (int i = 0; i < batch.size(); i++) {
                // Each answer starts with a two-byte status and a four-byte length, read
                // big-endian. For OK, loadStream then reads exactly that many bytes, which keeps
                // the stream lined up for the next tile; a length of 0 would make it read to the
                // end.
                short statusCode = in.readShort();
                int size = in.readInt();
                try {
                    ImageCache2 currentImage = (ImageCache2) batch.elementAt(i);
                    if (statusCode == HttpConnection.HTTP_OK) {
                        currentImage.loadStream(in, size);
                        if (currentImage.image != null) {
                            currentImage.state = stateLoaded;
                        }
                    } else {
                        // A failed status gets the blank image, so fetchPending does not queue the
                        // tile again.
                        currentImage.state = stateFailed;
                        currentImage.image = blankImage;
                        System.out.println("Null ima...");
                    }

                    if (listener != null) {
                        listener.redraw();
                    }
                } catch (Exception ex) {
                    // A failure for one tile is logged and shown, and the loop goes on with the
                    // next answer.
                    ex.printStackTrace();
                    DeviceUtil.showError(ex);
                    DeviceUtil.appendLog(ex.toString());
                }
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The tiles not received are queued to be fetched again.
            for (int i = 0; i < batch.size(); i++) {
                // Tiles already loaded or failed keep their state; the rest are queued again for
                // the next pass.
                ImageCache2 bi = (ImageCache2) batch.elementAt(i);
                if (bi.state == stateDownloading) {
                    bi.state = stateQueued;
                }
            }
        } finally {
            try {
                // Each close has its own try, so one failure does not skip the others.
                if (http != null) {
                    http.close();
                }
            } catch (IOException ex1) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex1) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex1) {
            }
        }
    }

    /**
     * Mark the RMS record of this image as free for reuse and remove the
     * image from memory.
     */
    private void release() {
        try {
            // Leaves the list links untouched, so callers unlink the entry themselves. The record
            // is not deleted but listed as free with its current size, for saveToRms to overwrite
            // or trimRecordStore to delete.
            if (rmsRecordId != -1) {
                if (recordStore == null) {
                    recordStore = RecordStore.openRecordStore("CacheRMS", true);
                }
                ScanHolder scan = new ScanHolder(this);
                scan.index = this.rmsRecordId;
                scan.count = recordStore.getRecordSize(this.rmsRecordId);
                rmsEntries.addElement(scan);
                System.out.println("Adding element:" + this.rmsRecordId + " size:" + scan.count);
                // Cleared after listing, so a second release does not list the same record twice.
                rmsRecordId = -1;
            }
            image = null;
            imageData = null;
        } catch (Exception ex) {
            System.out.println("ERROR in bufferImage.delete()");
            ex.printStackTrace();
        }
    }

    private void discard(boolean doSave) {
        try {
            // Same steps as release: the record is listed as free and the image is dropped.
            if (rmsRecordId != -1) {
                if (recordStore == null) {
                    recordStore = RecordStore.openRecordStore("CacheRMS", true);
                }
                ScanHolder scan = new ScanHolder(this);
                scan.index = this.rmsRecordId;
                scan.count = recordStore.getRecordSize(this.rmsRecordId);
                rmsEntries.addElement(scan);
                System.out.println("Adding element:" + this.rmsRecordId + " size:" + scan.count);
                rmsRecordId = -1;
            }
            image = null;
            imageData = null;
        } catch (Exception ex) {
            System.out.println("ERROR in bufferImage.delete()");
            ex.printStackTrace();
        }
    }

    private void downloadImage() throws IOException {
        HttpConnection http = null;
        InputStream in = null;
        String type = null;

        try {
            // Tries the record first; the network is used only when that fails, and only while no
            // security block is set.
            if (loadFromRms()) {
                if (listener != null) {
                    listener.redraw();
                }
            } else {
                if (securityBlocked) {
                    return;
                }
                if (DeviceUtil.debug) {
                    System.out.println("Try to load:" + url);
                }
                if (url == null) {
                    state = stateRecycled;
                } else {
                    // From here the steps match the single-fetch branch of fetchPending. A non-OK
                    // answer gives the blank image and the failed state; OK decodes through
                    // loadStream, trims to maxImages and clears url.
                    http = HttpFactory.open(url);
                    http.setRequestMethod("GET");
                    http.setRequestProperty("Referer",
                            "http://tiles.ask.com");
                    http.setRequestProperty(
                            "User-Agent",
                            "Mozilla/5.0 (Windows; U; Windows NT 5.1; fr; rv:1.8.1) Gecko/20061010 Firefox/2.0");



                    int responseCode = http.getResponseCode();
                    if (responseCode == HttpConnection.HTTP_OK) {


                        state = stateDownloading;
                        if (listener != null) {
                            listener.redraw();
                        }
                        in = http.openInputStream();
                        type = http.getType();

                        if (DeviceUtil.debug) {
                            System.out.println("Type:" + type);
                        }
                        loadStream(in, 0);
                        if (image != null) {
                            state = stateLoaded;
                        }
                        // Remove extra LAST images
                        while (cacheCount > maxImages) {
                            removeLast();
                        }
                        if (listener != null) {
                            listener.redraw();
                        }
                        // once downloaded, the URL is no longer needed
                        url = null;
                    } else {
                        if (DeviceUtil.debug) {
                            System.out.println("Response code:" + responseCode);
                        }
                        state = stateFailed;
                        image = blankImage;
                        if (listener != null) {
                            listener.redraw();
                        }
                    }

                }
            }
        } catch (IllegalArgumentException e) {
            System.out.println("Illegal argument exception: url:" + url);
            e.printStackTrace();
        } catch (ConnectionNotFoundException e) {
            System.out.println("ERROR while fetching image:" + e);
            // No connection could be made, so the tile is recycled and unlinked on the next
            // fetchPending pass.
            state = stateRecycled;
        } catch (SecurityException e) {
            securityBlocked = true;
        } catch (ClassCastException e) {
            System.out.println("URL was:" + url);
            // Rethrown to the caller as IllegalArgumentException. The catch above does not see it,
            // and finally still closes the streams.
            throw new IllegalArgumentException("Not an HTTP URL");
        } finally {
            if (in != null) {
                in.close();
            }
            if (http != null) {
                http.close();
            }
        }
    }

    /**
     * Check to see if this buffer image has the given infos.
     *
     * @param tx top left x coordinate.
     * @param ty top left y coordinate.
     * @param zoom zoom level.
     * @param sat map type.
     * @param size tile size.
     * @return true if all values match.
     */
    private boolean matches(int tx, int ty, int zoom, int sat, int size) {
        // True only when all five fields are equal; obtainImage inlines the same test.
        if (tileX == tx && tileY == ty && this.zoom == zoom && mapType == sat && this.tileSize == size) {
            return true;
        }
        return false;
    }

    public static void dumpCache() {
        System.out.println("----------------------------------------------");
        System.out.println(describeCache());
        System.out.println("----------------------------------------------");
    }

    private static String describeCache() {
        StringBuffer sb = new StringBuffer();

        // Slots are numbered from 1 at the head, so slot 1 is the most recently used.
        ImageCache2 ima = head;
        int nb = 1;
        sb.append("Total: " + cacheCount + " m_nbIma:" + maxImages + " m_nbImaVis:" + visibleCount + "\n");
        try {
            // Opens the store if needed and leaves it open; a failure only leaves out the store
            // line.
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("CacheRMS", true);
            }
            sb.append("RecordStore, size:" + recordStore.getSize() + " avail:" + recordStore.getSizeAvailable() + " Number:" + recordStore.getNumRecords() + "\n");
            sb.append("*********************\n");
        } catch (Exception ex) {
        }
        for (Enumeration e = rmsEntries.elements(); e.hasMoreElements();) {
            ScanHolder scan = (ScanHolder) e.nextElement();
            sb.append("elemRms:" + scan.index + " size:" + scan.count + "\n");
        }

        while (ima != null) {
            sb.append(("Slot[" + (nb++) + "]:"));
            sb.append((" rmsID:" + ima.rmsRecordId + " state:" + ima.state + " ima:" +
                    (ima.image == null ? "null" : "ok") + " c:" + cacheCount + " x:" + ima.tileX + " y:" + ima.tileY + " " + ima.zoom + " sat:" + ima.mapType + " " + ima + " next:" + ima.next + " \n"));

            ima = ima.next;
        }

        return sb.toString();
    }

    public static ImageCache2 getImage(int x, int y, int zoom, int sat, int szTile) {
        // Always creates and queues the entry on a miss.
        return obtainImage(x, y, zoom, sat, szTile, true);
    }

    /**
     * Search buffer for given parameters. If the image was not found, add it to
     * the buffer if required.
     *
     * @param tx top left tile coordinate X.
     * @param ty top left tile coordinate Y.
     * @param zoom the zoom level.
     * @param sat the source/satellite.
     * @param szTile the size to get/create this tile.
     * @param loadIfNotExists create the entry if it is not in the buffer.
     * @return the matching entry, or null if not found and not created.
     */
    public static ImageCache2 obtainImage(int tx, int ty, int zoom, int sat, int szTile, boolean loadIfNotExists) {
        // Linear search from the head under cacheLock. A hit is moved to the head and, if stale,
        // queued again so fetchPending reloads it; a miss either builds and pushes a new queued
        // entry or returns null. The cap is not enforced here.
        ImageCache2 current = head;
        ImageCache2 last = null;
        int iterations = 0; // Protect against accidental loops


        // ONLY do one lookup/fetch start at a time!
        synchronized (cacheLock) {
            try {
                while (current != null) {

                    // see if the image matches; if not, keep looking.
                    if (!(current.tileX == tx && current.tileY == ty && current.zoom == zoom && current.mapType == sat && current.tileSize == szTile)) {
                        last = current;
                        current = current.next;
                        iterations++;
                        // Past 1000 steps the cache is dumped on every further step, without
                        // ending the search.
                        if (iterations > 1000) {
                            System.out.println("Error in get Image");
                            dumpCache();
                        }

                        continue;
                    }
                    // Re-order the now-found image, so it's at the head of the list.

                    synchronized (cacheLock) {
                        // The nested lock is the monitor already held, so it is re-entered without
                        // waiting.
                        if (current != head) {

                            // don't bother to "re-order" if it's already the first.
                            if (last != null) {
                                // last is never null here, because current is not the head.
                                last.next = current.next;
                            }

                            current.next = head;
                            head = current;
                        }
                    }
                    // A stale hit goes back to queued so fetchPending loads it again, from its
                    // record when it has one.
                    if (current.state == stateStale) {
                        current.state = stateQueued;
                    }
                    return current;
                }
                if (loadIfNotExists) {
                    if (DeviceUtil.debug) {
                        System.out.println(" Image not in cache, loading....at pos:" + 0);
                    }
                    ImageCache2 im = new ImageCache2(tx, ty, zoom, sat, szTile);
                    push(im);
                    // Not found.  queue it & return.
                    return im;
                }
                else {
                    return null;
                }
            } catch (Exception e) {
                // Any exception during the lookup or the construction, such as an empty source
                // list in buildUrl, returns null.
                e.printStackTrace();
                return null;
            }


        }
    }

    /**
     * String describing this buffer
     *
     * @return debug string
     */
    public final String toString() {
        return "bufferImage, x:" + tileX + " y:" + tileY + " zoom:"
                + zoom + " size:" + tileSize + " sat:" + mapType;
    }
    /**
     * The order sets the map type: mapType modulo the list size picks the source in buildUrl.
     */
    private static Vector sources = new Vector();

    /**
     * A new source takes the next index, and the larger list size changes which source mapType
     * modulo size picks for tiles built afterwards.
     */
    private static void addSource(CoordinateFormatter source) {
        sources.addElement(source);
    }

    private static void removeSource(CoordinateFormatter source) {
        // Removing a source shifts the indexes of those after it.
        sources.removeElement(source);
    }
    /**
     * Quad letters in quadKey order: top-left, top-right, bottom-left, bottom-right.
     */
    private static char[] googleQuadChars = new char[]{'q', 'r', 't', 's'};
    private static char[] microsoftQuadChars = new char[]{'0', '1', '2', '3'};

    /**
     * Appends without clearing sources. After start as well, the list holds sixteen entries, and
     * mapType % size picks differently.
     */
    private static void addDefaultSources() {
        //
        TileSource source = null;
        //
        // Google Map
        //
        source = new TileSource();
        // The same first four sources as in start.
        source.name = "Google Map";
        source.urlTemplate = "http://mt.google.com/mt?v=" + googleMapVersion
                + "&x=!x!&y=!y!&zoom=!zoom!";
        sources.addElement(source);
        //
        // Google Sat
        //
        source = new TileSource();
        source.name = "Google Sat";
        source.quadChars = googleQuadChars;
        source.urlTemplate = "http://kh.google.com/kh?v=" + googleSatVersion
                + "&t=t!quad!";
        sources.addElement(source);
        //
        // Microsoft Map
        //
        source = new TileSource();
        source.name = "Microsoft Map";
        source.quadChars = microsoftQuadChars;
        source.urlTemplate = "http://r0.ortho.tiles.virtualearth.net/tiles/r!quad!.png?g=1";
        sources.addElement(source);
        //
        // Microsoft Sat
        //
        source = new TileSource();
        source.name = "Microsoft Sat";
        source.quadChars = microsoftQuadChars;
        source.urlTemplate = "http://h0.ortho.tiles.virtualearth.net/tiles/h!quad!.jpg?g=1";
        sources.addElement(source);
        //
        // Yahoo Map
        YahooSource yahooMap = new YahooSource();
        // Here the YahooSource pair comes before the AskSource pair, the reverse of their order in
        // start.
        sources.addElement(yahooMap);
        // Yahoo Satellite

        YahooSource yahooSatellite = new YahooSource();
        sources.addElement(yahooSatellite);
        // Ask.com Map

        AskSource askMap = new AskSource();
        sources.addElement(askMap);
        // Ask.com Sat

        AskSource askSat = new AskSource();
        sources.addElement(askSat);
    }
}
