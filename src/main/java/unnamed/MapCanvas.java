/*
 * Draws a pannable, zoomable tile map on a MIDP Canvas, taking tile images from the static
 * ImageCache2 cache and layering tracks, waypoints, a target arrow, a GPS fix marker, a scale bar
 * and status text on top. Positions are integer world coordinates: lonToX maps -180..180 degrees
 * onto 0..33554432, and latToY is a Mercator projection that puts the equator at 16777216 with
 * north at smaller values. Dividing world units by 2^zoomLevel gives screen pixels, so zoom 17 is
 * the coarsest level and 0 the finest. Key presses, pointer events and setFix only change centerX,
 * centerY, zoomLevel and related flags and then call repaint; paint rebuilds the whole view from
 * those fields. A thread started in the constructor runs run(), which clears status text, applies
 * deferred zooms and reloads tracks once the view has stopped moving.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as its own MenuListener through setListener, as the Runnable for its background thread,
 * and as the listener handed to ImageCache2.setListener in the constructor.
 */
public class MapCanvas extends Canvas implements ViewListener, MapListener, MenuListener, Runnable
{
  /**
   * Screen rectangle that paint clips to and lays the map out in, in pixels.
   */
  protected int viewLeft = 0;
  protected int viewTop = 0;
  protected int viewWidth = 0;
  protected int viewHeight = 0;
  private Image image = null;
  private String label = null;
  private static Float angleFloat = new Float(180);
  private static Float unitFloat = new Float(1);
  /**
   * Scratch buffers for drawImageTile, reallocated only when the source or destination tile size
   * changes, so repeated scaling allocates nothing.
   */
  private int rowPixels[] = null;
  private int outputPixels[] = null;
  private int columnIndex[] = null;
  /**
   * The current track's coordinates as (y, x) world pairs, read by fitToTracks when the track has
   * no waypoints.
   */
  private int pathPoints[] = null;
  /**
   * Recent valid fix positions as (y, x) world pairs, followed by -1 when the buffer is not full;
   * paint draws it as a green band.
   */
  public int[] recordedPath = null;
  private static int trackLimit = 100;
  /**
   * Number of pairs held in recordedPath; setFix writes the newest pair at this index and advances
   * it at most once per second of fix time.
   */
  private int trackCount = 0;
  private long lastFixTime = 0;
  /**
   * Place whose marker and bubble paint highlights; changed only through setSelected.
   */
  private Place selectedPoint = null;
  /**
   * Waypoints of the track last passed to setTrack; selectNext cycles through them and fitToTracks
   * frames them.
   */
  public Vector points = new Vector();
  /**
   * Extra places that findNearest draws and hit-tests along with the track waypoints.
   */
  public Vector overlayItems = new Vector();
  /**
   * World coordinates of the view center; the constructor replaces these starting values before
   * anything reads them.
   */
  protected int centerX = 8388608;
  protected int centerY = 8388608;
  private static int bufferLimit = 256;
  private static int tileSizeRequest = 128;
  /**
   * Static tile edge in pixels, shared by every instance; applyTileSize copies tileSizeRequest
   * into it.
   */
  private static int tileSize = 128;
  /**
   * Current zoom, kept between 0 and 17 by setZoom; one screen pixel covers 2^zoomLevel world
   * units.
   */
  private int zoomLevel = 17;
  private Font smallFont;
  /**
   * Chooses the low bit of the tile cache key, so map and satellite tiles are cached apart.
   */
  public boolean satelliteMode = false;
  private boolean showLatLon = false;
  private boolean dirtyFlag = false;
  private boolean showScaleBar = true;
  private boolean ready;
  private static int stateIdle = 0;
  private static int stateLoading = 1;
  private static int stateReady = 2;
  private static int stateError = 3;
  /**
   * Static source index, kept between 0 and 3 by setProvider; paint sets it to 4 briefly while
   * drawing the overlay layer.
   */
  private static int providerIndex = 0;
  private static int defaultMarkerSize = 20;
  /**
   * Zoom label shown by paint; set only when setZoom changes the level, so it stays empty until
   * the first zoom change.
   */
  private String zoomText = "";
  private double bearing;
  /**
   * Status text drawn near the bottom of the view; run clears it once statusTime is more than a
   * second old.
   */
  private String statusMessage = null;
  public LocationFix2 currentFix = null;
  private boolean needsRedraw;
  /**
   * Zoom level the preview box points at; recenterPreview commits it, and run also commits it a
   * second after the last key.
   */
  private int targetZoom = 17;
  /**
   * While true, the arrow keys move the preview box rather than the map, and paint outlines the
   * area the target zoom would show.
   */
  private boolean zoomPreview = false;
  private int previewX;
  private int previewY;
  
  /**
   * Allows drawing an enlarged part of a coarser cached tile while the wanted tile has no image
   * yet.
   */
  private boolean useParentTiles = true;
  
  /**
   * Time of the last handled key; 0 means no deferred zoom is waiting. Tile fallback is skipped
   * within a second of a key press.
   */
  private long lastKeyTime = 0;
  private long statusTime = 0;
  /**
   * Place that drawTarget points to and measures to; selectNext sets it to the newly selected
   * waypoint.
   */
  private Place targetPoint = null;
  /**
   * While true, the next key is turned into a menu number and passed to
   * listener.handleMenuCommand, and drawHelp shows the help box.
   */
  private boolean menuOpen = false;
  /**
   * While true, every fix recenters the map; any arrow-key pan sets it to false.
   */
  private boolean autoCenter = true;
  /**
   * recordingTrack sends valid fixes to currentTrack.onFix unless trackPaused is set; menu command
   * 4 starts and stops recording.
   */
  public boolean recordingTrack = false;
  private boolean trackPaused = false;
  private static Font titleFont;
  private static Font baseFont = null;
  private static Font largeFont = null;
  private static int fontHeight;
  private boolean fullscreen = true;
  private static int statusOk = 0;
  private static int statusWarn = 1;
  private static int statusError = 2;
  /**
   * Tracks whose coordinates and waypoints are drawn; setTrack empties it before adding its one
   * track.
   */
  private Vector tracks = new Vector();
  private Vector pendingPoints;
  private static int unusedCount;
  public Track currentTrack;
  private String trackName;
  /**
   * Footer names indexed by providerIndex; paint only shows a name when the index is below the
   * array length.
   */
  private static String[] providerNames = new String[] { "Google", "MSN", "Ask.com", "Yahoo" };
  private boolean showLoadedSize;
  private int extraParam;
  /**
   * When set, paint draws every tile cell a second time from source 4 on top of the base layer,
   * and hands this object to ImageCache2 as customSource.
   */
  private CoordinateFormatter activeOverlay;
  /**
   * Receives menu numbers and supplies the help lines; the constructor points it at this canvas.
   */
  private MenuListener listener;
  private boolean initialized;
  private boolean running;
  private String[] helpLines;
  private static int labelHeight = 20;
  private static int buttonsRight = 30;
  /**
   * Last pointer position; pointerDragged pans by the difference from it and then updates it.
   */
  private int dragStartX;
  private int dragStartY;
  /**
   * Per button, the left edge and width recorded by drawButton at the last paint, for hitButton to
   * test taps against.
   */
  private int[][] buttonBounds;
  /**
   * Center and zoom seen at the previous idle check, plus the time the view last moved; run
   * compares them to spot three still seconds.
   */
  private int lastCenterX;
  private int lastCenterY;
  private int lastZoom;
  private long idleStartTime;
  /**
   * Gate objects that receive every key in keyPressed, checked for duplicates by addListener.
   */
  private Vector listeners;
  
  
  /**
   * Builds the canvas in full-screen mode, reads its size, sets the starting center, creates the
   * fonts, sizes place bubbles to half the width and a third of the height, then starts the tile
   * cache and the polling thread.
   */
  public MapCanvas()
  {
    this.showLoadedSize = true;
    this.extraParam = -1;
    this.initialized = false;
    this.running = true;
    this.helpLines = new String[] { "Extended Menu:", "'1' Enable/Dis Lat/Lon", "'2' Enable Scale Bar", "'3' Center to GPS pos (GPS)", "'4' Record (GPS)", "'5' Pause", "'6' Do not use network" };
    this.dragStartX = 0;
    this.dragStartY = 0;
    this.buttonBounds = new int[5][2];
    this.lastCenterX = -1;
    this.lastCenterY = -1;
    this.lastZoom = 0;
    this.idleStartTime = 0;
    this.listeners = new Vector();
    setFullScreenMode(true);
    // initialized was set to false a few lines above, so this block always runs once during
    // construction; the flag then keeps init from repeating it.
    if (!this.initialized)
    {
      this.viewWidth = getWidth();
      this.viewHeight = getHeight();
      this.centerX = 16994944;
      this.centerY = 11543168;
      this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      baseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      
      Place.defaultBubbleWidth = this.viewWidth / 2;
      Place.defaultBubbleHeight = this.viewHeight / 3;
      ImageCache2.setListener(this);
      ImageCache2.start();
      // running is already true at this point, so the thread enters its loop at once; setListener
      // follows because paint reads listener for the help lines.
      new Thread(this).start();
      this.initialized = true;
      setListener(this);
      
      showStatus("Use 1 and 3 to zoom/unzoom");
    }
  }
  
  public final void setListener(MenuListener menuListener)
  {
    this.listener = menuListener;
  }
  
  /**
   * Repeats the constructor's start-up, but because the constructor sets initialized this has no
   * effect on a constructed canvas.
   */
  private void init()
  {
    if (!this.initialized)
    {
      this.viewWidth = getWidth();
      this.viewHeight = getHeight();
      this.centerX = 16994944;
      this.centerY = 11543168;
      this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      baseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      
      Place.defaultBubbleWidth = this.viewWidth / 2;
      Place.defaultBubbleHeight = this.viewHeight / 3;
      ImageCache2.setListener(this);
      ImageCache2.start();
      new Thread(this).start();
      this.initialized = true;
      setListener(this);
      
      showStatus("Use 1 and 3 to zoom/unzoom");
    }
  }
  
  private int getCenterX()
  {
    return this.centerX;
  }
  
  private int getCenterY()
  {
    return this.centerY;
  }
  
  private void setViewBounds(int left, int top, int width, int height)
  {
    this.viewLeft = left;
    this.viewTop = top;
    this.viewWidth = width;
    this.viewHeight = height;
  }
  
  public final int getZoom()
  {
    return this.zoomLevel;
  }
  
  /**
   * Clamps the level to 0..17. A real change rebuilds the label, for example level 15 shows
   * "Zoom:2", calls ImageCache2.clearSync and sets targetZoom equal so no deferred zoom is left.
   * The preview ends in every case, changed or not.
   */
  public final void setZoom(int zoom)
  {
    if (zoom < 0) {
      zoom = 0;
    }
    if (zoom > 17) {
      zoom = 17;
    }
    if (zoom != this.zoomLevel)
    {
      this.zoomLevel = zoom;
      this.zoomText = new StringBuffer().append("Zoom:").append(17 - this.zoomLevel).toString();
      ImageCache2.clearSync();
      
      this.targetZoom = this.zoomLevel;
    }
    this.zoomPreview = false;
  }
  
  private static int getMaxImages()
  {
    return ImageCache2.maxImages;
  }
  
  private void setTileSize(int size)
  {
    tileSizeRequest = size;
    applyTileSize(true);
  }
  
