package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A simple place and a place marker ;-)
 */
public class Place implements Runnable {
    /**
     * lon/lat are the source of truth. worldX/worldY are full-resolution map coordinates from
     * projectToScreen, and must be recomputed after lon or lat is assigned directly.
     */
    public float lon, lat;
    public int worldX, worldY;

    /**
     * projectToScreen resets these to the static defaults.
     */
    int bubbleWidth = 90;
    int bubbleHeight = 80;

    public static int defaultBubbleWidth = 90, defaultBubbleHeight = 80;

    private int bubbleOffsetY = 15, bubbleOffsetX = 30;
    public String name = "", description = "";
    public String phone = null, address = "";
    public String imageUrl = null;
    public Image image = null;
    public String iconUrl = null;
    public MapCanvas listener = null;
    public int zoom = 1;
    private String tag;
    public boolean satellite = false;
    private int imageOffsetX = 0, imageOffsetY = 0;
    public int flags;

    /**
     * The switch in drawMarkerAt matches the literal values 1, 3 and 4, so renumbering these
     * breaks drawing. Types 0, 5 and 6 fall to the default shape.
     */
    private static int TYPE_NONE = 0, TYPE_PIN = 1, TYPE_DOT = 2, TYPE_TRIANGLE = 3, TYPE_SQUARE = 4, TYPE_BUBBLE = 5, TYPE_IMAGE = 6;
    public int markerType = TYPE_PIN;
    public int markerColor = 0xff8080;
    private int bubbleColor = 0xffffff;

    /**
     * Shared by every place; run uses it to cap concurrent image loads.
     */
    private static int loadingCount = 0;
    private boolean loading = false;

    Hashtable attributes = null;


    public Place() {}
    private Place(String name, float lon, float lat, int zoom, boolean satellite) {
        this.name = name;
        this.lon = lon;
        this.lat = lat;
        projectToScreen();
        this.zoom = zoom;
        this.satellite = satellite;
    }

    public Place(float lon, float lat) {
        this.lon = lon;
        this.lat = lat;
        projectToScreen();
    }

