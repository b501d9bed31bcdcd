/*
 * Builds requests to a remote merge service and hands each reply to a listener or a callback
 * registry. Every request is built the same way: createRequest picks an HttpBase class by platform
 * and points it at baseUrl, then the caller adds named parameters, sets method, endpoint and a
 * ResponseHandler given this client and a name, stamps a start time, and dispatch runs it on its
 * own thread. deliverResponseTo runs a request for a client, marks the listener busy around the
 * call, and passes body, error text and start time to the callback. Long polling keeps state
 * across calls in the polling flag, lastPollTime and the calibration fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class MergeServiceClient
{
  /**
   * Receives parsed results (update flag, geocode text, mcc/mnc, placemarks, long-poll bodies,
   * locate results) and busy on/off notices; most reply handlers use it without a null check, so
   * it must be set before replies arrive.
   */
  private LocationEngine listener;
  /**
   * Gets the Callback objects built by onServerMessage and handleLocateReply; onServerMessage does
   * nothing when this is null, but handleLocateReply needs it set.
   */
  private CallbackRegistry resultHandler;
  private Vector pending = new Vector();
  private boolean busy;
  private boolean ready;
  private boolean stopped;
  /**
   * SOAP calls append "MergeService.asmx" to serviceUrl, while the Navimote requests cut baseUrl
   * at the text "MergeService", so the base URL must contain that text.
   */
  String baseUrl = "http://my.service.example/Webapps/MergeService/";
  /**
   * Starts equal to baseUrl, and setBaseUrl keeps the two equal.
   */
  String serviceUrl = this.baseUrl;
  String licenseKey = null;
  private String tag;
  private String extra;
  /**
   * Timeout that calibration starts from; it is sent as the "to" parameter of the long poll.
   */
  private int defaultTimeout = 600;
  /**
   * Number of long-poll replies with an empty body after which calibration stops and its result is
   * saved.
   */
  private int maxCalibrationRounds = 6;
  private boolean verbose;

  public final void setListener(LocationEngine listener)
  {
    this.listener = listener;
  }

  public final void setResultHandler(CallbackRegistry handler) {
    this.resultHandler = handler; }

  private void dispatch(HttpBase request) { new Thread(new RequestTask(this, request)).start();
  }

  private void startPollThread() {
    new Thread(new PollTask(this)).start();
  }

  /**
   * Adds a trailing slash so endpoint names can be appended directly, e.g. ".../MergeService"
   * becomes ".../MergeService/".
   */
  public final void setBaseUrl(String url) {
    if (!url.endsWith("/"))
      url = new StringBuffer().append(url).append("/").toString();
    this.baseUrl = url;
    this.serviceUrl = url;
  }

  public final String getBaseUrl() { return this.baseUrl;
  }

  public final String getServiceUrl()
  {
    return this.serviceUrl;
  }

  public final void setLicenseKey(String paramString) {
    this.licenseKey = paramString;
  }

  protected final void onReceive(String text)
  {
  }

  private void setVerbose(boolean verbose)
  {
  }

  /**
   * Asks the service over SOAP whether a newer client exists, telling it which download fits this
   * device; the reply goes to the ResponseHandler created for "CheckNewVersion".
   */
  public final void checkNewVersion()
  {
    String url = new StringBuffer().append(this.serviceUrl).append("MergeService.asmx").toString();
    HttpBase request = createRequest();
    request.url = url;
    request.endpoint = "CheckNewVersion";
    if (DeviceInfo.getPlatform() == 3)
    {
      // Probes for the wrapper class by loading it; any exception, such as ClassNotFoundException,
      // selects the other download.
      boolean wrapperFound = true;
      try {
        Class.forName("com.talrino.blackberry.SIMCardInfoWrapper");
      } catch (Exception e) {
        wrapperFound = false;
      }
      // devices without the SIM card wrapper class are offered the 4_0_0 build
      request.addParam("url", wrapperFound ? "http://www.service.example/downloads/client.cod" : "http://www.service.example/downloads/4_0_0/client.cod");
    }
    else
    {
      // The JSR-179 build is offered only when the location property is set and the Location class
      // can be found; if either is missing, the plain jar is offered.
      if ((System.getProperty("microedition.location.version") == null) || (!DeviceUtil.isClassAvailable("javax.microedition.location.Location")))
      {
        request.addParam("url", "http://www.service.example/downloads/client.jar");
      }
      else
        request.addParam("url", "http://www.service.example/downloads/jsr179/client.jar");
    }
    if (DeviceInfo.isMidp())
      request.addParam("clientDate", new StringBuffer().append("").append(App.getInstance().getSettings().get("DateInstalled")).toString());
    request.method = "SOAP";
    request.callback = new ResponseHandler(this, request.endpoint);
    request.start(System.currentTimeMillis());
    dispatch(request);
  }

  /**
   * Only a body of exactly "true" reports an update; an error text is printed and the body
   * ignored. Error must not be null, since its length is read.
   */
  public final void onVersionResponse(String body, String error)
  {
    if (error.length() > 0) {
      System.out.println(new StringBuffer().append("Network Error: ").append(error).toString());
    } else {
      if ((!body.equals("")) && (body.equals("true")))
        this.listener.onUpdateAvailable();
    }
  }

  /**
   * Sends the sample's coordinates in Java's default double-to-text form, with no rounding.
   */
  public final void reverseGeocode(LocationSample sample) {
    String url = new StringBuffer().append(this.serviceUrl).append("MergeService.asmx").toString();
    HttpBase request = createRequest();
    request.url = url;
    request.endpoint = "ReverseGeocode";
    request.addParam("lat", new StringBuffer().append(sample.getLatitude()).toString());
    request.addParam("lon", new StringBuffer().append(sample.getLongitude()).toString());
    request.method = "SOAP";
    request.callback = new ResponseHandler(this, request.endpoint);
    request.start(System.currentTimeMillis());

    dispatch(request);
  }

  /**
   * Any error-free reply, including an empty body, is passed to the listener as the address text.
   */
  public final void onReverseGeocodeResponse(String body, String error)
  {
    if (error.length() > 0) {
      System.out.println(new StringBuffer().append("Network Error: ").append(error).toString());
    }
    else
      this.listener.onReverseGeocode(body);
  }

  /**
   * Asks the service which mobile country and network codes belong to a location area code and
   * cell id pair.
   */
  public final void requestCellLookup(int lac, int cellId)
  {
    String url = new StringBuffer().append(this.serviceUrl).append("MergeService.asmx").toString();
    HttpBase request = createRequest();
    request.url = url;
    request.endpoint = "GetMccMnc";
    request.addParam("lac", new StringBuffer().append(lac).toString());
    request.addParam("cellid", new StringBuffer().append(cellId).toString());
    request.method = "SOAP";
    request.callback = new ResponseHandler(this, request.endpoint);
    request.start(System.currentTimeMillis());

    dispatch(request);
  }

  /**
   * Expects "mcc,mnc", e.g. "310,260" gives onCellResult(310, 260); an empty body is ignored, and
   * non-numeric parts throw NumberFormatException to the caller.
   */
  public final void onCellLookupResponse(String body, String error)
  {
    if (error.length() > 0) {
      System.out.println(new StringBuffer().append("Network Error: ").append(error).toString());
    } else if (!body.equals("")) {
      String[] parts = DeviceUtil.explode(body, ',');
      int mcc = Integer.parseInt(parts[0]);
      int mnc = Integer.parseInt(parts[1]);
      this.listener.onCellResult(mcc, mnc);
    }
  }

  /**
   * Posts the data Base64-encoded, with the app version or "N/A" when the property is absent.
   * Account credentials take precedence; the license key is sent only when there is no username,
   * and with neither no auth parameter is sent.
   */
  protected final void uploadData(byte[] data)
  {
    String version = App.getProperty("version") == null ? "N/A" : App.getProperty("version");
    String deviceId = App.getInstance().getDeviceId();
    String username = App.getInstance().getAccount().get("username");
    String password = App.getInstance().getAccount().get("password");
    String encoded = Base64Encoder.encode(data, 0, data.length);
    HttpBase request = createRequest();
    // Hosts whose base URL contains "Webapps" expect the .aspx page name; the request keeps url =
    // baseUrl from createRequest.
    if (this.baseUrl.indexOf("Webapps") > 0)
      request.endpoint = "Upload.aspx";
    else
      request.endpoint = "Upload";
    request.addParam("appversion", version);
    // Platform code 11 labels the upload "plistenc"; every other platform sends "dataobject".
    if (DeviceInfo.getPlatform() == 11)
      request.addParam("objectType", "plistenc");
    else
      request.addParam("objectType", "dataobject");
    request.addParam("deviceid", deviceId);
    request.addParam("compressed", "false");
    request.addParam("data", encoded);
    request.addParam("total", "0");
    if (username != null) {
      request.addParam("username", username);
      request.addParam("password", password);
    }
    else if (this.licenseKey != null) {
      request.addParam("licensekey", this.licenseKey);
    }
    request.method = "POST";
    request.callback = new ResponseHandler(this, request.endpoint);
    request.start(System.currentTimeMillis());
    request.message = "Uploading data. Please wait...";

    dispatch(request);
  }

  /**
   * Same upload as uploadData, except that the caller supplies the version string.
   */
  private void uploadBytes(String version, byte[] data)
  {
    String deviceId = App.getInstance().getDeviceId();
    String username = App.getInstance().getAccount().get("username");
    String password = App.getInstance().getAccount().get("password");
    String encoded = Base64Encoder.encode(data, 0, data.length);
    HttpBase request = createRequest();
    if (this.baseUrl.indexOf("Webapps") > 0)
      request.endpoint = "Upload.aspx";
    else
      request.endpoint = "Upload";
    request.addParam("appversion", version);
    if (DeviceInfo.getPlatform() == 11)
      request.addParam("objectType", "plistenc");
    else
      request.addParam("objectType", "dataobject");
    request.addParam("deviceid", deviceId);
    request.addParam("compressed", "false");
    request.addParam("data", encoded);
    request.addParam("total", "0");
    if (username != null) {
      request.addParam("username", username);
      request.addParam("password", password);
    }
    else if (this.licenseKey != null) {
      request.addParam("licensekey", this.licenseKey);
    }
    request.method = "POST";
    request.callback = new ResponseHandler(this, request.endpoint);
    request.start(System.currentTimeMillis());
    request.message = "Uploading data. Please wait...";

    dispatch(request);
  }

  /**
   * Same upload again, with both the version and the device id supplied by the caller.
   */
  private void postUpload(String version, String deviceId, byte[] data)
  {
    String username = App.getInstance().getAccount().get("username");
    String password = App.getInstance().getAccount().get("password");
    String encoded = Base64Encoder.encode(data, 0, data.length);

    HttpBase request = createRequest();
    if (this.baseUrl.indexOf("Webapps") > 0)
      request.endpoint = "Upload.aspx";
    else
      request.endpoint = "Upload";
    request.addParam("appversion", version);
    if (DeviceInfo.getPlatform() == 11)
      request.addParam("objectType", "plistenc");
    else
      request.addParam("objectType", "dataobject");
    request.addParam("deviceid", deviceId);
    request.addParam("compressed", "false");
    request.addParam("data", encoded);
    request.addParam("total", "0");
    if (username != null) {
      request.addParam("username", username);
      request.addParam("password", password);
    }
    else if (this.licenseKey != null) {
      request.addParam("licensekey", this.licenseKey);
    }
    request.method = "POST";
    request.callback = new ResponseHandler(this, request.endpoint);
    request.start(System.currentTimeMillis());
    request.message = "Uploading data. Please wait...";

    dispatch(request);
  }

  /**
   * Wraps the error text, or the body when there is no error, in a LocationFix and registers it;
   * the reply is dropped when no resultHandler is set.
   */
  public final void onServerMessage(String body, String error)
  {
    if (this.resultHandler != null) {
      LocationFix message = null;
      Callback callback = new Callback();
      if (error.length() > 0) {
        System.out.println(new StringBuffer().append("Network Error: ").append(error).toString());
        message = new LocationFix(error);
      } else {
        message = new LocationFix(body);
      }
      callback.setFix(message);
      this.resultHandler.register(callback);
    }
  }

  /**
   * Posts presence to the Buddies page; credentials are added only if both username and password
   * exist, and hidden leaves out the action parameter.
   */
  public final void sendLocation(boolean hidden, boolean withPosition, LocationSample fix, boolean clearCache)
  {
    String username = App.getInstance().getAccount().get("username");
    String password = App.getInstance().getAccount().get("password");
    HttpBase request = createRequest();
    if ((username != null) && (password != null)) {
      request.addParam("user", username);
      request.addParam("password", password);
    }
    if (withPosition) {
      // Coordinates go through App.truncate with arguments 3 and 6 before sending, unlike the
      // other requests, which send full doubles.
      String lat = App.truncate(new StringBuffer().append(fix.getLatitude()).toString(), 3, 6);
      String lon = App.truncate(new StringBuffer().append(fix.getLongitude()).toString(), 3, 6);
      request.addParam("lat", lat);
      request.addParam("lon", lon);
    }
    if (!hidden)
      request.addParam("action", "sendLocation");
    if (clearCache)
      request.addParam("clearCache", "true");
    // The time zone offset is always sent, whatever the other flags are.
    request.addParam("timezone", new StringBuffer().append(App.getTimezoneOffset()).toString());
    request.method = "POST";
    if (this.baseUrl.indexOf("Webapps") > 0)
      request.endpoint = "Buddies.aspx";
    else
      request.endpoint = "Buddies";
    request.callback = new ResponseHandler(this, request.endpoint);
    request.start(System.currentTimeMillis());

    dispatch(request);
  }

  /**
   * Turns KML text into Satellite entries and hands them to the listener; null or empty text
   * produces nothing, and the listener is called only when at least one placemark was collected.
   */
  public final void parseKmlPlacemarks(String kml)
  {
    Vector placemarks = new Vector();
    if ((kml != null) && (!kml.equals(""))) {
      ByteArrayInputStream in = new ByteArrayInputStream(kml.getBytes());
      try
      {
        XmlLexer lexer = new XmlLexer(new CharInput(new InputStreamReader(in)));
        XmlBuilder builder = new XmlBuilder();
        builder.parse(lexer);
        // Starts at the root's first child; when that is a "document" element (any case), it
        // descends once more to that element's first child, so placemarks one level deeper are not
        // visited.
        TextSource top = builder.getRoot().getChild(0);

        Element parent = top;
        if (top.getName().toLowerCase().equals("document"))
          parent = parent.getChild(0);
        for (int i = 0; i < parent.getChildCount(); i++) {
          TextSource placemark = parent.getChild(i);
          // Only children named exactly "Placemark" are read; other siblings are skipped.
          if ((placemark.getName() == null) || (!placemark.getName().equals("Placemark")))
            continue;
          Satellite satellite = new Satellite();
          for (int j = 0; j < placemark.getChildCount(); j++) {
            TextSource child = placemark.getChild(j);
            if ((child.getName() != null) && (child.getName().equals("name"))) {
              String text = child.getText();
              String placemarkName = "";
              // All words except the last two form the name, e.g. "Bus stop A B" gives name "Bus
              // stop" and date text "A B". A name with fewer than two words throws, which ends the
              // parse.
              String[] words = DeviceUtil.explode(text, ' ');
              for (int m = 0; m < words.length - 2; m++) {
                placemarkName = new StringBuffer().append(placemarkName).append(words[m]).append(" ").toString();
              }
              if (placemarkName.length() > 0)
                placemarkName = placemarkName.substring(0, placemarkName.length() - 1);
              satellite.name = placemarkName;
              // the last two words of the name hold the timestamp
              String dateText = new StringBuffer().append(words[(words.length - 2)]).append(" ").append(words[(words.length - 1)]).toString();
              Date date = App.parseDate(dateText);
              satellite.position.setTime(date.getTime());
            }
            if ((child.getName() == null) || (!child.getName().toLowerCase().equals("point")))
              continue;
            // coordinates are given as "longitude,latitude,..."
            String coordinates = child.getChild(0).getText();
            // Needs at least two commas, e.g. "13.4,52.5,0" gives longitude 13.4 and latitude
            // 52.5; with fewer commas substring throws.
            int comma = coordinates.indexOf(",");
            String value = coordinates.substring(0, comma);
            satellite.position.setLongitude(Double.parseDouble(value));
            value = coordinates.substring(comma + 1, coordinates.indexOf(",", comma + 1));
            satellite.position.setLatitude(Double.parseDouble(value));
          }

          // A placemark is added even if it had no name or point, keeping the Satellite's default
          // position.
          placemarks.addElement(satellite);
        }
      } catch (Exception e) {
        // Any exception stops the loop, but placemarks added before it are still delivered below.
        System.out.println(e.toString());
      }
    }
    if (placemarks.size() > 0) {
      Satellite[] result = new Satellite[placemarks.size()];
      placemarks.copyInto(result);
      this.listener.onPlacemarks(result);
    }
  }

  /**
   * Registers a token for this device with the long-poll page, as a GET request.
   */
  public final void registerToken(String token)
  {
    HttpBase request = createRequest();
    request.addParam("device_id", App.getInstance().getDeviceId());
    request.addParam("token", token);
    request.addParam("action", "register");

    request.method = "GET";
    // Derives the Navimote address from baseUrl, e.g. ".../Webapps/MergeService/" becomes
    // ".../Webapps/Navimote/".
    request.url = new StringBuffer().append(this.baseUrl.substring(0, this.baseUrl.indexOf("MergeService"))).append("Navimote/").toString();
    request.endpoint = "LongPoll.aspx";

    request.callback = new ResponseHandler(this, "RegisterToken");
    request.start(System.currentTimeMillis());

    dispatch(request);
  }

  public final void onTokenRegistered(String body) {  }

  private void eraseTokens()
  {
    HttpBase request = createRequest();
    request.addParam("device_id", App.getInstance().getDeviceId());
    request.addParam("action", "eraseTokens");

    request.method = "GET";
    request.url = new StringBuffer().append(this.baseUrl.substring(0, this.baseUrl.indexOf("MergeService"))).append("Navimote/").toString();
    request.endpoint = "LongPoll.aspx";

    request.callback = new ResponseHandler(this, "EraseTokens");
    request.start(System.currentTimeMillis());

    dispatch(request);
  }

  public final void onTokensErased(String body) { } 
  /**
   * True while a long poll is outstanding; startLongPoll refuses to start another until
   * onLongPollResponse clears it.
   */
  private boolean polling = false;
  /**
   * Start time of the latest poll; replies carrying any other start time are ignored.
   */
  long lastPollTime = 0L;
  /**
   * True while the poll timeout is being calibrated rather than read from settings.
   */
  private boolean backoffActive = false;
  int pollTimeout = 600;
  /**
   * Longest timeout that held so far during calibration.
   */
  private int successTimeout = 0;
  /**
   * Shortest timeout that timed out so far; zero means none has timed out yet.
   */
  private int failureTimeout = 0;
  private int calibrationRounds = 0;

  /**
   * Starts one long poll, choosing its timeout first. With no stored timeout, or a stored one
   * calibrated in a different month, calibration starts from defaultTimeout; if calibration is
   * already running, its current timeout is kept.
   */
  public final void startLongPoll() { if (this.polling) {
      return;
    }
    HttpBase request = createRequest();
    request.addParam("device_id", App.getInstance().getDeviceId());
    String storedTimeout = App.getInstance().getSettings().get("LongPollTimeout");
    if (storedTimeout == null)
    {
      if (!this.backoffActive) {
        this.backoffActive = true;
        this.pollTimeout = this.defaultTimeout;
        this.calibrationRounds = 0;
      }
    } else {
      String calibrationDate = App.getInstance().getSettings().get("CalibrationDate");
      Calendar calendar = Calendar.getInstance();
      // The month key is the year followed by the 1-based month number, with no separator or
      // padding; a stored key that differs in any way triggers recalibration.
      String currentMonth = new StringBuffer().append(calendar.get(Calendar.YEAR)).append(calendar.get(Calendar.MONTH) + 1).toString();
      if ((calibrationDate == null) || (!calibrationDate.equals(currentMonth))) {
        if (!this.backoffActive) {
          this.backoffActive = true;
          this.pollTimeout = this.defaultTimeout;
          this.calibrationRounds = 0;
        }
      }
      else this.pollTimeout = Integer.parseInt(storedTimeout);
    }

    request.addParam("to", new StringBuffer().append("").append(this.pollTimeout).toString());
    request.method = "GET";
    request.url = new StringBuffer().append(this.baseUrl.substring(0, this.baseUrl.indexOf("MergeService"))).append("Navimote/").toString();
    request.endpoint = "LongPoll.aspx";
    request.callback = new ResponseHandler(this, request.endpoint);
    // The same timestamp goes into lastPollTime and the request, so that the reply can be matched
    // to this poll.
    this.lastPollTime = System.currentTimeMillis();
    request.start(this.lastPollTime);
    // Set before dispatch so that a second call cannot start another poll while this one is in
    // flight.
    this.polling = true;
    dispatch(request);

    if (this.backoffActive)
    {
      // During calibration, an extra PollTask thread is started, just as startPollThread would.
      new Thread(new PollTask(this)).start();
    }
  }

  /**
   * Handles a long-poll reply. Only an empty body counts as a calibration round; it held unless
   * the error is exactly "Connection timed out". Every matching reply, empty or not, is then
   * passed to the listener.
   */
  public final void onLongPollResponse(String body, String error, long startedAt)
  {
    if (startedAt != this.lastPollTime) {
      return;
    }
    this.polling = false;
    if (body.equals(""))
    {
      boolean held = true;
      if ((error != null) && (error.equals("Connection timed out")))
        held = false;
      // calibration: narrow the timeout between the longest one that held and the shortest one that timed out
      if (this.backoffActive)
      {
        // Trace from 600: it held, so success=600 and, with no failure yet, the timeout doubles to
        // 1200. It times out, so failure=1200 and the timeout becomes (1200+600)/2=900. It holds,
        // so success=900 and the next timeout is (1200+900)/2=1050.
        if (held) {
          this.successTimeout = this.pollTimeout;
          if (this.failureTimeout == 0)
            this.pollTimeout *= 2;
          else
            this.pollTimeout = ((this.failureTimeout + this.successTimeout) / 2);
        } else {
          this.failureTimeout = this.pollTimeout;
          if (this.successTimeout == 0)
            this.pollTimeout /= 2;
          else {
            this.pollTimeout = ((this.failureTimeout + this.successTimeout) / 2);
          }
        }
        this.calibrationRounds += 1;
        // After the sixth round the last held value, not the current trial value, is saved
        // together with the current month key, so later polls skip calibration until the month
        // changes.
        if (this.calibrationRounds == this.maxCalibrationRounds) {
          this.backoffActive = false;
          App.getInstance().getSettings().put("LongPollTimeout", new StringBuffer().append("").append(this.successTimeout).toString());
          Calendar calendar = Calendar.getInstance();
          String currentMonth = new StringBuffer().append(calendar.get(Calendar.YEAR)).append(calendar.get(Calendar.MONTH) + 1).toString();
          App.getInstance().getSettings().put("CalibrationDate", currentMonth);
        }
      }
    }
    this.listener.onLongPoll(body);
  }

  /**
   * Posts cell and network scans, with the fix's latitude, longitude and precision only when the
   * fix exists and is valid, to the Navimote locate page.
   */
  public final void sendScans(Node[] cells, LocationSample fix)
  {
    HttpBase request = createRequest();
    String scans = App.formatScans(cells);
    request.addParam("device_id", App.getInstance().getDeviceId());
    request.addParam("v", App.getInstance().getSettings().get("version"));
    request.addParam("scans", scans);
    if ((fix != null) && (fix.isValid())) {
      request.addParam("lat", new StringBuffer().append("").append(fix.getLatitude()).toString());
      request.addParam("lon", new StringBuffer().append("").append(fix.getLongitude()).toString());
      request.addParam("prec", new StringBuffer().append("").append(fix.getPrecision()).toString());
    }
    request.method = "POST";
    request.url = new StringBuffer().append(this.baseUrl.substring(0, this.baseUrl.indexOf("MergeService"))).append("Navimote/").toString();
    request.endpoint = "NavimoteLocate.aspx";
    request.callback = new ResponseHandler(this, request.endpoint);
    request.start(System.currentTimeMillis());

    dispatch(request);
  }

  public final void onLocateResponse(String body, String error) {
    if (error.length() > 0) {
      System.out.println(new StringBuffer().append("Network Error: ").append(error).toString());
    } else {
      this.listener.onLocateResult(body); }
  }

  public final void locate(Node[] cells) {
    sendLocateRequest(cells, false); } 
  /**
   * Asks the service to locate the device from scans. Without both a username and password it
   * falls back to the license key, and with neither it returns without sending anything.
   */
  public final void sendLocateRequest(Node[] cells, boolean withAddress) {
    String username = App.getInstance().getAccount().get("username");
    String password = App.getInstance().getAccount().get("password");
    HttpBase request = createRequest();
    String scans = App.formatScans(cells);
    int gps = 0;

    // Platform codes 10 and 11 always report GPS; other platforms ask the listener.
    if ((DeviceInfo.getPlatform() == 10) || (DeviceInfo.getPlatform() == 11))
      gps = 1;
    else {
      gps = (this.listener.isGpsEnabled()) ? 1 : 0;
    }
    // The account must hold a "trackerEnabled" value, otherwise equals is called on null; the
    // result is always exactly "true" or "false".
    String trackUser = App.getInstance().getAccount().get("trackerEnabled").equals("true") ? "true" : "false";
    if ((username != null) && (password != null)) {
      request.addParam("user", username);
      request.addParam("password", password);
    }
    else {
      if (this.licenseKey != null)
        request.addParam("license_key", this.licenseKey);
      else {
        return;
      }
    }
    request.addParam("device_id", App.getInstance().getDeviceId());
    request.addParam("v", App.getInstance().getSettings().get("version"));
    request.addParam("scans", scans);
    request.addParam("mode", "plist");
    if (withAddress)
      request.addParam("optfield", "streetaddress");
    if (gps == 1)
      request.addParam("id", "APP_ID");
    request.addParam("trackuser", new StringBuffer().append("").append(trackUser).toString());
    request.method = "POST";
    if (this.baseUrl.indexOf("Webapps") > 0)
      request.endpoint = "LocateMe.aspx";
    else
      request.endpoint = "LocateMe";
    request.callback = new ResponseHandler(this, request.endpoint);
    request.start(System.currentTimeMillis());

    dispatch(request);
  }

  /**
   * Turns a locate reply into one Callback and registers it. An error text becomes the fix; a
   * "Message" entry replaces that fix. An empty or null body yields a default LocationSample.
   */
  public final void handleLocateReply(String body, String error) {
    Callback callback = new Callback();
    LocationSample sample = null;
    if ((error != null) && (!error.equals(""))) {
      LocationFix message = new LocationFix(error);
      callback.setFix(message);
    }
    if ((body == null) || (body.equals(""))) {
      sample = new LocationSample();
    } else {
      Hashtable values = App.parseParams(body);
      // Coordinates are read only when both keys exist; "Precision" and "Type" must then also be
      // present, or parsing throws.
      if ((values.containsKey("Latitude")) && (values.containsKey("Longitude"))) {
        double latitude = Double.parseDouble((String)values.get("Latitude"));
        double longitude = Double.parseDouble((String)values.get("Longitude"));
        double precision = Double.parseDouble((String)values.get("Precision"));
        sample = new LocationSample(latitude, longitude, precision);
        String type = (String)values.get("Type");
        // Type "wifi" sets source 2 and "phone" sets source 1, ignoring case; any other type
        // leaves the source unchanged.
        if (type.toLowerCase().equals("wifi"))
          sample.setSource(2);
        else if (type.toLowerCase().equals("phone"))
          sample.setSource(1);
        if (values.containsKey("StreetAddress"))
          sample.setStreetAddress((String)values.get("StreetAddress"));
        callback.setSample(sample);
      }
      if (values.containsKey("Message")) {
        LocationFix message = new LocationFix((String)values.get("Message"));
        // A message must carry a numeric "MessagePriority".
        message.setPriority(Integer.parseInt((String)values.get("MessagePriority")));
        if (values.containsKey("ButtonURL")) {
          LocationInfo button = new LocationInfo();
          // The button URL arrives with ampersands escaped as "&amp;", which are turned back into
          // "&".
          button.setUrl(App.replaceAll((String)values.get("ButtonURL"), "&amp;", "&"));
          button.setCaption((String)values.get("ButtonCaption"));
          message.setInfo(button);
        }
        callback.setFix(message);
      }
    }
    // Overwrites the sample set above with the same value; when the body has no coordinates this
    // sets null.
    callback.setSample(sample);
    this.resultHandler.register(callback);
  }

  private static String emptyValue() { return ""; }

  private void deliverResponse(HttpBase request, int waitMillis) {
    try {
      if (this.listener != null)
        this.listener.setBusy(true);
      if (request != null) {
        HttpResult reply = request.execute(false);
        if ((reply == null) || (reply.result == HttpResult.ERROR)) {
          if (request.callback != null)
            request.callback.onResponse("", "Could not connect to server", request.getStartedAt());
        }
        else if (request.callback != null)
          request.callback.onResponse(new String(reply.body), reply.result == 0 ? "" : "Could not connect to server", request.getStartedAt());
      }
      else if (waitMillis > 0) {
        try {
          Thread.sleep(waitMillis);
        } catch (Exception e) { System.out.println(e);
        }
      }
      if (this.listener != null)
        this.listener.setBusy(false);
    } catch (Exception e) {
      System.out.println(e);
      if (this.listener != null)
        this.listener.setBusy(false);
    }
  }

  private static String encodeString(String text) { byte[] encoded = App.getInstance().getCodec().encode(text.getBytes());
    return Base64Encoder.encode(encoded, 0, encoded.length);
  }

  /**
   * Loads the transport class for the platform by name, so the classes for other platforms need
   * not be present; the chosen class needs a public no-argument constructor.
   */
  private HttpBase createRequest() {
    HttpBase request = null;
    try {
      if (DeviceInfo.getPlatform() == 3) {
        request = (HttpBase)Class.forName("com.talrino.blackberry.BBHTTPRequest").newInstance();
      }
      else if (DeviceInfo.isMidp()) {
        request = (HttpBase)Class.forName("unnamed.HttpTransport").newInstance();
      }
      else request = (HttpBase)Class.forName("com.talrino.laptop.LHTTPRequest").newInstance();
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
    }
    // Every request starts at baseUrl; SOAP and Navimote requests later replace this url, while
    // the upload, Buddies and LocateMe requests keep it.
    request.url = this.baseUrl;
    return request;
  }

  /**
   * Runs one request for the given client on the calling thread. A null or ERROR reply gives the
   * callback an empty body and "Could not connect to server"; any other reply passes its body as a
   * String, with empty error text only when the result code is 0. The start time is passed on so
   * that long-poll replies can be matched.
   */
  static void deliverResponseTo(MergeServiceClient client, HttpBase request, int waitMillis)
  {
    // the wait without a request is fixed at one second; the waitMillis argument is not used
    int sleepMillis = 1000;
    // The listener is set busy before the call and idle afterwards, on both the normal and the
    // exception path.
    try {
      if (client.listener != null)
        client.listener.setBusy(true);
      if (request != null) {
        HttpResult reply = request.execute(false);
        if ((reply == null) || (reply.result == HttpResult.ERROR)) {
          if (request.callback != null)
            request.callback.onResponse("", "Could not connect to server", request.getStartedAt());
        }
        else if (request.callback != null)
          request.callback.onResponse(new String(reply.body), reply.result == 0 ? "" : "Could not connect to server", request.getStartedAt());
      }
      else if (sleepMillis > 0) {
        try {
          Thread.sleep(sleepMillis);
        } catch (Exception e) {
          System.out.println(e);
        }
      }
      if (client.listener != null)
        client.listener.setBusy(false);
    } catch (Exception e) {
      System.out.println(e);
      if (client.listener != null)
        client.listener.setBusy(false);
    }
  }
}