  /**
   * Sizes the image cache for the current view. With a 240x320 view and 128-pixel tiles there are
   * 240/128+2 = 3 columns and 320/128+2 = 4 rows, so visibleCount is 3*4*2 = 24, and the cache
   * limit is raised to at least that.
   */
  public final void applyTileSize(boolean unused)
  {
    ImageCache2.useProxy = true;
    tileSize = tileSizeRequest;
    ImageCache2.directFetch = true;
    int bufferSize = ImageCache2.maxImages;
    int columns = this.viewWidth / tileSize + 2;
    int rows = this.viewHeight / tileSize + 2;
    // The shift binds more loosely than the multiplication, so this is the cell count times two.
    int visibleCount = (columns * rows << 1);
    if (DeviceUtil.debug) {
      System.out.println(new StringBuffer().append("Set buffer size:").append(bufferSize).append(" Nb Vis:").append(visibleCount).toString());
    }
    if (visibleCount > bufferSize) {
      bufferSize = visibleCount;
    }
    ImageCache2.setMaxImages(bufferSize);
    // Without the record store the visible count equals the whole cache limit; with it, only the
    // cells counted for the screen.
    if (!ImageCache2.useRms) {
      ImageCache2.setVisibleCount(bufferSize);
    } else {
      ImageCache2.setVisibleCount(visibleCount);
    }
  }
  
  private static boolean isTileLoading()
  {
    return ImageCache2.useProxy;
  }
  
  /**
   * Same sizing as applyTileSize from a given starting limit, without changing tileSize or the
   * fetch flags.
   */
  private void allocateBuffer(int bufferSize)
  {
    int columns = this.viewWidth / tileSize + 2;
    int rows = this.viewHeight / tileSize + 2;
    int visibleCount = columns * rows << 1;
    if (DeviceUtil.debug) {
      System.out.println(new StringBuffer().append("Set buffer size:").append(bufferSize).append(" Nb Vis:").append(visibleCount).toString());
    }
    if (visibleCount > bufferSize) {
      bufferSize = visibleCount;
    }
    ImageCache2.setMaxImages(bufferSize);
    if (!ImageCache2.useRms) {
      ImageCache2.setVisibleCount(bufferSize);
    } else {
      ImageCache2.setVisibleCount(visibleCount);
    }
  }
  
  private void setActiveOverlay(CoordinateFormatter overlay)
  {
    this.activeOverlay = overlay;
  }
  
  private CoordinateFormatter getActiveOverlay()
  {
    return this.activeOverlay;
  }
  