    private void setValues(String name, float lon, float lat, int zoom, boolean satellite) {
        this.name = name;
        this.lon = lon;
        this.lat = lat;
        projectToScreen();
        this.zoom = zoom;
        this.satellite = satellite;
    }
    private int getZoom() {
        return this.zoom;
    }
    public final int distanceTo(int x, int y, int screenZoom) {
        return distance(this.worldX, this.worldY, x, y, screenZoom);
    }
    /**
     * Differences are divided by 2^screenZoom before squaring; long keeps the squares from
     * overflowing. Example: dx 400, dy 300, zoom 2 gives 100 and 75, so the distance is 125.
     */
    public static int distance(int x1, int y1, int x2, int y2, int screenZoom) {
        long dx = (x1 - x2)/(1 << screenZoom);
        long dy = (y1 - y2)/(1 << screenZoom);
        return (int) Math.sqrt(dx*dx + dy*dy);
    }
    public final void drawMarker(Graphics g, MapCanvas canvas) {
        this.drawMarkerAt(g, canvas.centerX, canvas.centerY, canvas.viewLeft, canvas.viewTop, canvas.viewWidth, canvas.viewHeight, canvas.getZoom());
    }
    public void drawMarkerAt(Graphics g, int centerX, int centerY, int viewLeft, int viewTop, int viewWidth, int viewHeight, int zoom) {
        // Dot markers are never drawn here.
        if (this.markerType == TYPE_DOT) return;
        // Example: viewLeft 0, viewWidth 240, worldX - centerX = 400, zoom 2 gives x = 120 + 100
        // = 220.
        int x = viewLeft + viewWidth/2 + (this.worldX - centerX)/(1 << zoom);
        int y = viewTop + viewHeight/2 + (this.worldY - centerY)/(1 << zoom);

        // Also draws markers lying up to one bubble size left of or above the view, so partly
        // visible ones still show.
        if (x > -bubbleWidth && y > -bubbleHeight && x < viewWidth + viewLeft && y < viewHeight + viewTop) {
            if (this.image == null) {
                g.setColor(markerColor);
                switch (this.markerType) {
                    case 1: // TYPE_PIN
                        g.fillArc(x + 10, y - 16, 8, 8, 0, 360);
                        g.setColor(0x000000);
                        g.drawLine(x, y, x + 10, y - 10);
                        g.drawArc(x + 10, y - 16, 7, 7, 0, 360);
                        break;
                    case 3: // TYPE_TRIANGLE
                        g.fillTriangle(x - 5, y, x, y - 5, x, y + 5);
                        g.fillTriangle(x + 5, y, x, y - 5, x, y + 5);
                        g.setColor(0);
                        g.drawLine(x-5, y, x, y - 5);
                        g.drawLine(x, y - 5, x + 5, y);
                        g.drawLine(x + 5, y, x, y + 5);
                        g.drawLine(x, y + 5, x - 5, y);
                        break;
                    case 4: // TYPE_SQUARE
                        g.fillArc(x - 5, y - 5, 10, 10, 0, 360);
                        g.setColor(0x000000);
                        g.drawArc(x - 5, y - 5, 10, 10, 0, 360);
                        break;
                    default:
                        g.fillRoundRect(x + 5, y - 25, 12, 12, 9, 9);
                        g.setColor(0x000000);
                        g.drawRoundRect(x + 5, y - 25, 12, 12, 9, 9);
                        g.setColor(markerColor);
                        g.fillTriangle(x,y,x+11,y-13,x+6, y-17);
                        g.setColor(0x000000);
                        g.drawLine(x,y,x+11,y-13);
                        g.drawLine(x,y,x+6,y - 17);
                        break;
                }
            } else {
                // Images on non-bubble markers get a framed background. Bubble-type images are
                // drawn plainly at the offsets set by setImage.
                if (this.markerType != TYPE_BUBBLE) {
                    g.setColor(this.bubbleColor);
                    g.fillRoundRect(x - image.getWidth()/2 - 2 , y - 10 - (image.getHeight() + 2), image.getWidth() + 4, image.getHeight() + 4, 6, 6);
                    g.fillTriangle(x,y,x+11,y-13,x+6, y-17);
                    g.drawImage(this.image, x - image.getWidth()/2, y - 10, Graphics.BOTTOM | Graphics.LEFT);
                } else{
                    g.drawImage(this.image, x + this.imageOffsetX, y + this.imageOffsetY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
        // The image loads on a background thread. loading is set when the thread is started and
        // cleared when run ends, and a draw starts no thread while it is set.
        if (this.image == null && this.imageUrl != null && !this.loading) {
            this.loading = true;
            Thread t = new Thread(this);
            t.start();
        }
    }

    public final void setListener(MapCanvas canvas) {
        this.listener = canvas;
    }

    private void notifyListener() {
        if (listener != null) listener.requestRepaint();
    }

    private static synchronized int getLoadingCount() { return loadingCount; }
    private static synchronized int incrementLoading() {  return loadingCount++; }
    private static synchronized int decrementLoading() { return loadingCount--; }
    
    /**
     * Switching to TYPE_BUBBLE makes drawMarkerAt draw the image plainly at these offsets.
     */
    public final void setImage(Image image, int x, int y) {
        markerType = TYPE_BUBBLE;
        this.image = image;
        this.imageOffsetX = x;
        this.imageOffsetY = y;
    }

    /**
     * Draw description on screen
     */
    public final void drawBubble(Graphics g, MapCanvas canvas) {
        int centerX = canvas.centerX;
        int centerY = canvas.centerY;
        int viewLeft = canvas.viewLeft;
        int viewTop = canvas.viewTop;
        int viewWidth = canvas.viewWidth;
        int viewHeight = canvas.viewHeight;
        int zoom = canvas.getZoom();
        int x = viewLeft + viewWidth/2 + (this.worldX - centerX)/(1 << zoom);
        int y = viewTop + viewHeight/2 + (this.worldY - centerY)/(1 << zoom);

        g.setColor(0xff8080);
        g.setColor(0xffffff);

        int oldOffsetY = bubbleOffsetY;

        Font font = DeviceUtil.defaultFont;
        g.setFont(font);
        int fontHeight = g.getFont().getHeight();
        // A place with no text only gets its marker redrawn as a red highlight. The colour is
        // restored after the draw.
        if (this.description.equals("") && this.address.equals("") && this.name.equals("")) {
            if (this.image == null) {
                int oldColor = this.markerColor;
                this.markerColor = 0xff0000;
                drawMarkerAt(g, centerX, centerY, viewLeft, viewTop, viewWidth, viewHeight, zoom);
                this.markerColor = oldColor;
                return ;
            } else{
                this.bubbleOffsetY = this.image.getHeight() - this.imageOffsetY;
                this.bubbleOffsetX += this.imageOffsetX;
                int oldColor = this.bubbleColor;
                this.bubbleColor = 0xff0000;
                drawMarkerAt(g, centerX, centerY, viewLeft, viewTop, viewWidth, viewHeight, zoom);
                this.bubbleColor = oldColor;
                this.bubbleOffsetX -= this.imageOffsetX;
                this.bubbleOffsetY = oldOffsetY;
                return;
            }
        }
        // The icon URL has to be taken from the description before the tags are stripped below.
        // Stripping overwrites the field, so later draws see plain text.
        if (this.iconUrl == null) this.iconUrl = DeviceUtil.extractImgSrc(this.description);
        Image iconImage = null;
        if (iconUrl != null)
            iconImage = ImageCache.fetchImage("http://mapservice.example/img.php?out=png&sizex=30&url=" + DeviceUtil.urlEncode(this.iconUrl), null, true);
        this.description = DeviceUtil.stripTags(this.description);
        this.address = DeviceUtil.stripTags(this.address);
        // Lines are name, description and address, each split by a newline.
        String desc = this.name + "\n" + this.description + "\n" + this.address;
        g.fillRoundRect(x - bubbleOffsetX, y - (this.bubbleHeight + this.bubbleOffsetY), this.bubbleWidth, this.bubbleHeight, 10, 10);
        g.fillTriangle(x + 8, y - 8,x+10,y - bubbleOffsetY, x + 15,y - bubbleOffsetY);
        g.setColor(0x000000);
        g.drawRoundRect(x - bubbleOffsetX, y - (this.bubbleHeight + this.bubbleOffsetY), this.bubbleWidth, this.bubbleHeight, 10, 10);
        g.drawLine(x + 8, y - 8,x+10,y - bubbleOffsetY);
        g.drawLine(x + 8, y - 8, x + 15,y - bubbleOffsetY);
        int xPos = x - bubbleOffsetX + 4;
        int yPos = y - (bubbleOffsetY + this.bubbleHeight) + 2;
        if (iconImage != null) {
            g.drawImage(iconImage, xPos, yPos, Graphics.TOP | Graphics.LEFT);
            yPos += iconImage.getHeight();
        }
        font = g.getFont();
        // Each pass draws one line, ending at the next newline or, if that is too wide, at a word
        // break. The loop stops when the text runs out or the next line would pass the bubble's
        // lower edge.
        do {
            // Removes the newline or space left at the front of the text by the previous cut.
            desc = desc.trim();
            int lineEnd = 0;
            if ((lineEnd = desc.indexOf('\n')) == -1) lineEnd = desc.length();
            if (font.substringWidth(desc, 0, lineEnd) > bubbleWidth) {
                // find the last character that fits, then step back to a word break
                int pos;
                for (pos = 0; pos + 1 < desc.length() && font.substringWidth(desc, 0, pos + 1) < bubbleWidth; pos++) {
                    
                }
                // Without a separator, the line is cut just before the first character that no
                // longer fits.
                lineEnd = pos - 1;
                char nextChar;
                // Scans back for a newline, space, '-' or '.'. pos ends one before the separator.
                while ((nextChar = desc.charAt(pos--)) != '\n' && nextChar != ' ' && nextChar != '-'&& nextChar != '.' && pos > 0){}
                // The line ends before the separator; a space is then dropped by trim, while '-'
                // or '.' starts the next line.
                if (pos != 0) lineEnd = pos + 1;
            }
            g.drawString(desc.substring(0, lineEnd), xPos, yPos, Graphics.TOP | Graphics.LEFT);
            desc = desc.substring(lineEnd);
            yPos += fontHeight;
        } while (desc.length() > 0 && yPos + fontHeight < y - bubbleOffsetY);
        // White over the border where the pointer meets the bubble, so both read as one shape.
        g.setColor(0xffffff);
        g.drawLine(x + 10, y - bubbleOffsetY, x + 15,y - bubbleOffsetY);
        bubbleOffsetY = oldOffsetY;
    }
    /**
     * Same drawing as drawBubble, but with the view geometry passed in rather than read from a
     * MapCanvas.
     */
    private void drawBubbleAt(Graphics g, int centerX, int centerY, int viewLeft, int viewTop, int viewWidth, int viewHeight, int zoom) {
        int x = viewLeft + viewWidth/2 + (this.worldX - centerX)/(1 << zoom);
        int y = viewTop + viewHeight/2 + (this.worldY - centerY)/(1 << zoom);
        g.setColor(0xff8080);
        g.setColor(0xffffff);

        int oldOffsetY = bubbleOffsetY;

        Font font = DeviceUtil.defaultFont;
        g.setFont(font);
        int fontHeight = g.getFont().getHeight();
        if (this.description.equals("") && this.address.equals("") && this.name.equals("")) {
            if (this.image == null) {
                int oldColor = this.markerColor;
                this.markerColor = 0xff0000;
                drawMarkerAt(g, centerX, centerY, viewLeft, viewTop, viewWidth, viewHeight, zoom);
                this.markerColor = oldColor;
                return ;
            } else{
                this.bubbleOffsetY = this.image.getHeight() - this.imageOffsetY;
                this.bubbleOffsetX += this.imageOffsetX;
                int oldColor = this.bubbleColor;
                this.bubbleColor = 0xff0000;
                drawMarkerAt(g, centerX, centerY, viewLeft, viewTop, viewWidth, viewHeight, zoom);
                this.bubbleColor = oldColor;
                this.bubbleOffsetX -= this.imageOffsetX;
                this.bubbleOffsetY = oldOffsetY;
                return;
            }
        }
        if (this.iconUrl == null) this.iconUrl = DeviceUtil.extractImgSrc(this.description);
        Image iconImage = null;
        if (iconUrl != null)
            iconImage = ImageCache.fetchImage("http://mapservice.example/img.php?out=png&sizex=30&url=" + DeviceUtil.urlEncode(this.iconUrl), null, true);
        this.description = DeviceUtil.stripTags(this.description);
        this.address = DeviceUtil.stripTags(this.address);
        String desc = this.name + "\n" + this.description + "\n" + this.address;
        g.fillRoundRect(x - bubbleOffsetX, y - (this.bubbleHeight + this.bubbleOffsetY), this.bubbleWidth, this.bubbleHeight, 10, 10);
        g.fillTriangle(x + 8, y - 8,x+10,y - bubbleOffsetY, x + 15,y - bubbleOffsetY);
        g.setColor(0x000000);
        g.drawRoundRect(x - bubbleOffsetX, y - (this.bubbleHeight + this.bubbleOffsetY), this.bubbleWidth, this.bubbleHeight, 10, 10);
        g.drawLine(x + 8, y - 8,x+10,y - bubbleOffsetY);
        g.drawLine(x + 8, y - 8, x + 15,y - bubbleOffsetY);
        int xPos = x - bubbleOffsetX + 4;
        int yPos = y - (bubbleOffsetY + this.bubbleHeight) + 2;
        if (iconImage != null) {
            g.drawImage(iconImage, xPos, yPos, Graphics.TOP | Graphics.LEFT);
            yPos += iconImage.getHeight();
        }
        font = g.getFont();
        do {
            desc = desc.trim();
            int lineEnd = 0;
            if ((lineEnd = desc.indexOf('\n')) == -1) lineEnd = desc.length();
            if (font.substringWidth(desc, 0, lineEnd) > bubbleWidth) {
                // find the last character that fits, then step back to a word break
                int pos;
                for (pos = 0; pos + 1 < desc.length() && font.substringWidth(desc, 0, pos + 1) < bubbleWidth; pos++) {
                    
                }
                lineEnd = pos - 1;
                char nextChar;
                while ((nextChar = desc.charAt(pos--)) != '\n' && nextChar != ' ' && nextChar != '-'&& nextChar != '.' && pos > 0){}
                if (pos != 0) lineEnd = pos + 1;
            }
            g.drawString(desc.substring(0, lineEnd), xPos, yPos, Graphics.TOP | Graphics.LEFT);
            desc = desc.substring(lineEnd);
            yPos += fontHeight;
        } while (desc.length() > 0 && yPos + fontHeight < y - bubbleOffsetY);
        g.setColor(0xffffff);
        g.drawLine(x + 10, y - bubbleOffsetY, x + 15,y - bubbleOffsetY);
        bubbleOffsetY = oldOffsetY;
    }
    public void run() {
        this.loading = true;
        try {
            if (this.imageUrl != null && this.image == null) {
                while (getLoadingCount() > 2) Thread.sleep(500);
                incrementLoading();
                if (!this.imageUrl.startsWith("http://")) {
                    this.image = ImageCache.loadResource(imageUrl);
                } else{
                    HttpConnection connection = null;
                    InputStream in = null;
                    connection = HttpFactory.open(this.imageUrl);
                    try {
                        // Clearing imageUrl stops drawMarkerAt from starting another load.
                        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                            this.imageUrl = null;
                        } else{
                            in = connection.openInputStream();
                            this.image = DeviceUtil.loadImage(in);
                            // Images wider than 40 pixels go through DeviceUtil.drawScaled with a size
                            // of 40.
                            if (image.getWidth() > 40) this.image = DeviceUtil.drawScaled(null, 0, 0, this.image, 40);
                            if (this.listener != null) this.listener.requestRepaint();
                        }
                    } finally {
                        if (in != null) in.close();
                        connection.close();
                    }
                }
                decrementLoading();
            }
        } catch (Exception e) {

            e.printStackTrace();
            decrementLoading();
            // After a failure imageUrl is cleared, so the next draw does not retry.
            this.imageUrl = null;
        }
        this.loading = false;
    }
    /**
     * Also resets the bubble size to the defaults, and always returns true.
     */
    public boolean projectToScreen() {
        this.worldX = MapCanvas.lonToX(this.lon);
        this.worldY = MapCanvas.latToY(this.lat);
        this.bubbleWidth = defaultBubbleWidth;
        this.bubbleHeight = defaultBubbleHeight;
        return true;
    }

    private void setPosition(float lon, float lat) {
        this.lon = lon;
        this.lat = lat;
        projectToScreen();
    }
    /**
     * The reverse of projectToScreen: lon/lat are derived from the screen position, and the bubble
     * size is left unchanged.
     */
    private void setScreenPosition(int x, int y) {
        this.worldX = x;
        this.worldY = y;
        this.lon = MapCanvas.xToLon(this.worldX);
        this.lat = MapCanvas.yToLat(this.worldY);
    }
    /**
     * Reads the "key:value!key:value" form written by toText; unknown keys are skipped. A '!'
     * ends a field, so toText writes a '!' inside a value as the character 1. Example:
     * "name:Home!lon:1.5!lat:2" gives name Home, lon 1.5 and lat 2.0.
     */
    public static Place parse(String source) {
        int start = 0, stop = 0;
        String key;
        Place p = new Place(0, 0);
        try {
            while (true) {
                // The last field runs to the end of the string.
                if ((stop = source.indexOf('!',start + 1)) == -1) stop = source.length();
                int splitter;
                // No further ':' means no fields remain; screen coordinates are computed only
                // here, after all fields are read.
                if ((splitter = source.indexOf(':', start + 1)) == -1){
                    p.projectToScreen();
                    return p;
                }
                key = source.substring(start, splitter);
                String data = source.substring(splitter + 1, stop).replace('\u0001', '!');
                if (key.equals("name")) p.name = data;
                else if (key.equals("lon")) p.lon = Float.parseFloat(data);
                else if (key.equals("lat")) p.lat = Float.parseFloat(data);
                else if (key.equals("phone")) p.phone = data.equals("null") ? null : data;
                else if (key.equals("desc")) p.description = data;
                else if (key.equals("adr")) p.address = data;
                else if (key.equals("zoom")) p.zoom = Integer.parseInt(data);
                else if (key.equals("sat")) p.satellite = data.equals("true");
                start = stop + 1;
            }
        } catch (Exception e){}
        // Any parse error, such as a malformed number, returns null rather than a partly filled
        // place.
        return null;
    }
    public final void setAttribute(String name, Object value) {
        if (attributes==null) attributes = new Hashtable();
        attributes.put(name, value);
    }
    /**
     * description, address and name map to fields; every other name goes to the attribute table.
     */
    private Object getAttribute(String name) {
        if (name.equals("description")) return description;
        else if (name.equals("address")) return address;
        else if (name.equals("name")) return this.name;
        else if (attributes==null) return null;
        return attributes.get(name);
    }
    public final String toText() {
        return "name:" + escape(this.name) + "!lon:" + this.lon + "!lat:" + this.lat + "!desc:" + escape(this.description) + "!adr:" + escape(this.address) + "!phone:" + this.phone + "!zoom:" + this.zoom + "!sat:" + this.satellite;
    }
    private static String escape(String value) {
        return value == null ? null : value.replace('!', '\u0001');
    }
    public boolean equals(Object obj) {
        Place other = (Place)obj;
        // Compares projected positions rather than lon/lat, and ignores marker style.
        if (this.name.equals(other.name) && this.worldX == other.worldX && this.worldY == other.worldY && this.description.equals(other.description)) return true;
        return false;
    }
    public final Place copyAt(float lon, float lat) {
        Place p = new Place(lon, lat);
        // Copies display settings only; name, description and other text keep their defaults. The
        // copied bubble size replaces the one set by the constructor.
        p.copyFrom(this);
        return p;
    }
    private void copyFrom(Place source) {
        markerColor = source.markerColor;
        bubbleColor = source.bubbleColor;
        markerType = source.markerType;
        bubbleOffsetX = source.bubbleOffsetX;
        bubbleOffsetY = source.bubbleOffsetY;
        // The image is shared by reference with the source place.
        image = source.image;
        iconUrl = source.iconUrl;
        imageUrl = source.imageUrl;
        imageOffsetX = source.imageOffsetX;
        imageOffsetY = source.imageOffsetY;
        bubbleWidth = source.bubbleWidth;
        bubbleHeight = source.bubbleHeight;
    }
}