  /**
   * Checks once a second: it clears the status after a second and applies a pending zoom a second
   * after the last key. After 3 seconds with an unchanged center and zoom, it reloads tracks
   * whose refreshOnStop is 1. Exceptions are printed and the loop goes on until stopRunning.
   */
  public void run()
  {
    this.running = true;
    while (this.running) {
      try
      {
        Thread.sleep(1000L);
        if ((this.statusTime != 0L) && (System.currentTimeMillis() - this.statusTime > 1000L))
        {
          this.statusTime = 0L;
          this.statusMessage = null;
          repaint();
        }
        // Deferred zoom: once a second has passed since the last key, a pending targetZoom is
        // applied through setZoom, which keeps the current center; recenterPreview is the path
        // that also moves to the box.
        if ((this.lastKeyTime != 0L) && (System.currentTimeMillis() - this.lastKeyTime > 1000L))
        {
          this.lastKeyTime = 0L;
          if (this.targetZoom != this.zoomLevel) {
            setZoom(this.targetZoom);
          }
          repaint();
        }
        // Idle detection: while center and zoom match the previous pass, the timer runs; after
        // more than 3 s, tracks with refreshOnStop 1 reload once and idleStartTime drops to 0
        // until the view moves again.
        if ((this.centerX == this.lastCenterX) && (this.centerY == this.lastCenterY) && (this.lastZoom == this.zoomLevel))
        {
          if ((this.idleStartTime != 0L) && (System.currentTimeMillis() - this.idleStartTime > 3000L))
          {
            this.idleStartTime = 0L;
            Enumeration e = this.tracks.elements();
            while (e.hasMoreElements())
            {
              Track track;
              if ((track = (Track)e.nextElement()).refreshOnStop == 1) {
                track.reload(this);
              }
            }
            for (int i = 0; i < this.listeners.size(); i++) {
              this.listeners.elementAt(i);
            }
          }
        }
        else
        {
          // Any movement restarts the idle clock, so reloading waits for the map to stay still.
          this.idleStartTime = System.currentTimeMillis();
        }
        // Snapshot taken every pass, so the next pass compares against the state one second
        // earlier.
        this.lastCenterX = this.centerX;
        this.lastCenterY = this.centerY;
        this.lastZoom = this.zoomLevel;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }
  
  /**
   * Stops the tile cache; the loop ends after its current one-second sleep because running is read
   * at the top of each pass.
   */
  private void stopRunning()
  {
    ImageCache2.stop();
    this.running = false;
  }
  
  /**
   * Drops the points, paths, target and name taken from a track; tracks itself is left to the
   * caller.
   */
  private void clearOverlays()
  {
    this.points = new Vector();
    this.pathPoints = null;
    this.recordedPath = null;
    this.targetPoint = null;
    this.trackName = null;
  }
  
  /**
   * The selected point is checked first. Later places need a strictly smaller distance, so a tie
   * keeps the selection. Places without a listener get this canvas. With keepSelection true,
   * markers are still drawn and the current selection is returned.
   */
  private Place findNearest(Graphics g, int x, int y, int zoom, int bestDistance, boolean keepSelection)
  {
    Place nearest = null;
    if (this.selectedPoint != null)
    {
      // distanceTo is measured in Place's own terms at the given zoom; only values strictly below
      // bestDistance count as hits.
      int distance = this.selectedPoint.distanceTo(x, y, zoom);
      if (distance < bestDistance)
      {
        nearest = this.selectedPoint;
        bestDistance = distance;
      }
    }
    Enumeration trackEnum = this.tracks.elements();
    while (trackEnum.hasMoreElements())
    {
      Track track = (Track)trackEnum.nextElement();
      Enumeration waypointEnum = track.getWaypoints().elements();
      while (waypointEnum.hasMoreElements())
      {
        Place place;
        if ((place = (Place)waypointEnum.nextElement()).listener == null) {
          place.setListener(this);
        }
        // paint passes a Graphics and gets every marker drawn on the way; pointerPressed passes
        // null to hit-test only.
        if (g != null) {
          place.drawMarker(g, this);
        }
        int distance;
        if ((!keepSelection) && ((distance = place.distanceTo(x, y, zoom)) < bestDistance))
        {
          bestDistance = distance;
          nearest = place;
        }
      }
    }
    Enumeration overlayEnum = this.overlayItems.elements();
    while (overlayEnum.hasMoreElements())
    {
      Place place;
      if ((place = (Place)overlayEnum.nextElement()).listener == null) {
        place.setListener(this);
      }
      if (g != null) {
        // Overlay items get the view geometry explicitly rather than this canvas.
        place.drawMarkerAt(g, this.centerX, this.centerY, this.viewLeft, this.viewTop, this.viewWidth, this.viewHeight, zoom);
      }
      int distance;
      if ((!keepSelection) && ((distance = place.distanceTo(x, y, zoom)) < bestDistance))
      {
        bestDistance = distance;
        nearest = place;
      }
    }
    if (keepSelection) {
      nearest = this.selectedPoint;
    }
    return nearest;
  }
  
  public void sizeChanged(int width, int height)
  {
    this.viewWidth = width;
    this.viewHeight = height;
  }
  
  /**
   * Rebuilds the whole view: tiles, status lines, tracks, target arrow, markers, footer, scale
   * bar, fix, preview box, help box and buttons, in that order, so later items are drawn over
   * earlier ones.
   */
  public void paint(Graphics g)
  {
    // The caller's clip is saved here and put back at the end, because all drawing below is
    // clipped to the view rectangle.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    
    g.setClip(this.viewLeft, this.viewTop, this.viewWidth, this.viewHeight);
    // At the coarsest level the view is cleared to black before the tiles are drawn.
    if (this.zoomLevel == 17)
    {
      g.setColor(0);
      g.fillRect(this.viewLeft, this.viewTop, this.viewWidth, this.viewHeight);
    }
    // fontHeight is static and taken from the current font on each paint; the text layout below
    // stacks lines with it.
    fontHeight = g.getFont().getHeight();
    
    int footerY = this.viewHeight - fontHeight - fontHeight - 10;
    
    // leftX and topY are the world position of the view's top-left corner in pixels at this zoom.
    // For example centerX 16777216 at zoom 10 is pixel 16384, and with a 240-pixel view leftX is
    // 16264.
    int scale = 1 << this.zoomLevel;
    int leftX = this.centerX / scale - this.viewWidth / 2;
    int topY = this.centerY / scale - this.viewHeight / 2;
    // Adding tileSize before the second modulo keeps the remainder between 0 and tileSize-1 even
    // for negative topY. With topY 300 and 128-pixel tiles the first row starts 44 pixels above
    // the view top; with topY -30 it starts 98 pixels above.
    int tileY = this.viewTop - (topY % tileSize + tileSize) % tileSize;
    
    int worldY = topY;
    // do-while loops draw at least one row and one column, and continue while the next tile starts
    // left of viewWidth or above viewHeight.
    do
    {
      int tileX = this.viewLeft - (leftX % tileSize + tileSize) % tileSize;
      int worldX = leftX;
      do
      {
        // drawTileOrPlaceholder reads the static providerIndex for its cache key, so the overlay
        // pass sets it to 4, giving keys 8 or 9, and it is restored before the next cell.
        int savedProvider = providerIndex;
        ImageCache2.customSource = this.activeOverlay;
        // A base tile is drawn when there is no overlay or the overlay reports isValid; otherwise
        // only the overlay layer appears.
        if ((this.activeOverlay == null) || (this.activeOverlay.isValid())) {
          drawTileOrPlaceholder(g, tileX, tileY, worldX, worldY, this.zoomLevel, false);
        }
        if (this.activeOverlay != null)
        {
          providerIndex = 4;
          drawTileOrPlaceholder(g, tileX, tileY, worldX, worldY, this.zoomLevel, true);
        }
        providerIndex = savedProvider;
        tileX += tileSize;
        worldX += tileSize;
      } while (tileX < this.viewWidth);
      tileY += tileSize;
      worldY += tileSize;
    } while (tileY < this.viewHeight);
    
    g.setFont(baseFont);
    // The queue length is shown only while the network is allowed; when it is blocked a fixed
    // notice takes its place.
    if (!ImageCache2.securityBlocked)
    {
      int toLoad;
      if ((toLoad = ImageCache2.countQueued()) > 0) {
        drawOutlinedText(g, new StringBuffer().append(" To load:").append(toLoad).toString(), 10 + this.viewLeft, 1 + this.viewTop);
      }
    }
    else
    {
      drawOutlinedText(g, "Network disabled", 10 + this.viewLeft, 1 + this.viewTop);
    }
    int textY = this.viewTop + 1 + fontHeight + 2;
    
    drawOutlinedText(g, this.zoomText, 10 + this.viewLeft, textY);
    textY += fontHeight + 1;
    if (this.showLatLon)
    {
      drawOutlinedText(g, new StringBuffer().append("Lon:").append(formatCoordinate(true, xToLon(this.centerX), true)).toString(), this.viewLeft, textY);
      textY += fontHeight + 1;
      drawOutlinedText(g, new StringBuffer().append("Lat:").append(formatCoordinate(false, yToLat(this.centerY), true)).toString(), this.viewTop, textY);
      textY += fontHeight + 1;
    }
    // Each track's coordinates are drawn in blue (0x0000FF) and the recorded fix path in green
    // (0x00FF00), both through drawPolyline with the same top-left offset as the tiles.
    Enumeration e = this.tracks.elements();
    while (e.hasMoreElements())
    {
      int[] coords;
      if ((coords = ((Track)e.nextElement()).getCoords()) != null) {
        drawPolyline(g, coords, leftX, topY, scale, 255);
      }
    }
    if (this.recordedPath != null) {
      drawPolyline(g, this.recordedPath, leftX, topY, scale, 65280);
    }
    drawTarget(g);
    
    Place place;
    // A radius of 20 around the center picks the place to highlight. On touch devices
    // keepSelection is true, so the place chosen by a tap stays selected while the map moves.
    if ((place = findNearest(g, this.centerX, this.centerY, this.zoomLevel, 20, hasPointerEvents())) != null)
    {
      place.drawMarker(g, this);
      place.drawBubble(g, this);
      setSelected(place);
    }
    else
    {
      setSelected(null);
    }
    g.setFont(baseFont);
    measureWidth(g, footerY);
    if (providerIndex < providerNames.length) {
      g.getFont().stringWidth(providerNames[providerIndex]);
    }
    if (providerIndex < providerNames.length)
    {
      g.setColor(10526880);
      drawOutlinedText(g, providerNames[providerIndex], 1, footerY);
    }
    int lineY = footerY - fontHeight;
    // Scale bar: step grows by tens until the view spans at most 10 steps, then doubles when more
    // than 4 fit or halves when exactly 1 fits. For 3500 m across 240 pixels step is 1000 and the
    // bar is 1000*240/3500 = 68 pixels labelled "1 km"; 7000 m gives "2 km"; 1500 m gives "500 m".
    if (this.showScaleBar)
    {
      int viewMeters = toMeters(this.viewWidth);
      int step = 1;
      while (viewMeters / step > 10) {
        step *= 10;
      }
      int quotient;
      if ((quotient = viewMeters / step) > 4) {
        step <<= 1;
      } else if (quotient == 1) {
        step /= 2;
      }
      int barWidth = step * this.viewWidth / viewMeters;
      
      String unit = null;
      if (step < 1000)
      {
        unit = " m";
      }
      else
      {
        unit = " km";
        step /= 1000;
      }
      g.setColor(16777215);
      g.fillRect(0, lineY + fontHeight - 4, barWidth + 2, 5);
      g.setColor(16711680);
      g.fillRect(1, lineY + fontHeight - 3, barWidth, 3);
      
      drawOutlinedText(g, new StringBuffer().append(step).append(unit).toString(), 1, lineY - 4);
      
      lineY -= fontHeight;
    }
    if (this.trackName != null) {
      drawOutlinedText(g, this.trackName, 1, lineY);
    }
    if (this.currentFix != null) {
      drawFix(g, this.currentFix, this.centerX, this.centerY, this.viewWidth, this.viewHeight, this.zoomLevel);
    }
    // The preview box is the view divided by 2^|zoomLevel - targetZoom|. Going from zoom 10 to
    // target 8 in a 240x320 view gives a ratio of 4 and a 60x80 box around previewX, previewY,
    // drawn twice one pixel apart as a dark outline and a light one.
    int ratio;
    if (this.zoomPreview)
    {
      if (this.zoomLevel > this.targetZoom) {
        ratio = 1 << this.zoomLevel - this.targetZoom;
      } else {
        ratio = 1 << -this.zoomLevel + this.targetZoom;
      }
      g.setColor(0);
      int boxWidth = this.viewWidth / ratio;
      int boxHeight = this.viewHeight / ratio;
      g.drawRect(this.viewLeft + this.previewX - 1 - boxWidth / 2, this.viewTop + this.previewY - 1 - boxHeight / 2, boxWidth, boxHeight);
      g.setColor(1048575);
      g.drawRect(this.viewLeft + this.previewX - boxWidth / 2, this.viewTop + this.previewY - boxHeight / 2, boxWidth, boxHeight);
    }
    if (this.statusMessage != null) {
      drawLabelBox(g, this.statusMessage, 10, this.viewHeight - 50, 0, 16777215);
    }
    if (DeviceUtil.debug) {
      drawOutlinedText(g, new StringBuffer().append("Mem:").append(Runtime.getRuntime().freeMemory()).toString(), 0, 90);
    }
    g.setFont(this.smallFont);
    if (this.listener != null) {
      drawHelp(g, this.listener.getHelpLines());
    }
    g.setFont(baseFont);
    if (hasPointerEvents()) {
      drawButtons(g);
    }
    // Bytes fetched so far: up to 900 KB shown in KB, above that in MB with two decimals. 1536 KB
    // gives 1536*100/1024 % 100 = 50, so "1.50 Mb"; 1050 KB gives a remainder of 2, padded to
    // "1.02 Mb".
    if (this.showLoadedSize)
    {
      int kilobytes;
      String loadedText;
      if ((kilobytes = ImageCache2.bytesLoaded / 1024) > 900) {
        loadedText = kilobytes / 1024 + (kilobytes * 100 / 1024 % 100 < 10 ? ".0" : ".") + kilobytes * 100 / 1024 % 100 + " Mb";
      } else {
        loadedText = kilobytes + " Kb";
      }
      drawOutlinedText(g, loadedText, 10, textY);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  private static void noopF() {}
  
  private static void noopG() {}
  
  private void measureWidth(Graphics g, int y)
  {
    getWidth();
  }
  
  /**
   * Converts a length in screen pixels at the current zoom to meters: pixels times 2^zoomLevel
   * world units, times a fixed factor, times the cosine of the latitude found at centerY plus
   * zoomLevel times half the view height. The result is truncated to int.
   */
  private int toMeters(int pixels)
  {
    return (int)(1.194302913224441D * Math.cos(Math.toRadians(yToLat(this.centerY + this.zoomLevel * (this.viewHeight / 2)))) * (pixels * (1 << this.zoomLevel)));
  }
  
  /**
   * Estimates vector length without a square root, as min(max*256, (dx+dy)*179) * 354 / 512, since
   * 65536/666 is 98 in integer division. (3, 4) gives min(1024, 1253) * 354 / 512 = 708 and (10,
   * 0) gives 1237, so the result is about 124 times the true length.
   */
  private static int approxDistance(int dx, int dy)
  {
    long diagonalWeight = 179L;
    
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    long maxScaled = (dx > dy ? dx : dy) << 8;
    long sumScaled = (dx + dy) * diagonalWeight;
    
    return (int)((maxScaled < sumScaled ? maxScaled : sumScaled) * (256L + 65536L / (1024L - 2L * diagonalWeight)) / 512L);
  }
  
  /**
   * Draws the (y, x) world pairs in coords as a thick band, stopping at the array end or at the
   * first pair whose y is -1. Each point is turned into screen pixels with the same scale and
   * top-left offset that paint uses for tiles.
   */
  private void drawPolyline(Graphics g, int[] coords, int leftX, int topY, int scale, int color)
  {
    int prevX = 0;
    int prevY = 0;
    g.setColor(color);
    for (int i = 0; (i < coords.length) && (coords[i] != -1); i += 2)
    {
      int x = coords[(i + 1)] / scale - leftX;
      int y = coords[i] / scale - topY;
      if (i > 0)
      {
        int dy = prevY - y;
        int dx = prevX - x;
        
        // approximated segment length, used to offset both edges of the thick line
        long diagonalWeight = 179L;
        
        if (dx < 0) {
          dx = -dx;
        }
        if (dy < 0) {
          dy = -dy;
        }
        long maxScaled = (dx > dy ? dx : dy) << 8;
        long sumScaled = (dx + dy) * diagonalWeight;
        
        int length = (int)((maxScaled < sumScaled ? maxScaled : sumScaled) * (256L + 65536L / (1024L - 2L * diagonalWeight)) / 512L);
        // A zero length would make the divisions below fail, so it is replaced by 256.
        if (length == 0) {
          length = 256;
        }
        // Segments whose estimate reaches 65536, about 530 pixels along an axis, are not drawn.
        if (length < 65536)
        {
          // The offset is the perpendicular (dy, -dx) scaled by 512 over the estimated length. A
          // 10-pixel horizontal segment has length 1237, so offsetY is -5120/1237 = -4 and offsetX
          // is 0, giving a band about 8 pixels thick made of two triangles.
          int offsetX = (y - prevY << 1 << 8) / length;
          int offsetY = (-(x - prevX) << 1 << 8) / length;
          g.fillTriangle(prevX - offsetX, prevY - offsetY, x - offsetX, y - offsetY, x + offsetX, y + offsetY);
          g.fillTriangle(prevX - offsetX, prevY - offsetY, prevX + offsetX, prevY + offsetY, x + offsetX, y + offsetY);
        }
      }
      prevX = x;
      prevY = y;
    }
  }
  
  /**
   * Centers the text horizontally on the full canvas width with y as its top edge, over a rounded
   * box with 2 pixels of padding filled with background and outlined with foreground.
   */
  private void drawLabelBox(Graphics g, String text, int x, int y, int foreground, int background)
  {
    int textWidth = g.getFont().stringWidth(text);
    int textHeight = g.getFont().getHeight();
    int left = (getWidth() - textWidth) / 2;
    
    g.setColor(background);
    g.fillRoundRect(left - 2, y - 2, textWidth + 4, textHeight + 4, 5, 5);
    
    g.setColor(foreground);
    g.drawRoundRect(left - 2, y - 2, textWidth + 4, textHeight + 4, 5, 5);
    
    g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Scales a square of srcSize pixels at (srcX, srcY) in image to dstSize pixels at (x, y) by
   * nearest neighbour, one row at a time through getRGB and drawRGB. The three scratch arrays are
   * reused across calls.
   */
  private void drawImageTile(Graphics g, Image image, int x, int y, int srcX, int srcY, int srcSize, int dstSize)
  {
    if (DeviceUtil.debug) {
      System.out.println(new StringBuffer().append("size:").append(srcX).append(" ").append(srcY).append(" ").append(srcSize).toString());
    }
    // A 1-pixel-wide image is drawn as nothing.
    if (image.getWidth() == 1) {
      return;
    }
    if ((this.rowPixels == null) || (this.rowPixels.length != srcSize)) {
      this.rowPixels = new int[srcSize];
    }
    if ((this.outputPixels == null) || (this.outputPixels.length != dstSize)) {
      this.outputPixels = new int[dstSize];
    }
    if ((this.columnIndex == null) || (this.columnIndex.length != dstSize)) {
      this.columnIndex = new int[dstSize];
    }
    // Destination column to source column: with a 32-pixel source and 128-pixel output, col*32/128
    // repeats each source column 4 times.
    for (int col = 0; col < dstSize; col++) {
      this.columnIndex[col] = (col * srcSize / dstSize % srcSize);
    }
    int lastSrcRow = -1;
    for (int row = 0; row < dstSize; row++) {
      // Rows outside 0..viewHeight are skipped, and a source row is read again only when the
      // mapped row changes, so enlarged rows reuse outputPixels.
      if ((y + row >= 0) && (y + row < this.viewHeight))
      {
        int srcRow;
        if ((srcRow = srcY + row * srcSize / dstSize) != lastSrcRow)
        {
          image.getRGB(this.rowPixels, 0, srcSize, srcX, srcRow, srcSize, 1);
          lastSrcRow = srcRow;
          for (int col = 0; col < dstSize; col++) {
            this.outputPixels[col] = this.rowPixels[this.columnIndex[col]];
          }
        }
        try
        {
          // When the tile starts left of the screen, the first -x pixels are skipped through the
          // array offset and the row is drawn from x = 0 with dstSize + x pixels.
          if (x < 0) {
            g.drawRGB(this.outputPixels, -x, dstSize, 0, y + row, dstSize + x, 1, false);
          } else {
            g.drawRGB(this.outputPixels, 0, dstSize, x, y + row, dstSize, 1, false);
          }
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * Draws one tile at screen (x, y) for world position (worldX, worldY). The cache key is the satellite
   * bit plus provider times two, so provider 2 in satellite mode gives 5.
   */
  private void drawTile(Graphics g, int x, int y, int worldX, int worldY, int zoom)
  {
    // Snaps the world position down to its tile origin with a plain remainder, without the
    // negative correction that drawTileOrPlaceholder applies.
    int tileX = worldX - worldX % tileSize;
    int tileY = worldY - worldY % tileSize;
    int cacheKey = (!this.satelliteMode ? 0 : 1) + (providerIndex << 1);
    
    ImageCache2 entry;
    ImageCache2 requestedEntry = entry = ImageCache2.getImage(tileX, tileY, zoom, cacheKey, tileSize);
    int offsetX = 0;
    int offsetY = 0;
    int size = tileSize;
    int level = zoom;
    int parentX = tileX;
    int parentY = tileY;
    if ((this.useParentTiles) && (System.currentTimeMillis() - this.lastKeyTime > 1000L))
    {
      // fall back to a loaded tile of a coarser zoom level and scale it up
      for (; ((entry == null) || (entry.image == null)) && (level < 17) && (size > 1); size = size / 2)
      {
        // Each pass moves one level coarser: the coordinates halve, the offset inside the parent
        // is the previous offset halved plus the halved origin's remainder, and size halves after
        // the body. With 128-pixel tiles and tileX 384, the first pass gives parent 128, offset
        // 64, size 64; the second gives parent 0, offset 96, size 32.
        level++;
        int halfX = parentX / 2;
        int halfY = parentY / 2;
        offsetX = offsetX / 2 + halfX % tileSize;
        offsetY = offsetY / 2 + halfY % tileSize;
        parentX = halfX / tileSize * tileSize;
        parentY = halfY / tileSize * tileSize;
        ImageCache2 parentEntry;
        // obtainImage is called with false, and the search keeps the last entry found while
        // climbing, stopping at the first one with an image, at level 17, or when size reaches 1.
        if ((parentEntry = ImageCache2.obtainImage(parentX, parentY, level, cacheKey, tileSize, false)) != null) {
          entry = parentEntry;
        }
      }
      // The enlarged part of the parent replaces the tile only when the requested entry has no
      // image of its own.
      if ((requestedEntry.image == null) && (entry != null) && (entry.image != null))
      {
        drawImageTile(g, entry.image, x, y, offsetX, offsetY, size, tileSize);
        return;
      }
    }
    if ((entry != null) && (entry.image != null))
    {
      g.drawImage(entry.image, x, y, Graphics.TOP | Graphics.LEFT);
      if (DeviceUtil.debug) {
        drawOutlinedText(g, new StringBuffer().append("").append(ImageCache2.cacheCount).toString(), x, y);
      }
      // An entry in state 4 has its image covered by a dark red rectangle (0x800000) with "NOT
      // AVAILABLE".
      if (entry.state == 4)
      {
        g.setColor(8388608);
        g.fillRect(x, y, tileSize, tileSize);
        
        drawOutlinedText(g, "NOT AVAILABLE", x + 50, y + tileSize / 2);
      }
      if ((DeviceUtil.debug) && (entry.errorInfo != null))
      {
        g.setColor(16711680);
        
        g.drawString(entry.errorInfo, x, y + 10, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append("id:").append(entry.rmsRecordId).append(" ").append(entry.state).toString(), x, y + 20, Graphics.TOP | Graphics.LEFT);
        return;
      }
    }
    else
    {
      // Without an image the cell is filled black in satellite mode and white otherwise, gray
      // (0x808080) when the entry is in state 2, then crossed and edged on its top and left in
      // red, with "Loading..." for state 2.
      if (this.satelliteMode) {
        g.setColor(0, 0, 0);
      } else {
        g.setColor(255, 255, 255);
      }
      if ((entry != null) && (entry.state == 2)) {
        g.setColor(8421504);
      }
      g.fillRect(x, y, tileSize, tileSize);
      g.setColor(255, 0, 0);
      g.drawLine(x, y, x + tileSize, y + tileSize);
      g.drawLine(x, y + tileSize, x + tileSize, y);
      
      g.drawLine(x, y, x + tileSize, y);
      g.drawLine(x, y, x, y + tileSize);
      if ((entry != null) && (entry.state == 2)) {
        drawOutlinedText(g, "Loading...", x + 50, y + tileSize / 2);
      }
    }
  }
  
  /**
   * Same drawing as drawTile with two changes: overlay cells skip the unavailable cover and the
   * placeholder, so the base layer below stays visible, and an entry used for an enlarged fallback
   * has its state set to 1.
   */
  private void drawTileOrPlaceholder(Graphics g, int x, int y, int worldX, int worldY, int zoom, boolean overlay)
  {
    // The extra tileSize keeps the remainder non-negative, so negative positions snap downward:
    // worldX -10 with 128-pixel tiles gives remainder 118 and tileX -128.
    int tileX = worldX - (worldX % tileSize + tileSize) % tileSize;
    int tileY = worldY - (worldY % tileSize + tileSize) % tileSize;
    int cacheKey = (!this.satelliteMode ? 0 : 1) + (providerIndex << 1);
    
    ImageCache2 entry;
    ImageCache2 requestedEntry = entry = ImageCache2.getImage(tileX, tileY, zoom, cacheKey, tileSize);
    int offsetX = 0;
    int offsetY = 0;
    int size = tileSize;
    int level = zoom;
    int parentX = tileX;
    int parentY = tileY;
    if ((this.useParentTiles) && (System.currentTimeMillis() - this.lastKeyTime > 1000L))
    {
      // fall back to a loaded tile of a coarser zoom level and scale it up
      for (; ((entry == null) || (entry.image == null)) && (level < 17) && (size > 1); size = size / 2)
      {
        level++;
        int halfX = parentX / 2;
        int halfY = parentY / 2;
        offsetX = offsetX / 2 + halfX % tileSize;
        offsetY = offsetY / 2 + halfY % tileSize;
        parentX = halfX / tileSize * tileSize;
        parentY = halfY / tileSize * tileSize;
        ImageCache2 parentEntry;
        if ((parentEntry = ImageCache2.obtainImage(parentX, parentY, level, cacheKey, tileSize, false)) != null) {
          entry = parentEntry;
        }
      }
      if ((requestedEntry.image == null) && (entry != null) && (entry.image != null))
      {
        drawImageTile(g, entry.image, x, y, offsetX, offsetY, size, tileSize);
        entry.state = 1;
        return;
      }
    }
    if ((entry != null) && (entry.image != null))
    {
      g.drawImage(entry.image, x, y, Graphics.TOP | Graphics.LEFT);
      if (DeviceUtil.debug) {
        drawOutlinedText(g, new StringBuffer().append("").append(ImageCache2.cacheCount).toString(), x, y);
      }
      if ((entry.state == 4) && (!overlay))
      {
        g.setColor(8388608);
        g.fillRect(x, y, tileSize, tileSize);
        
        drawOutlinedText(g, "NOT AVAILABLE", x + 50, y + tileSize / 2);
      }
      if ((DeviceUtil.debug) && (entry.errorInfo != null))
      {
        g.setColor(16711680);
        
        g.drawString(entry.errorInfo, x, y + 10, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append("id:").append(entry.rmsRecordId).append(" ").append(entry.state).toString(), x, y + 20, Graphics.TOP | Graphics.LEFT);
        return;
      }
    }
    else if (!overlay)
    {
      if (this.satelliteMode) {
        g.setColor(0, 0, 0);
      } else {
        g.setColor(255, 255, 255);
      }
      if ((entry != null) && (entry.state == 2)) {
        g.setColor(8421504);
      }
      g.fillRect(x, y, tileSize, tileSize);
      g.setColor(255, 0, 0);
      g.drawLine(x, y, x + tileSize, y + tileSize);
      g.drawLine(x, y + tileSize, x + tileSize, y);
      
      g.drawLine(x, y, x + tileSize, y);
      g.drawLine(x, y, x, y + tileSize);
      if ((entry != null) && (entry.state == 2)) {
        drawOutlinedText(g, "Loading...", x + 50, y + tileSize / 2);
      }
    }
  }
  
  /**
   * Writes a hemisphere letter, whole degrees, a degree sign, whole minutes, an apostrophe, whole
   * seconds and two digits of hundredths of a second. The letter is E or N only for values above
   * zero, so 0 gets W or S. 2.75 as longitude gives "E 2°45'0.00" and -10.25 as latitude gives "S
   * 10°15'0.00".
   */
  private static String formatCoordinate(boolean longitude, float degrees, boolean unused)
  {
    StringBuffer sb = new StringBuffer();
    if (longitude) {
      sb.append(degrees > 0.0F ? 'E' : 'W');
    } else {
      sb.append(degrees > 0.0F ? 'N' : 'S');
    }
    if (degrees < 0.0F) {
      degrees = -degrees;
    }
    sb.append(' ');
    sb.append(Integer.toString((int)degrees));
    sb.append('\u00b0');
    
    int wholeDegrees = (int)degrees;
    float minutes = (degrees - wholeDegrees) * 60.0F;
    int wholeMinutes = (int)Math.floor(minutes);
    int seconds = (int)((minutes - wholeMinutes) * 60.0F);
    
    String hundredths = Integer.toString((int)((minutes - wholeMinutes) * 60.0F * 100.0F) % 100);
    sb.append(new StringBuffer().append(wholeMinutes).append("'").append(seconds).toString());
    // Left-pads the hundredths with zeros to two digits; seconds are not padded.
    for (; hundredths.length() < 2; hundredths = '0' + hundredths) {}
    sb.append("." + hundredths);
    return sb.toString();
  }
  
  /**
   * Measures from the fix when there is one, otherwise from the view center: the straight world
   * distance is divided by 2^zoomLevel to get pixels and passed to toMeters. Returns -1 when there
   * is no target or the target lies exactly at the starting point.
   */
  private int distanceToTarget()
  {
    long meters = -1L;
    if (this.targetPoint != null)
    {
      int fromX = this.centerX;
      int fromY = this.centerY;
      if (this.currentFix != null)
      {
        fromX = this.currentFix.worldX;
        fromY = this.currentFix.worldY;
      }
      int dx = this.targetPoint.worldX - fromX;
      int dy = this.targetPoint.worldY - fromY;
      if ((dx != 0) || (dy != 0))
      {
        double ddx = dx;
        double ddy = dy;
        meters = toMeters((int)Math.sqrt(ddx * ddx + ddy * ddy) / (1 << this.zoomLevel));
      }
    }
    else
    {
      meters = -1L;
    }
    return (int)meters;
  }
  
  /**
   * Same computation as distanceToTarget.
   */
  private int distanceToTargetMeters(boolean unused)
  {
    long meters = -1L;
    if (this.targetPoint != null)
    {
      int fromX = this.centerX;
      int fromY = this.centerY;
      if (this.currentFix != null)
      {
        fromX = this.currentFix.worldX;
        fromY = this.currentFix.worldY;
      }
      int dx = this.targetPoint.worldX - fromX;
      int dy = this.targetPoint.worldY - fromY;
      if ((dx != 0) || (dy != 0))
      {
        double ddx = dx;
        double ddy = dy;
        meters = toMeters((int)Math.sqrt(ddx * ddx + ddy * ddy) / (1 << this.zoomLevel));
      }
    }
    else
    {
      meters = -1L;
    }
    return (int)meters;
  }
  
  /**
   * Returns degrees clockwise from screen-up toward the target: 0 straight up, 90 to the right,
   * 180 straight down, 225 down-left and -45 up-left, so results run from -90 to 270. It returns
   * NaN when there is no target or the target lies exactly at the starting point.
   */
  private double bearingToTarget()
  {
    double result = Double.NaN;
    if (this.targetPoint != null)
    {
      int fromX = this.centerX;
      int fromY = this.centerY;
      if (this.currentFix != null)
      {
        fromX = this.currentFix.worldX;
        fromY = this.currentFix.worldY;
      }
      float up = -(float)(this.targetPoint.worldY - fromY);
      float left = -(float)(this.targetPoint.worldX - fromX);
      double length = Math.sqrt(left * left + up * up);
      if (length != 0.0D)
      {
        double angle = -FastMath.asin(left / length);
        // asin alone only covers the upper half; for targets below the start the angle is mirrored
        // as PI minus it.
        if (up < 0.0F) {
          angle = Math.PI - angle;
        }
        result = Math.toDegrees(angle);
      }
    }
    return result;
  }
  
  /**
   * Values up to 1999 stay in meters, for example "850 m"; above 200000 they become whole
   * kilometers, for example 250000 gives "250 km".
   */
  private static String formatDistance(int meters)
  {
    String text = null;
    if (meters > 1999) {
      if (meters > 200000) {
        text = meters / 1000 + " km";
      } else {
        text = meters / 1000 + "." + 2 + " km";
      }
    } else {
      text = meters + " m";
    }
    return text;
  }
  
  /**
   * Points from the fix, or the view center when there is none, toward targetPoint. Under one
   * screen pixel away it draws a blue ring; otherwise it shows the distance text below the top
   * edge and a blue arrow with a black outline, and then always draws the target's own marker.
   */
  private void drawTarget(Graphics g)
  {
    if (this.targetPoint != null)
    {
      int dx = this.targetPoint.worldX - this.centerX;
      int dy = this.targetPoint.worldY - this.centerY;
      if (this.currentFix != null)
      {
        dx = this.targetPoint.worldX - this.currentFix.worldX;
        dy = this.targetPoint.worldY - this.currentFix.worldY;
      }
      // Dividing by 2^zoomLevel turns the world offset into screen pixels, truncating toward zero,
      // so offsets smaller than one pixel count as arrival.
      int screenDx = dx / (1 << this.zoomLevel);
      int screenDy = dy / (1 << this.zoomLevel);
      if ((screenDx == 0) && (screenDy == 0))
      {
        g.setColor(255);
        g.drawArc(this.viewLeft + this.viewWidth / 2 - 20, this.viewTop + this.viewHeight / 2 - 20, 40, 40, 0, 360);
        g.drawArc(this.viewTop + this.viewWidth / 2 - 19, this.viewTop + this.viewHeight / 2 - 19, 38, 38, 0, 360);
      }
      else
      {
        int pixels = (int)Math.sqrt(screenDx * screenDx + screenDy * screenDy);
        int meters = toMeters(pixels);
        
        String text = null;
        // 2000 to 200000 m show one decimal, for example 12345 gives "Dist:12.3 km"; above 200000
        // the kilometers are whole.
        if (meters > 1999)
        {
          if (meters > 200000) {
            text = "Dist:" + meters / 1000 + " km";
          } else {
            text = "Dist:" + meters / 1000 + "." + meters / 100 % 10 + " km";
          }
        }
        else {
          text = "Dist:" + meters + " m";
        }

        g.setColor(0);
        g.drawString(text, this.viewLeft + this.viewWidth / 2 + 1, this.viewTop + 40 + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        g.drawString(text, this.viewLeft + this.viewWidth / 2, this.viewTop + 40, Graphics.TOP | Graphics.HCENTER);
        
        // stepX, stepY is a 20-pixel vector toward the target: a target 300 pixels to the right
        // gives (20, 0). The shaft starts one step from the center.
        int stepX = screenDx * 20 / pixels;
        int stepY = screenDy * 20 / pixels;
        g.setColor(255);
        int baseX = this.viewLeft + (this.viewWidth / 2 + stepX);
        int baseY = this.viewTop + (this.viewHeight / 2 + stepY);
        int reach = pixels;
        if (pixels == 0) {
          reach = 1;
        }
        // For targets under 60 pixels away the shaft is pulled back toward the center: at 40
        // pixels the base moves by 40 - 60 = -20, back onto the view center.
        if (reach < 60)
        {
          baseX += stepX * reach / 20 - stepX * 3;
          baseY += stepY * reach / 20 - stepY * 3;
        }
        // The quarter-step sets the shaft half-width, 5 pixels for a 20-pixel step; the two
        // triangles make the shaft and the third the head, whose base is half a step wide on each
        // side.
        int quarterX = stepX / 4;
        int quarterY = stepY / 4;
        g.fillTriangle(baseX - quarterY, baseY + quarterX, baseX + stepX - quarterY, baseY + stepY + quarterX, baseX + stepX + quarterY, baseY + stepY - quarterX);
        
        g.fillTriangle(baseX - quarterY, baseY + quarterX, baseX + stepX + quarterY, baseY + stepY - quarterX, baseX + quarterY, baseY - quarterX);
        
        int headX = baseX + stepX;
        int headY = baseY + stepY;
        g.fillTriangle(headX + stepX, headY + stepY, headX - stepY / 2, headY + stepX / 2, headX + stepY / 2, headY - stepX / 2);
        
        g.setColor(0);
        int outlineX = headX - stepX;
        int outlineY = headY - stepY;
        g.drawLine(outlineX - quarterY, outlineY + quarterX, outlineX + stepX - quarterY, outlineY + stepY + quarterX);
        
        g.drawLine(outlineX + stepX - quarterY, outlineY + stepY + quarterX, outlineX + stepX - stepY / 2, outlineY + stepY + stepX / 2);
        
        g.drawLine(outlineX + stepX * 2, outlineY + stepY * 2, outlineX + stepX - stepY / 2, outlineY + stepY + stepX / 2);
        g.drawLine(outlineX + stepX * 2, outlineY + stepY * 2, outlineX + stepX + stepY / 2, outlineY + stepY - stepX / 2);
        g.drawLine(outlineX + stepX + quarterY, outlineY + stepY - quarterX, outlineX + stepX + stepY / 2, outlineY + stepY - stepX / 2);
        
        g.drawLine(outlineX + quarterY, outlineY - quarterX, outlineX + stepX + quarterY, outlineY + stepY - quarterX);
        
        g.drawLine(outlineX + quarterY, outlineY - quarterX, outlineX - quarterY, outlineY + quarterX);
      }
      this.targetPoint.drawMarkerAt(g, this.centerX, this.centerY, this.viewLeft, this.viewTop, this.viewWidth, this.viewHeight, this.zoomLevel);
      
      float angle = (float)bearingToTarget();
      Math.sin(angle);
      Math.cos(angle);
      
      g.setColor(16776960);
    }
  }
  
  /**
   * Draws nothing unless the menu is open; otherwise a white rounded box at the bottom left, as
   * wide as the widest line and one font line plus 5 pixels above the bottom edge.
   */
  private void drawHelp(Graphics g, String[] lines)
  {
    if (this.menuOpen)
    {
      int count = lines.length;
      int maxWidth = 0;
      Font font = g.getFont();
      int bottomMargin = font.getHeight() + 5;
      for (int i = 0; i < count; i++)
      {
        int width;
        if ((width = font.stringWidth(lines[i])) > maxWidth) {
          maxWidth = width;
        }
      }
      int boxWidth = maxWidth + 4;
      int boxHeight = font.getHeight() * count + 4;
      g.setColor(16777215);
      g.fillRoundRect(0, this.viewHeight - boxHeight - bottomMargin, boxWidth, boxHeight, 6, 6);
      
      g.setColor(0);
      g.drawRoundRect(0, this.viewHeight - boxHeight - bottomMargin, boxWidth, boxHeight, 6, 6);
      for (int row = 0; row < count; row++) {
        g.drawString(lines[row], 2, this.viewHeight - boxHeight - bottomMargin + 2 + row * font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  public final String[] getHelpLines()
  {
    return this.helpLines;
  }
  
  /**
   * handleKey passes the key minus KEY_NUM0, so key '1' arrives as 1. Returns true only for
   * commands 1 and 2; the others still act but report false.
   */
  public final boolean handleMenuCommand(int command)
  {
    boolean handled = false;
    switch (command)
    {
    case 1: 
      this.showLatLon = (!this.showLatLon);
      if (this.showLatLon) {
        showStatus("Display Lat/Lon");
      } else {
        showStatus("Hide Lat/Lon");
      }
      if (DeviceUtil.debug) {
        ImageCache2.dumpCache();
      }
      handled = true;
      break;
    case 2: 
      this.showScaleBar = (!this.showScaleBar);
      if (this.showScaleBar) {
        showStatus("Show scale bar");
      } else {
        showStatus("Remove scale bar");
      }
      handled = true;
      break;
    case 3: 
      this.autoCenter = (!this.autoCenter);
      break;
    // Turning recording on starts a new Track; turning it off saves the current one, which
    // therefore has to have been created by an earlier start.
    case 4: 
      this.recordingTrack = (!this.recordingTrack);
      if (!this.recordingTrack)
      {
        showStatus("Saving " + Track.pointCount + " datas...");
        this.currentTrack.save();
      }
      else
      {
        this.currentTrack = Track.createTrack(null, "New Track");
      }
      break;
    case 5: 
      if (this.recordingTrack) {
        this.trackPaused = (!this.trackPaused);
      }
      break;
    // Toggles the ImageCache2 network block that paint reports as "Network disabled".
    case 6: 
      ImageCache2.securityBlocked = (!ImageCache2.securityBlocked);
      if (ImageCache2.securityBlocked) {
        showStatus("Network disabeld");
      } else {
        showStatus("Network enabeld");
      }
      break;
    case 7: 
      ImageCache2.dumpCache();
      break;
    default:
      break;
    }
    return handled;
  }
  
  /**
   * Centers on the bounding box of the waypoints, or of pathPoints when there are none, and
   * returns without change when both are empty. Then it chooses the zoom level at which that box
   * fits the view.
   */
  private void fitToTracks()
  {
    int minY = 33554432;
    int minX = 33554432;
    int maxY = -33554432;
    int maxX = -33554432;
    if (this.points.size() == 0)
    {
      if (this.pathPoints == null) {
        return;
      }
      for (int i = 0; i < this.pathPoints.length; i += 2)
      {
        if (this.pathPoints[(i + 1)] > maxX) {
          maxX = this.pathPoints[(i + 1)];
        }
        if (this.pathPoints[(i + 1)] < minX) {
          minX = this.pathPoints[(i + 1)];
        }
        if (this.pathPoints[i] > maxY) {
          maxY = this.pathPoints[i];
        }
        if (this.pathPoints[i] < minY) {
          minY = this.pathPoints[i];
        }
      }
    }
    for (Enumeration e = this.points.elements(); e.hasMoreElements();)
    {
      Place place;
      if ((place = (Place)e.nextElement()).worldX > maxX) {
        maxX = place.worldX;
      }
      if (place.worldY > maxY) {
        maxY = place.worldY;
      }
      if (place.worldX < minX) {
        minX = place.worldX;
      }
      if (place.worldY < minY) {
        minY = place.worldY;
      }
    }
    this.centerX = ((maxX + minX) / 2);
    this.centerY = ((maxY + minY) / 2);
    
    // (span*1000)/(width*100) is ten times the world units per pixel, and (ratio+5)/10 rounds it.
    // A 2000000-unit span in 240 pixels gives 83333, rounded 8333, so zoom is 14 because 2^13 is
    // still below it; the span then covers 122 pixels.
    int ratioX = (int)((maxX - minX) * 1000L / (this.viewWidth * 100));
    int ratioY = (int)((maxY - minY) * 1000L / (this.viewHeight * 100));
    int ratio = ratioX;
    if (ratioY > ratioX) {
      ratio = ratioY;
    }
    int roundedRatio = (ratio + 5) / 10;
    int zoom = 0;
    while (1 << zoom < roundedRatio) {
      zoom++;
    }
    // Capped at 16, one level short of the coarsest.
    if (zoom > 16) {
      zoom = 16;
    }
    setZoom(zoom);
    if (DeviceUtil.debug) {
      System.out.println("zoomx:" + ratioX + " zoomy:" + ratioY + " rz:" + zoom);
    }
  }
  
  /**
   * Same framing and zoom choice as fitToTracks.
   */
  private void fitView(int unused)
  {
    int minY = 33554432;
    int minX = 33554432;
    int maxY = -33554432;
    int maxX = -33554432;
    if (this.points.size() == 0)
    {
      if (this.pathPoints == null) {
        return;
      }
      for (int i = 0; i < this.pathPoints.length; i += 2)
      {
        if (this.pathPoints[(i + 1)] > maxX) {
          maxX = this.pathPoints[(i + 1)];
        }
        if (this.pathPoints[(i + 1)] < minX) {
          minX = this.pathPoints[(i + 1)];
        }
        if (this.pathPoints[i] > maxY) {
          maxY = this.pathPoints[i];
        }
        if (this.pathPoints[i] < minY) {
          minY = this.pathPoints[i];
        }
      }
    }
    for (Enumeration e = this.points.elements(); e.hasMoreElements();)
    {
      Place place;
      if ((place = (Place)e.nextElement()).worldX > maxX) {
        maxX = place.worldX;
      }
      if (place.worldY > maxY) {
        maxY = place.worldY;
      }
      if (place.worldX < minX) {
        minX = place.worldX;
      }
      if (place.worldY < minY) {
        minY = place.worldY;
      }
    }
    this.centerX = ((maxX + minX) / 2);
    this.centerY = ((maxY + minY) / 2);
    
    int ratioX = (int)((maxX - minX) * 1000L / (this.viewWidth * 100));
    int ratioY = (int)((maxY - minY) * 1000L / (this.viewHeight * 100));
    int ratio = ratioX;
    if (ratioY > ratioX) {
      ratio = ratioY;
    }
    int roundedRatio = (ratio + 5) / 10;
    int zoom = 0;
    while (1 << zoom < roundedRatio) {
      zoom++;
    }
    if (zoom > 16) {
      zoom = 16;
    }
    setZoom(zoom);
    if (DeviceUtil.debug) {
      System.out.println("zoomx:" + ratioX + " zoomy:" + ratioY + " rz:" + zoom);
    }
  }
  
  /**
   * A black copy one pixel down and right under white text keeps it readable on both light and
   * dark tiles.
   */
  private static void drawOutlinedText(Graphics g, String text, int x, int y)
  {
    g.setColor(0, 0, 0);
    g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(255, 255, 255);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Expects "lon lat zoom satellite" separated by single spaces, for example "2.35 48.85 5 true".
   * A missing space makes substring throw, and a bad number makes the parse throw; neither is
   * caught here.
   */
  private void gotoFromString(String text)
  {
    float lon = 0.0F;float lat = 0.0F;
    int zoom = 0;
    boolean satellite = true;
    
    int firstSpace = text.indexOf(' ');
    lon = Float.parseFloat(text.substring(0, firstSpace));
    int secondSpace = text.indexOf(' ', firstSpace + 1);
    lat = Float.parseFloat(text.substring(firstSpace + 1, secondSpace));
    int thirdSpace = text.indexOf(' ', secondSpace + 1);
    zoom = Integer.parseInt(text.substring(secondSpace + 1, thirdSpace));
    satellite = text.substring(thirdSpace + 1).startsWith("true");
    
    goTo(lon, lat, zoom, satellite);
  }
  
  private void gotoPoint(Place place)
  {
    goTo(place.lon, place.lat, place.zoom, place.satellite);
  }
  
  /**
   * Linear in longitude: -180 gives 0, 0 gives 16777216 and 90 gives 25165824.
   */
  public static int lonToX(float lon)
  {
    return (int)(1.6777216E07F * (lon + 180.0F) / 180.0F);
  }
  
  /**
   * Latitude is clamped to ±89 before the Mercator formula, since the logarithm grows without
   * bound toward the poles. The result is (1 - ln((1+sin)/(1-sin))/(2π)) * 16777216, so northern
   * latitudes get smaller y.
   */
  public static int latToY(float lat)
  {
    if (lat < -89.0F) {
      lat = -89.0F;
    }
    if (lat > 89.0F) {
      lat = 89.0F;
    }
    double sinLat = Math.sin(Math.toRadians(lat));
    return (int)((-FastMath.ln((sinLat + 1.0D) / (1.0D - sinLat)) / 6.283185307179586D + 1.0D) * 1.6777216E07D);
  }
  
  /**
   * Converts the Float objects to primitives through their text form before calling goTo.
   */
  private void gotoFloats(Float lon, Float lat, int zoom, boolean satellite)
  {
    float lonValue = Float.parseFloat(lon.toString());
    float latValue = Float.parseFloat(lat.toString());
    
    goTo(lonValue, latValue, zoom, satellite);
  }
  
  /**
   * Moves the center to the given position, applies the zoom and map mode, and clears the cache
   * sync when the jump exceeds one screen width or one view height at the new scale. At zoom 10
   * with a 240-pixel screen, that means more than 245760 world units across.
   */
  public final void goTo(float lon, float lat, int zoom, boolean satellite)
  {
    if (DeviceUtil.debug) {
      System.out.println(new StringBuffer().append("Goto  lon:").append(lon).append(" lat:").append(lat).toString());
    }
    int oldX = this.centerX;
    int oldY = this.centerY;
    
    int scale = 1 << zoom;
    
    this.centerX = lonToX(lon);
    this.centerY = latToY(lat);
    setZoom(zoom);
    this.satelliteMode = satellite;
    if ((Math.abs((oldX - this.centerX) / scale) > getWidth()) || (Math.abs((oldY - this.centerY) / scale) > this.viewHeight)) {
      ImageCache2.clearSync();
    }
  }
  
  public final float getLongitude()
  {
    return xToLon(this.centerX);
  }
  
  /**
   * Inverse of lonToX: 16777216 gives 0 degrees.
   */
  public static float xToLon(int x)
  {
    return x * 180.0F / 1.6777216E07F - 180.0F;
  }
  
  public final float getLatitude()
  {
    return yToLat(this.centerY);
  }
  
  /**
   * The three fix getters return 0 when there is no fix.
   */
  private float getFixSpeed()
  {
    if (this.currentFix == null) {
      return 0.0F;
    }
    return (float)this.currentFix.speed;
  }
  
  private float getFixHeading()
  {
    if (this.currentFix == null) {
      return 0.0F;
    }
    return (float)this.currentFix.heading;
  }
  
  private float getFixAltitude()
  {
    if (this.currentFix == null) {
      return 0.0F;
    }
    return (float)this.currentFix.altitude;
  }
  
  /**
   * Inverse of latToY through the exponential and arctangent, so y 16777216 maps back to the
   * equator.
   */
  public static float yToLat(int y)
  {
    double exp = FastMath.exp((y - 1.6777216E07F) / -5.340353715440872E06D);
    return (float)Math.toDegrees(FastMath.atan(exp) * 2.0D - 1.5707963267948966D);
  }
  
  /**
   * Moves the selection through points with wrap-around, centers the map on it at the current zoom
   * and makes it the target. With no selection it always starts at index 0; with three points,
   * index 2 plus 1 wraps to 0. A selection not in the list gives indexOf -1, so -1 plus -1 wraps
   * to the last point.
   */
  private boolean selectNext(int step)
  {
    if (this.points.size() == 0) {
      return false;
    }
    int index = 0;
    if (this.selectedPoint != null) {
      index = this.points.indexOf(this.selectedPoint) + step;
    }
    if (index >= this.points.size()) {
      index = 0;
    }
    if (index < 0) {
      index = this.points.size() - 1;
    }
    setSelected((Place)this.points.elementAt(index));
    if (DeviceUtil.debug) {
      System.out.println(new StringBuffer().append("new pos:").append(index).toString());
    }
    goTo(this.selectedPoint.lon, this.selectedPoint.lat, this.zoomLevel, this.satelliteMode);
    this.targetPoint = this.selectedPoint;
    repaint();
    
    return true;
  }
  
  /**
   * Because run checks only once a second, the message stays on screen for one to two seconds.
   */
  private void showStatus(String message)
  {
    this.statusMessage = message;
    this.statusTime = System.currentTimeMillis();
    repaint();
  }
  
  /**
   * Draws one button whose right edge is near the given position, 8 pixels wider than its text,
   * and records its left edge and width for hitButton. It returns the width so the caller can
   * place the next button to the left.
   */
  private int drawButton(Graphics g, int index, String text, int right, int top)
  {
    int width = g.getFont().stringWidth(text) + 4 * 2;
    int left = right - (width - 2);
    g.setColor(0);
    g.fillRoundRect(left, top, width, labelHeight, 6, 6);
    g.setColor(16777215);
    g.drawRoundRect(left, top, width, labelHeight, 6, 6);
    g.drawString(text, left + width / 2, top, Graphics.TOP | Graphics.HCENTER);
    
    this.buttonBounds[index][0] = left;
    this.buttonBounds[index][1] = width;
    return width;
  }
  
  /**
   * labelHeight and buttonsRight are static and refreshed on every paint, so hitButton tests
   * against the last drawn layout.
   */
  private void drawButtons(Graphics g)
  {
    g.setFont(baseFont);
    labelHeight = g.getFont().getHeight();
    
    buttonsRight = this.viewLeft + this.viewWidth - 4;
    int top = 4 + this.viewTop;
    int right = buttonsRight;
    // buttons are laid out from right to left
    right -= drawButton(g, 0, "X", right, top) + 4;
    right -= drawButton(g, 1, "+", right, top) + 4;
    right -= drawButton(g, 2, "-", right, top) + 4;
    right -= drawButton(g, 3, this.satelliteMode ? "Map" : "Sat", right, top) + 4;
    // The right-to-left order gives indices 0 X, 1 +, 2 -, 3 Sat/Map and 4 >, which pointerPressed
    // switches on.
    drawButton(g, 4, ">", right, top);
  }
  
  /**
   * Only y values from 4 to 4 plus labelHeight count, and the first button whose horizontal range
   * contains x wins; returns -1 for no button.
   */
  private int hitButton(int x, int y)
  {
    if ((y >= 4) && (y <= 4 + labelHeight)) {
      for (int i = 0; i < this.buttonBounds.length; i++) {
        if ((x >= this.buttonBounds[i][0]) && (x <= this.buttonBounds[i][0] + this.buttonBounds[i][1])) {
          return i;
        }
      }
    }
    return -1;
  }
  
  protected void pointerPressed(int x, int y)
  {
    int button = hitButton(x, y);
    switch (button)
    {
    case 0: 
      this.fullscreen = (!this.fullscreen);
      setFullScreenMode(this.fullscreen);
      if (this.fullscreen) {
        showStatus("FullScreen");
      } else {
        showStatus("Normal");
      }
      break;
    case 1: 
      // "Zoom +" lowers zoomLevel, which shows more detail, and "Zoom -" raises it; button 4 is
      // handled like the 0 key and switches the tile source.
      showStatus("Zoom +");
      setZoom(this.zoomLevel - 1);
      break;
    case 2: 
      showStatus("Zoom -");
      setZoom(this.zoomLevel + 1);
      break;
    case 3: 
      toggleSatellite();
      break;
    case 4: 
      handleKey(KEY_NUM0);
      break;
    default:
      break;
    }
    if (button == -1)
    {
      // A tap outside the buttons also begins a drag and hit-tests places within 10 around the
      // tapped world point, which is the center plus the offset from the view middle times
      // 2^zoomLevel.
      this.dragStartX = x;
      this.dragStartY = y;
      Place previous = this.selectedPoint;
      setSelected(findNearest(null, this.centerX + (this.dragStartX - this.viewWidth / 2) * (1 << this.zoomLevel), this.centerY + (this.dragStartY - this.viewHeight / 2) * (1 << this.zoomLevel), this.zoomLevel, 10, false));
      // Tapping the already selected place notifies for it, unless the last track found holding it
      // accepts it.
      if (previous == this.selectedPoint)
      {
        int shouldNotify = 1;
        for (Enumeration e = this.tracks.elements(); e.hasMoreElements();)
        {
          Track track;
          if ((track = (Track)e.nextElement()).waypoints.contains(this.selectedPoint)) {
            shouldNotify = !track.accepts(this.selectedPoint) ? 1 : 0;
          }
        }
        if (((this.selectedPoint != null ? 1 : 0) & shouldNotify) != 0) {
          notifyPoint(this.selectedPoint);
        }
      }
    }
    repaint();
  }
  
  /**
   * Same idle check as the one in run, for callers outside the thread.
   */
  private void checkIdle()
  {
    if ((this.centerX == this.lastCenterX) && (this.centerY == this.lastCenterY) && (this.lastZoom == this.zoomLevel))
    {
      if ((this.idleStartTime != 0L) && (System.currentTimeMillis() - this.idleStartTime > 3000L))
      {
        this.idleStartTime = 0L;
        Enumeration e = this.tracks.elements();
        while (e.hasMoreElements())
        {
          Track track;
          if ((track = (Track)e.nextElement()).refreshOnStop == 1) {
            track.reload(this);
          }
        }
        for (int i = 0; i < this.listeners.size(); i++) {
          this.listeners.elementAt(i);
        }
      }
    }
    else
    {
      this.idleStartTime = System.currentTimeMillis();
    }
    this.lastCenterX = this.centerX;
    this.lastCenterY = this.centerY;
    this.lastZoom = this.zoomLevel;
  }
  
  /**
   * Only a different place replaces the selection.
   */
  private void setSelected(Place place)
  {
    if (place != this.selectedPoint)
    {
      if (place != null)
      {
        Enumeration e = this.tracks.elements();
        while (e.hasMoreElements()) {
          ((Track)e.nextElement()).waypoints.contains(place);
        }
      }
      this.selectedPoint = place;
    }
  }
  
  /**
   * The center moves against the finger: dragging 10 pixels right at zoom 3 lowers centerX by 80.
   * The start point is then updated so each event pans by its own movement only.
   */
  protected void pointerDragged(int x, int y)
  {
    if (DeviceUtil.debug) {
      System.out.println(new StringBuffer().append("dragged:").append(x).append(" ").append(y).toString());
    }
    int dx = x - this.dragStartX;
    int dy = y - this.dragStartY;
    
    this.centerX -= dx * (1 << this.zoomLevel);
    this.centerY -= dy * (1 << this.zoomLevel);
    
    this.dragStartX = x;
    this.dragStartY = y;
    repaint();
  }
  
  public void keyRepeated(int keyCode) {}
  
  /**
   * Every registered Gate sees the key before handleKey acts on it.
   */
  public void keyPressed(int keyCode)
  {
    for (int i = 0; i < this.listeners.size(); i++) {
      ((Gate)this.listeners.elementAt(i)).accept(this, keyCode);
    }
    handleKey(keyCode);
    super.keyPressed(keyCode);
  }
  
  /**
   * Handles one key: while the menu is open the key goes to the menu and closes it; otherwise
   * digit and letter keys toggle display options, zoom, change selection or tile source, and
   * unhandled keys fall through to game-action panning.
   */
  private void handleKey(int keyCode)
  {
    // Setting lastKeyTime here delays run's deferred zoom and the tile fallback until a second
    // after this key.
    this.lastKeyTime = System.currentTimeMillis();
    
    int action = getGameAction(keyCode);
    if (DeviceUtil.debug) {
      System.out.println(new StringBuffer().append("code :").append(keyCode).append("(").append((char)keyCode).append(") action:").append(action).toString());
    }
    int scale = 1 << this.zoomLevel;
    
    int handled = 0;
    if (this.menuOpen)
    {
      if (this.listener != null) {
        this.listener.handleMenuCommand(keyCode - KEY_NUM0);
      }
      this.menuOpen = false;
      repaint();
      return;
    }
    switch (keyCode)
    {
    // Character codes of letters and symbols are listed beside the keypad constants so full
    // keyboards work too: q with #, - and u with 1, + and i with 3, m and a with *, p with 9,
    // space with 5, d with 0, o with 7.
    case 113: 
    case KEY_POUND: 
      this.showScaleBar = (!this.showScaleBar);
      if (this.showScaleBar) {
        showStatus("Show scale bar");
      } else {
        showStatus("Remove scale bar");
      }
      ImageCache2.dumpCache();
      handled = 1;
      break;
    case KEY_NUM1: 
    case 45: 
    case 117: 
      // Outside preview mode this zooms out at once; in preview mode it moves the target back a
      // level, and the preview ends when the target meets the current level.
      if (this.zoomLevel < 17)
      {
        if (!this.zoomPreview) {
          setZoom(this.zoomLevel + 1);
        } else {
          this.targetZoom += 1;
          if (this.targetZoom == this.zoomLevel) {
            this.zoomPreview = false;
          }
        }
        showStatus("Zoom out...");
      }
      handled = 1;
      break;
    case KEY_NUM3: 
    case 43: 
    case 105: 
      // The first press opens the preview at the view middle with the target at the current level,
      // and each press lowers the target, down to -2; setZoom later clamps it to 0. From zoom 10,
      // two presses target 8 and show a box a quarter of the view's size.
      if (this.zoomLevel > -2)
      {
        if (!this.zoomPreview)
        {
          this.previewX = (this.viewWidth / 2);
          this.previewY = (this.viewHeight / 2);
          this.targetZoom = this.zoomLevel;
        }
        if (this.targetZoom > -2) {
          this.targetZoom -= 1;
        }
        this.zoomPreview = true;
        showStatus("Zoom in...");
      }
      handled = 1;
      break;
    // This case does not set handled, so the key's game action, if it has one, is still processed
    // below.
    case KEY_STAR: 
    case 109: 
    case 97: 
      this.menuOpen = (!this.menuOpen);
      break;
    case KEY_NUM9: 
    case 112: 
      if (selectNext(1)) {
        showStatus("Sel next element...");
      } else {
        showStatus("No element to select.");
      }
      handled = 1;
      break;
    case KEY_NUM5: 
    case 32: 
      if (!this.zoomPreview) {
        toggleSatellite();
      } else {
        recenterPreview();
      }
      handled = 1;
      break;
    case 100: 
    case KEY_NUM0: 
      // setProvider wraps at 4, so from source 3 the next is 0; the status then names the source
      // now in use.
      setProvider(providerIndex + 1);
      switch (providerIndex)
      {
      case 1: 
        showStatus("Using VirtualEarth data");
        break;
      case 2: 
        showStatus("Using Ask.com data");
        break;
      case 3: 
        showStatus("Using Yahoo.com data");
        break;
      case 0: 
        showStatus("Using Google data");
      }
      this.zoomPreview = false;
      handled = 1;
      break;
    case KEY_NUM7: 
    case 111: 
      if (selectNext(-1)) {
        showStatus("Sel previous element...");
      } else {
        showStatus("No element to select.");
      }
      handled = 1;
    }
    // Game-action panning runs only for keys not handled above. It moves 20 screen pixels
    // (scale * 20 world units), or the preview box 4 pixels when previewing.
    if (handled == 0) {
      if (!this.zoomPreview) {
        switch (action)
        {
        // When the selected place lies in a track that accepts it, the method returns here without
        // repainting; otherwise the selection is notified.
        case FIRE: 
          for (Enumeration e = this.tracks.elements(); e.hasMoreElements();)
          {
            Track track;
            if (((track = (Track)e.nextElement()).waypoints.contains(this.selectedPoint)) && 
              (track.accepts(this.selectedPoint))) {
              return;
            }
          }
          notifyPoint(this.selectedPoint);
          break;
        case UP: 
          this.centerY -= scale * 20;
          this.autoCenter = false;
          break;
        case RIGHT: 
          this.centerX += scale * 20;
          this.autoCenter = false;
          break;
        case DOWN: 
          this.centerY += scale * 20;
          this.autoCenter = false;
          break;
        case LEFT: 
          this.centerX -= scale * 20;
          this.autoCenter = false;
        }
      } else {
        switch (action)
        {
        case UP: 
          this.previewY -= 4;
          break;
        case RIGHT: 
          this.previewX += 4;
          break;
        case DOWN: 
          this.previewY += 4;
          break;
        case LEFT: 
          this.previewX -= 4;
          break;
        case FIRE: 
          recenterPreview();
        }
      }
    }
    repaint();
  }
  
  /**
   * Moves the center to the middle of the preview box in world units at the current zoom, then
   * applies the target zoom. A box 20 pixels right of the middle at zoom 10 shifts centerX by
   * 20480.
   */
  private void recenterPreview()
  {
    this.zoomPreview = false;
    int scale = 1 << this.zoomLevel;
    this.centerX += (this.previewX - this.viewWidth / 2) * scale;
    this.centerY += (this.previewY - this.viewHeight / 2) * scale;
    setZoom(this.targetZoom);
  }
  
  /**
   * The satellite flag is part of every tile cache key, so the cache sync is cleared on each
   * switch.
   */
  public final boolean toggleSatellite()
  {
    this.satelliteMode = (!this.satelliteMode);
    ImageCache2.clearSync();
    if (this.satelliteMode) {
      showStatus("Switching to satellite mode");
    } else {
      showStatus("Switching to map mode");
    }
    return this.satelliteMode;
  }
  
  public static int getProvider()
  {
    return providerIndex;
  }
  
  /**
   * Wraps the index modulo 4, so 4 becomes 0, and clears the cache sync only when the value really
   * changes.
   */
  public static void setProvider(int provider)
  {
    if ((provider %= 4) != providerIndex)
    {
      providerIndex = provider;
      ImageCache2.clearSync();
    }
  }
  
  private void notifyPoint(Place place)
  {
    if (place != null) {
      for (int i = 0; i < this.listeners.size(); i++) {
        this.listeners.elementAt(i);
      }
    }
  }
  
  private void notifyAllPoints()
  {
    for (int i = 0; i < this.listeners.size(); i++) {
      this.listeners.elementAt(i);
    }
  }
  
  /**
   * Passes the key to every registered Gate and always reports true.
   */
  private boolean notifyKey(int keyCode)
  {
    for (int i = 0; i < this.listeners.size(); i++) {
      ((Gate)this.listeners.elementAt(i)).accept(this, keyCode);
    }
    return true;
  }
  
  /**
   * A Gate already registered is not added twice.
   */
  public final void addListener(Gate gate)
  {
    if (!this.listeners.contains(gate)) {
      this.listeners.addElement(gate);
    }
  }
  
  private void removeListener(Gate gate)
  {
    this.listeners.removeElement(gate);
  }
  
  public final void requestRepaint()
  {
    repaint();
  }
  
  /**
   * With a known heading it draws two triangles from the fix's precomputed tip and side offsets,
   * the second using the tip rotated a quarter turn, and outlines them in black. Without a
   * heading, two circles of 39 and 40 pixels mark the position.
   */
  private static void drawFixMarker(Graphics g, LocationFix2 fix, int x, int y, int color)
  {
    g.setColor(color);
    if (!Double.isNaN(fix.heading))
    {
      g.fillTriangle(x, y, x + fix.tipDx, y + fix.tipDy, x + fix.rightDx, y + fix.rightDy);
      
      g.fillTriangle(x, y, x - fix.tipDy, y + fix.tipDx, x + fix.rightDx, y + fix.rightDy);
      
      g.setColor(0);
      g.drawLine(x, y, x + fix.tipDx, y + fix.tipDy);
      
      g.drawLine(x, y, x - fix.tipDy, y + fix.tipDx);
      
      g.drawLine(x + fix.rightDx, y + fix.rightDy, x - fix.tipDy, y + fix.tipDx);
      
      g.drawLine(x + fix.rightDx, y + fix.rightDy, x + fix.tipDx, y + fix.tipDy);
    }
    else
    {
      g.drawArc(x - 20, y - 20, 39, 39, 0, 360);
      g.drawArc(x - 20, y - 20, 40, 40, 0, 360);
    }
  }
  
  /**
   * Places the fix relative to the view middle by its world offset divided by 2^zoom, draws a dark
   * shadow copy down and to the left, then the marker in green (0x00FF00) when the fix is valid,
   * or gray with a warning box when it is not.
   */
  private void drawFix(Graphics g, LocationFix2 fix, int originX, int originY, int width, int height, int zoom)
  {
    int x = width / 2 + (fix.worldX - originX) / (1 << zoom);
    int y = height / 2 + (fix.worldY - originY) / (1 << zoom);
    
    g.setColor(16777215);
    drawFixMarker(g, fix, x - 1, y + 2, 0);
    if (fix.fixValid)
    {
      drawFixMarker(g, fix, x, y, 65280);
    }
    else
    {
      drawFixMarker(g, fix, x, y, 8421504);
      
      drawLabelBox(g, "No valid positionning data", 10, 10, 16711680, 16777215);
    }
    // Speed is truncated to an integer and drawn right-aligned at mid-height in the large font,
    // with a one-pixel shadow.
    if (!Double.isNaN(fix.speed))
    {
      String speed = Integer.toString((int)fix.speed);
      
      g.setColor(0);
      Font oldFont = g.getFont();
      g.setFont(largeFont);
      g.drawString(speed, this.viewWidth, this.viewHeight / 2, Graphics.BASELINE | Graphics.RIGHT);
      
      g.setColor(16777215);
      g.drawString(speed, this.viewWidth - 1, this.viewHeight / 2 + 1, Graphics.BASELINE | Graphics.RIGHT);
      g.setFont(oldFont);
    }
  }
  
  /**
   * Keeps the last 100 valid positions in recordedPath as (y, x) pairs, with a -1 after the newest
   * pair unless the buffer is full. At 100 entries the pairs shift left, dropping the oldest, until
   * the new pair fits.
   */
  public final void setFix(LocationFix2 fix)
  {
    this.currentFix = fix;
    
    // Request parameters are cleared on every fix and rebuilt only for a valid fix where a cell
    // identity property is present.
    ImageCache2.extraParams = null;
    if (fix.fixValid)
    {
      if (this.recordedPath == null)
      {
        // 200 ints hold 100 (y, x) pairs; an empty buffer starts with -1 so drawPolyline draws
        // nothing.
        this.recordedPath = new int[200];this.recordedPath[0] = -1;
        this.trackCount = 0;
      }
      while (this.trackCount >= 100)
      {
        // Shifting by two ints drops the oldest pair and moves the rest down, repeated until there
        // is a free slot.
        System.arraycopy(this.recordedPath, 2, this.recordedPath, 0, 198);
        this.trackCount -= 1;
      }
      this.recordedPath[this.trackCount << 1] = fix.worldY;
      this.recordedPath[(this.trackCount << 1) + 1] = fix.worldX;
      // The terminator is written only while a slot remains; a full buffer is bounded by the array
      // length instead.
      if (this.trackCount + 1 < 100) {
        this.recordedPath[(this.trackCount + 1 << 1)] = -1;
      }
      if ((this.recordingTrack) && (!this.trackPaused)) {
        this.currentTrack.onFix(fix);
      }
      // Cell data comes from one vendor-specific set of system properties or from a generic set;
      // in the generic case mcc and mnc are the first three and next three digits of the IMSI.
      String cellId = System.getProperty("com.sonyericsson.net.cellid");
      String mcc = "";String mnc = "";String lac = "";
      if (cellId != null)
      {
        mcc = System.getProperty("com.sonyericsson.net.mcc");
        mnc = System.getProperty("com.sonyericsson.net.mnc");
        lac = System.getProperty("com.sonyericsson.net.lac");
      }
      else if ((cellId = System.getProperty("CellID")) != null)
      {
        lac = System.getProperty("LocAreaCode");
        
        String imsi = System.getProperty("IMSI");
        if (imsi != null)
        {
          mcc = imsi.substring(0, 3);
          mnc = imsi.substring(3, 6);
        }
      }
      if (cellId != null) {
        ImageCache2.extraParams = new StringBuffer().append("&cellId=").append(cellId).append("&lac=").append(lac).append("&mcc=").append(mcc).append("&mnc=").append(mnc).append("&lat=").append(DeviceUtil.floatToString((float)fix.lat)).append("&lon=").append(DeviceUtil.floatToString((float)fix.lon)).append("&extra=").append(this.extraParam).toString();
      }
    }
    // trackCount advances only when more than a second of fix time has passed, so fixes closer
    // together overwrite the newest pair instead of adding one.
    if (fix.timestamp - this.lastFixTime > 1000L)
    {
      this.lastFixTime = fix.timestamp;
      this.trackCount += 1;
    }
    int distance = Place.distance(this.centerX, this.centerY, fix.worldX, fix.worldY, this.zoomLevel);
    // The map follows the fix while autoCenter is set, or when the fix is within 20 of the center;
    // following sets autoCenter again, so after a pan the map resumes following once the center
    // comes back near the fix.
    if ((this.autoCenter) || (distance < 20))
    {
      goTo((float)fix.lon, (float)fix.lat, this.zoomLevel, this.satelliteMode);
      this.autoCenter = true;
    }
    repaint();
  }
  
  /**
   * Same save as stopping recording through menu command 4; currentTrack has to exist.
   */
  private void saveTrack()
  {
    showStatus("Saving " + Track.pointCount + " datas...");
    this.currentTrack.save();
  }
  
  public final void redraw()
  {
    repaint();
  }
  
  /**
   * Makes track the only one shown: it clears earlier overlays, reloads the track when it is not
   * already shown and its refreshOnStop is non-zero, takes its coordinates, waypoints and name,
   * and fits the view to them.
   */
  public final void setTrack(Track track, boolean unused)
  {
    clearOverlays();
    if ((!containsTrack(track)) && (track.refreshOnStop != 0)) {
      track.reload(this);
    }
    this.tracks.removeAllElements();
    
    this.pathPoints = track.getCoords();
    this.points = track.getWaypoints();
    this.trackName = track.name;
    
    this.tracks.addElement(track);
    fitToTracks();
  }
  
  /**
   * Compares by identity, not equals.
   */
  private boolean containsTrack(Track track)
  {
    for (Enumeration e = this.tracks.elements(); e.hasMoreElements();) {
      if (track == e.nextElement()) {
        return true;
      }
    }
    return false;
  }
  
  private void resetView()
  {
    clearOverlays();
  }
  
  /**
   * Fills a text template from the view: center lat/lon, fix altitude, heading and speed (0 with
   * no fix), zoom as 17 minus the level, and a bounding box covering 90% of the view. With a
   * 240-pixel width at zoom 10 the box is 240*1024*9/10 = 221184 world units wide.
   */
  public final String expandPlaceholders(String template)
  {
    String text = DeviceUtil.replaceWithFloat(template, "!lat!", yToLat(this.centerY));
    text = DeviceUtil.replaceWithFloat(text, "!lon!", xToLon(this.centerX));
    text = DeviceUtil.replaceWithFloat(text, "!alt!", this.currentFix == null ? 0.0F : (float)this.currentFix.altitude);
    
    text = DeviceUtil.replaceWithFloat(text, "!dir!", this.currentFix == null ? 0.0F : (float)this.currentFix.heading);
    
    text = DeviceUtil.replaceWithFloat(text, "!speed!", this.currentFix == null ? 0.0F : (float)this.currentFix.speed);
    
    int midX = this.centerX;int midY = this.centerY;
    int spanX = this.viewWidth * (1 << this.zoomLevel) * 9 / 10;int spanY = this.viewHeight * (1 << this.zoomLevel) * 9 / 10;
    
    float minLat = yToLat(midY - spanY / 2);float maxLat = yToLat(midY + spanY / 2);
    // A larger y lies further south, so the two latitudes are swapped when needed to keep min
    // below max.
    if (minLat > maxLat)
    {
      float swap = minLat;minLat = maxLat;maxLat = swap;
    }
    String result = DeviceUtil.replaceWithFloat(text, "!minlon!", xToLon(midX - spanX / 2));
    result = DeviceUtil.replaceWithFloat(result, "!minlat!", minLat);
    result = DeviceUtil.replaceWithFloat(result, "!maxlon!", xToLon(midX + spanX / 2));
    result = DeviceUtil.replaceWithFloat(result, "!maxlat!", maxLat);
    result = DeviceUtil.replaceWithInt(result, "!zoom!", 17 - this.zoomLevel);
    

    result = DeviceUtil.replaceWithFloat(result, "[bboxWest]", xToLon(midX - spanX / 2));
    result = DeviceUtil.replaceWithFloat(result, "[bboxSouth]", minLat);
    result = DeviceUtil.replaceWithFloat(result, "[bboxEast]", xToLon(midX + spanX / 2));
    result = DeviceUtil.replaceWithFloat(result, "[bboxNorth]", maxLat);
    
    result = DeviceUtil.replaceWithFloat(result, "[lookatLon]", xToLon(this.centerX));
    result = DeviceUtil.replaceWithFloat(result, "[lookatLat]", yToLat(this.centerY));
    result = DeviceUtil.replace(result, "[lookatTilt]", "0.0");
    result = DeviceUtil.replace(result, "[lookatHeading]", "0.0");
    // The range grows with the zoom level: 2000 times 2^zoomLevel, for example 16000 at zoom 3.
    result = DeviceUtil.replaceWithInt(result, "[lookatRange]", 2000 * (1 << this.zoomLevel));
    
    return result;
  }
}
