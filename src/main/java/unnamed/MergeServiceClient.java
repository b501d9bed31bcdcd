package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class MergeServiceClient
{
  private LocationEngine listener;
  private CallbackRegistry resultHandler;
  private Vector pending = new Vector();
  private boolean busy;
  private boolean ready;
  private boolean stopped;
  String baseUrl = "http://my.service.example/Webapps/MergeService/";
  String serviceUrl = this.baseUrl;
  String licenseKey = null;
  private String tag;
  private String extra;
  private int defaultTimeout = 600;
  private int maxCalibrationRounds = 6;
  private boolean verbose;

  public final void setListener(LocationEngine listener)
  {
    this.listener = listener;
  }

  public final void setResultHandler(CallbackRegistry paramCallbackRegistry) {
    this.resultHandler = paramCallbackRegistry; }

  private void dispatch(HttpBase paramHttpBase) { Thread localThread = new Thread(new RequestTask(this, paramHttpBase));
    localThread.start();
  }

  private void startPollThread() {
    Thread localThread = new Thread(new PollTask(this));
    localThread.start();
  }

  public final void setBaseUrl(String paramString) {
    if (!paramString.endsWith("/"))
      paramString = new StringBuffer().append(paramString).append("/").toString();
    this.baseUrl = paramString;
    this.serviceUrl = paramString;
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

  protected final void onReceive(String paramString)
  {
  }

  private void setVerbose(boolean paramBoolean)
  {
  }

  public final void checkNewVersion()
  {
    String str = new StringBuffer().append(this.serviceUrl).append("MergeService.asmx").toString();
    HttpBase localHttpBase = createRequest();
    localHttpBase.url = str;
    localHttpBase.endpoint = "CheckNewVersion";
    if (DeviceInfo.getPlatform() == 3)
    {
      boolean wrapperFound = true;
      try {
        Class.forName("com.talrino.blackberry.SIMCardInfoWrapper");
      } catch (Exception localException) {
        wrapperFound = false;
      }
      // devices without the SIM card wrapper class are offered the 4_0_0 build
      localHttpBase.addParam("url", wrapperFound ? "http://www.service.example/downloads/client.cod" : "http://www.service.example/downloads/4_0_0/client.cod");
    }
    else
    {
      if ((System.getProperty("microedition.location.version") == null) || (!DeviceUtil.isClassAvailable("javax.microedition.location.Location")))
      {
        localHttpBase.addParam("url", "http://www.service.example/downloads/client.jar");
      }
      else
        localHttpBase.addParam("url", "http://www.service.example/downloads/jsr179/client.jar");
    }
    if (DeviceInfo.isMidp())
      localHttpBase.addParam("clientDate", new StringBuffer().append("").append(App.getInstance().getSettings().get("DateInstalled")).toString());
    localHttpBase.method = "SOAP";
    localHttpBase.callback = new ResponseHandler(this, localHttpBase.endpoint);
    localHttpBase.start(System.currentTimeMillis());
    dispatch(localHttpBase);
  }

  public final void onVersionResponse(String paramString1, String paramString2)
  {
    if (paramString2.length() > 0) {
      System.out.println(new StringBuffer().append("Network Error: ").append(paramString2).toString());
    } else {
      if ((!paramString1.equals("")) && (paramString1.equals("true")))
        this.listener.onUpdateAvailable();
    }
  }

  public final void reverseGeocode(LocationSample paramLocationSample) {
    String str = new StringBuffer().append(this.serviceUrl).append("MergeService.asmx").toString();
    HttpBase localHttpBase = createRequest();
    localHttpBase.url = str;
    localHttpBase.endpoint = "ReverseGeocode";
    localHttpBase.addParam("lat", new StringBuffer().append(paramLocationSample.getLatitude()).toString());
    localHttpBase.addParam("lon", new StringBuffer().append(paramLocationSample.getLongitude()).toString());
    localHttpBase.method = "SOAP";
    localHttpBase.callback = new ResponseHandler(this, localHttpBase.endpoint);
    localHttpBase.start(System.currentTimeMillis());

    dispatch(localHttpBase);
  }

  public final void onReverseGeocodeResponse(String paramString1, String paramString2)
  {
    if (paramString2.length() > 0) {
      System.out.println(new StringBuffer().append("Network Error: ").append(paramString2).toString());
    }
    else
      this.listener.onReverseGeocode(paramString1);
  }

  public final void requestCellLookup(int paramInt1, int paramInt2)
  {
    String str = new StringBuffer().append(this.serviceUrl).append("MergeService.asmx").toString();
    HttpBase localHttpBase = createRequest();
    localHttpBase.url = str;
    localHttpBase.endpoint = "GetMccMnc";
    localHttpBase.addParam("lac", new StringBuffer().append(paramInt1).toString());
    localHttpBase.addParam("cellid", new StringBuffer().append(paramInt2).toString());
    localHttpBase.method = "SOAP";
    localHttpBase.callback = new ResponseHandler(this, localHttpBase.endpoint);
    localHttpBase.start(System.currentTimeMillis());

    dispatch(localHttpBase);
  }

  public final void onCellLookupResponse(String paramString1, String paramString2)
  {
    if (paramString2.length() > 0) {
      System.out.println(new StringBuffer().append("Network Error: ").append(paramString2).toString());
    } else if (!paramString1.equals("")) {
      String[] arrayOfString = DeviceUtil.explode(paramString1, ',');
      int i = Integer.parseInt(arrayOfString[0]);
      int j = Integer.parseInt(arrayOfString[1]);
      this.listener.onCellResult(i, j);
    }
  }

  protected final void uploadData(byte[] paramArrayOfByte)
  {
    String str1 = App.getProperty("version") == null ? "N/A" : App.getProperty("version");
    String str2 = App.getInstance().getDeviceId();
    String str3 = App.getInstance().getAccount().get("username");
    String str4 = App.getInstance().getAccount().get("password");
    String str5 = Base64Encoder.encode(paramArrayOfByte, 0, paramArrayOfByte.length);
    HttpBase localHttpBase = createRequest();
    if (this.baseUrl.indexOf("Webapps") > 0)
      localHttpBase.endpoint = "Upload.aspx";
    else
      localHttpBase.endpoint = "Upload";
    localHttpBase.addParam("appversion", str1);
    if (DeviceInfo.getPlatform() == 11)
      localHttpBase.addParam("objectType", "plistenc");
    else
      localHttpBase.addParam("objectType", "dataobject");
    localHttpBase.addParam("deviceid", str2);
    localHttpBase.addParam("compressed", "false");
    localHttpBase.addParam("data", str5);
    localHttpBase.addParam("total", "0");
    if (str3 != null) {
      localHttpBase.addParam("username", str3);
      localHttpBase.addParam("password", str4);
    }
    else if (this.licenseKey != null) {
      localHttpBase.addParam("licensekey", this.licenseKey);
    }
    localHttpBase.method = "POST";
    localHttpBase.callback = new ResponseHandler(this, localHttpBase.endpoint);
    localHttpBase.start(System.currentTimeMillis());
    localHttpBase.message = "Uploading data. Please wait...";

    dispatch(localHttpBase);
  }

  private void uploadBytes(String paramString, byte[] paramArrayOfByte)
  {
    String str1 = App.getInstance().getDeviceId();
    String str2 = App.getInstance().getAccount().get("username");
    String str3 = App.getInstance().getAccount().get("password");
    String str4 = Base64Encoder.encode(paramArrayOfByte, 0, paramArrayOfByte.length);
    HttpBase localHttpBase = createRequest();
    if (this.baseUrl.indexOf("Webapps") > 0)
      localHttpBase.endpoint = "Upload.aspx";
    else
      localHttpBase.endpoint = "Upload";
    localHttpBase.addParam("appversion", paramString);
    if (DeviceInfo.getPlatform() == 11)
      localHttpBase.addParam("objectType", "plistenc");
    else
      localHttpBase.addParam("objectType", "dataobject");
    localHttpBase.addParam("deviceid", str1);
    localHttpBase.addParam("compressed", "false");
    localHttpBase.addParam("data", str4);
    localHttpBase.addParam("total", "0");
    if (str2 != null) {
      localHttpBase.addParam("username", str2);
      localHttpBase.addParam("password", str3);
    }
    else if (this.licenseKey != null) {
      localHttpBase.addParam("licensekey", this.licenseKey);
    }
    localHttpBase.method = "POST";
    localHttpBase.callback = new ResponseHandler(this, localHttpBase.endpoint);
    localHttpBase.start(System.currentTimeMillis());
    localHttpBase.message = "Uploading data. Please wait...";

    dispatch(localHttpBase);
  }

  private void postUpload(String paramString1, String paramString2, byte[] paramArrayOfByte)
  {
    String str1 = App.getInstance().getAccount().get("username");
    String str2 = App.getInstance().getAccount().get("password");
    String str3 = Base64Encoder.encode(paramArrayOfByte, 0, paramArrayOfByte.length);

    HttpBase localHttpBase = createRequest();
    if (this.baseUrl.indexOf("Webapps") > 0)
      localHttpBase.endpoint = "Upload.aspx";
    else
      localHttpBase.endpoint = "Upload";
    localHttpBase.addParam("appversion", paramString1);
    if (DeviceInfo.getPlatform() == 11)
      localHttpBase.addParam("objectType", "plistenc");
    else
      localHttpBase.addParam("objectType", "dataobject");
    localHttpBase.addParam("deviceid", paramString2);
    localHttpBase.addParam("compressed", "false");
    localHttpBase.addParam("data", str3);
    localHttpBase.addParam("total", "0");
    if (str1 != null) {
      localHttpBase.addParam("username", str1);
      localHttpBase.addParam("password", str2);
    }
    else if (this.licenseKey != null) {
      localHttpBase.addParam("licensekey", this.licenseKey);
    }
    localHttpBase.method = "POST";
    localHttpBase.callback = new ResponseHandler(this, localHttpBase.endpoint);
    localHttpBase.start(System.currentTimeMillis());
    localHttpBase.message = "Uploading data. Please wait...";

    dispatch(localHttpBase);
  }

  public final void onServerMessage(String paramString1, String paramString2)
  {
    if (this.resultHandler != null) {
      LocationFix localLocationFix = null;
      Callback localCallback = new Callback();
      if (paramString2.length() > 0) {
        System.out.println(new StringBuffer().append("Network Error: ").append(paramString2).toString());
        localLocationFix = new LocationFix(paramString2);
      } else {
        localLocationFix = new LocationFix(paramString1);
      }
      localCallback.setFix(localLocationFix);
      this.resultHandler.register(localCallback);
    }
  }

  public final void sendLocation(boolean paramBoolean1, boolean paramBoolean2, LocationSample paramLocationSample, boolean paramBoolean3)
  {
    String str1 = App.getInstance().getAccount().get("username");
    String str2 = App.getInstance().getAccount().get("password");
    HttpBase localHttpBase = createRequest();
    if ((str1 != null) && (str2 != null)) {
      localHttpBase.addParam("user", str1);
      localHttpBase.addParam("password", str2);
    }
    if (paramBoolean2) {
      String str3 = App.truncate(new StringBuffer().append(paramLocationSample.getLatitude()).toString(), 3, 6);
      String str4 = App.truncate(new StringBuffer().append(paramLocationSample.getLongitude()).toString(), 3, 6);
      localHttpBase.addParam("lat", str3);
      localHttpBase.addParam("lon", str4);
    }
    if (!paramBoolean1)
      localHttpBase.addParam("action", "sendLocation");
    if (paramBoolean3)
      localHttpBase.addParam("clearCache", "true");
    localHttpBase.addParam("timezone", new StringBuffer().append(App.getTimezoneOffset()).toString());
    localHttpBase.method = "POST";
    if (this.baseUrl.indexOf("Webapps") > 0)
      localHttpBase.endpoint = "Buddies.aspx";
    else
      localHttpBase.endpoint = "Buddies";
    localHttpBase.callback = new ResponseHandler(this, localHttpBase.endpoint);
    localHttpBase.start(System.currentTimeMillis());

    dispatch(localHttpBase);
  }

  public final void parseKmlPlacemarks(String paramString)
  {
    Vector localVector = new Vector();
    if ((paramString != null) && (!paramString.equals(""))) {
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(paramString.getBytes());
      try
      {
        XmlLexer localXmlLexer = new XmlLexer(new CharInput(new InputStreamReader(localByteArrayInputStream)));
        XmlBuilder localXmlBuilder = new XmlBuilder();
        localXmlBuilder.parse(localXmlLexer);
        TextSource localTextSource1 = localXmlBuilder.getRoot().getChild(0);

        Element localElement = localTextSource1;
        if (localTextSource1.getName().toLowerCase().equals("document"))
          localElement = localElement.getChild(0);
        for (int i = 0; i < localElement.getChildCount(); i++) {
          TextSource localTextSource2 = localElement.getChild(i);
          if ((localTextSource2.getName() == null) || (!localTextSource2.getName().equals("Placemark")))
            continue;
          Satellite localSatellite = new Satellite();
          for (int j = 0; j < localTextSource2.getChildCount(); j++) {
            TextSource localTextSource3 = localTextSource2.getChild(j);
            if ((localTextSource3.getName() != null) && (localTextSource3.getName().equals("name"))) {
              String str = localTextSource3.getText();
              String placemarkName = "";
              String[] arrayOfString = DeviceUtil.explode(str, ' ');
              for (int m = 0; m < arrayOfString.length - 2; m++) {
                placemarkName = new StringBuffer().append(placemarkName).append(arrayOfString[m]).append(" ").toString();
              }
              if (placemarkName.length() > 0)
                placemarkName = placemarkName.substring(0, placemarkName.length() - 1);
              localSatellite.name = placemarkName;
              // the last two words of the name hold the timestamp
              String dateText = new StringBuffer().append(arrayOfString[(arrayOfString.length - 2)]).append(" ").append(arrayOfString[(arrayOfString.length - 1)]).toString();
              Date localDate = App.parseDate(dateText);
              localSatellite.position.setTime(localDate.getTime());
            }
            if ((localTextSource3.getName() == null) || (!localTextSource3.getName().toLowerCase().equals("point")))
              continue;
            // coordinates are given as "longitude,latitude,..."
            String coordinates = localTextSource3.getChild(0).getText();
            int k = coordinates.indexOf(",");
            String string = coordinates.substring(0, k);
            localSatellite.position.setLongitude(Double.parseDouble(string));
            string = coordinates.substring(k + 1, coordinates.indexOf(",", k + 1));
            localSatellite.position.setLatitude(Double.parseDouble(string));
          }

          localVector.addElement(localSatellite);
        }
      } catch (Exception localException) {
        System.out.println(localException.toString());
      }
    }
    if (localVector.size() > 0) {
      Satellite[] arrayOfSatellite = new Satellite[localVector.size()];
      localVector.copyInto(arrayOfSatellite);
      this.listener.onPlacemarks(arrayOfSatellite);
    }
  }

  public final void registerToken(String paramString)
  {
    HttpBase localHttpBase = createRequest();
    localHttpBase.addParam("device_id", App.getInstance().getDeviceId());
    localHttpBase.addParam("token", paramString);
    localHttpBase.addParam("action", "register");

    localHttpBase.method = "GET";
    localHttpBase.url = new StringBuffer().append(this.baseUrl.substring(0, this.baseUrl.indexOf("MergeService"))).append("Navimote/").toString();
    localHttpBase.endpoint = "LongPoll.aspx";

    localHttpBase.callback = new ResponseHandler(this, "RegisterToken");
    localHttpBase.start(System.currentTimeMillis());

    dispatch(localHttpBase);
  }

  public final void onTokenRegistered(String paramString) {  }

  private void eraseTokens()
  {
    HttpBase localHttpBase = createRequest();
    localHttpBase.addParam("device_id", App.getInstance().getDeviceId());
    localHttpBase.addParam("action", "eraseTokens");

    localHttpBase.method = "GET";
    localHttpBase.url = new StringBuffer().append(this.baseUrl.substring(0, this.baseUrl.indexOf("MergeService"))).append("Navimote/").toString();
    localHttpBase.endpoint = "LongPoll.aspx";

    localHttpBase.callback = new ResponseHandler(this, "EraseTokens");
    localHttpBase.start(System.currentTimeMillis());

    dispatch(localHttpBase);
  }

  public final void onTokensErased(String paramString) { } 
  private boolean polling = false;
  long lastPollTime = 0L;
  private boolean backoffActive = false;
  int pollTimeout = 600;
  private int successTimeout = 0;
  private int failureTimeout = 0;
  private int calibrationRounds = 0;

  public final void startLongPoll() { if (this.polling) {
      return;
    }
    HttpBase localHttpBase = createRequest();
    localHttpBase.addParam("device_id", App.getInstance().getDeviceId());
    String str = App.getInstance().getSettings().get("LongPollTimeout");
    if (str == null)
    {
      if (!this.backoffActive) {
        this.backoffActive = true;
        this.pollTimeout = this.defaultTimeout;
        this.calibrationRounds = 0;
      }
    } else {
      String calibrationDate = App.getInstance().getSettings().get("CalibrationDate");
      Calendar localCalendar = Calendar.getInstance();
      String currentMonth = new StringBuffer().append(localCalendar.get(1)).append(localCalendar.get(2) + 1).toString();
      if ((calibrationDate == null) || (!calibrationDate.equals(currentMonth))) {
        if (!this.backoffActive) {
          this.backoffActive = true;
          this.pollTimeout = this.defaultTimeout;
          this.calibrationRounds = 0;
        }
      }
      else this.pollTimeout = Integer.parseInt(str);
    }

    localHttpBase.addParam("to", new StringBuffer().append("").append(this.pollTimeout).toString());
    localHttpBase.method = "GET";
    localHttpBase.url = new StringBuffer().append(this.baseUrl.substring(0, this.baseUrl.indexOf("MergeService"))).append("Navimote/").toString();
    localHttpBase.endpoint = "LongPoll.aspx";
    ResponseHandler localResponseHandler = new ResponseHandler(this, localHttpBase.endpoint);localHttpBase.callback = localResponseHandler;
    this.lastPollTime = System.currentTimeMillis();
    localHttpBase.start(this.lastPollTime);
    this.polling = true;
    dispatch(localHttpBase);

    if (this.backoffActive)
    {
      Thread localThread = new Thread(new PollTask(this));
      localThread.start();
    }
  }

  public final void onLongPollResponse(String paramString1, String paramString2, long paramLong)
  {
    if (paramLong != this.lastPollTime) {
      return;
    }
    this.polling = false;
    if (paramString1.equals(""))
    {
      boolean bool = true;
      if ((paramString2 != null) && (paramString2.equals("Connection timed out")))
        bool = false;
      // calibration: narrow the timeout between the longest one that held and the shortest one that timed out
      if (this.backoffActive)
      {
        if (bool) {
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
        if (this.calibrationRounds == this.maxCalibrationRounds) {
          this.backoffActive = false;
          App.getInstance().getSettings().put("LongPollTimeout", new StringBuffer().append("").append(this.successTimeout).toString());
          Calendar localCalendar = Calendar.getInstance();
          String str = new StringBuffer().append(localCalendar.get(1)).append(localCalendar.get(2) + 1).toString();
          App.getInstance().getSettings().put("CalibrationDate", str);
        }
      }
    }
    this.listener.onLongPoll(paramString1);
  }

  public final void sendScans(Node[] paramArrayOfNode, LocationSample paramLocationSample)
  {
    HttpBase localHttpBase = createRequest();
    String str1 = App.formatScans(paramArrayOfNode);
    localHttpBase.addParam("device_id", App.getInstance().getDeviceId());
    localHttpBase.addParam("v", App.getInstance().getSettings().get("version"));
    localHttpBase.addParam("scans", str1);
    if ((paramLocationSample != null) && (paramLocationSample.isValid())) {
      localHttpBase.addParam("lat", new StringBuffer().append("").append(paramLocationSample.getLatitude()).toString());
      localHttpBase.addParam("lon", new StringBuffer().append("").append(paramLocationSample.getLongitude()).toString());
      localHttpBase.addParam("prec", new StringBuffer().append("").append(paramLocationSample.getPrecision()).toString());
    }
    localHttpBase.method = "POST";
    localHttpBase.url = new StringBuffer().append(this.baseUrl.substring(0, this.baseUrl.indexOf("MergeService"))).append("Navimote/").toString();
    localHttpBase.endpoint = "NavimoteLocate.aspx";
    localHttpBase.callback = new ResponseHandler(this, localHttpBase.endpoint);
    localHttpBase.start(System.currentTimeMillis());

    dispatch(localHttpBase);
  }

  public final void onLocateResponse(String paramString1, String paramString2) {
    if (paramString2.length() > 0) {
      System.out.println(new StringBuffer().append("Network Error: ").append(paramString2).toString());
    } else {
      this.listener.onLocateResult(paramString1); }
  }

  public final void locate(Node[] paramArrayOfNode) {
    sendLocateRequest(paramArrayOfNode, false); } 
  public final void sendLocateRequest(Node[] paramArrayOfNode, boolean paramBoolean) {
    String str1 = App.getInstance().getAccount().get("username");
    String str2 = App.getInstance().getAccount().get("password");
    HttpBase localHttpBase = createRequest();
    String str3 = App.formatScans(paramArrayOfNode);
    int i = 0;

    if ((DeviceInfo.getPlatform() == 10) || (DeviceInfo.getPlatform() == 11))
      i = 1;
    else {
      i = (this.listener.isGpsEnabled()) ? 1 : 0;
    }
    String str4 = App.getInstance().getAccount().get("trackerEnabled").equals("true") ? "true" : "false";
    if ((str1 != null) && (str2 != null)) {
      localHttpBase.addParam("user", str1);
      localHttpBase.addParam("password", str2);
    }
    else {
      if (this.licenseKey != null)
        localHttpBase.addParam("license_key", this.licenseKey);
      else {
        return;
      }
    }
    localHttpBase.addParam("device_id", App.getInstance().getDeviceId());
    localHttpBase.addParam("v", App.getInstance().getSettings().get("version"));
    localHttpBase.addParam("scans", str3);
    localHttpBase.addParam("mode", "plist");
    if (paramBoolean)
      localHttpBase.addParam("optfield", "streetaddress");
    if (i == 1)
      localHttpBase.addParam("id", "APP_ID");
    localHttpBase.addParam("trackuser", new StringBuffer().append("").append(str4).toString());
    localHttpBase.method = "POST";
    if (this.baseUrl.indexOf("Webapps") > 0)
      localHttpBase.endpoint = "LocateMe.aspx";
    else
      localHttpBase.endpoint = "LocateMe";
    localHttpBase.callback = new ResponseHandler(this, localHttpBase.endpoint);
    localHttpBase.start(System.currentTimeMillis());

    dispatch(localHttpBase);
  }

  public final void handleLocateReply(String paramString1, String paramString2) {
    Callback localCallback = new Callback();
    LocationSample localLocationSample = null;
    if ((paramString2 != null) && (!paramString2.equals(""))) {
      LocationFix localObject = new LocationFix(paramString2);
      localCallback.setFix(localObject);
    }
    if ((paramString1 == null) || (paramString1.equals(""))) {
      localLocationSample = new LocationSample();
    } else {
      Hashtable localHashtable = App.parseParams(paramString1);
      if ((localHashtable.containsKey("Latitude")) && (localHashtable.containsKey("Longitude"))) {
        double d1 = Double.parseDouble((String)localHashtable.get("Latitude"));
        double d2 = Double.parseDouble((String)localHashtable.get("Longitude"));
        double d3 = Double.parseDouble((String)localHashtable.get("Precision"));
        localLocationSample = new LocationSample(d1, d2, d3);
        String str = (String)localHashtable.get("Type");
        if (str.toLowerCase().equals("wifi"))
          localLocationSample.setType(2);
        else if (str.toLowerCase().equals("phone"))
          localLocationSample.setType(1);
        if (localHashtable.containsKey("StreetAddress"))
          localLocationSample.setStreetAddress((String)localHashtable.get("StreetAddress"));
        localCallback.setSample(localLocationSample);
      }
      if (localHashtable.containsKey("Message")) {
        LocationFix localObject = new LocationFix((String)localHashtable.get("Message"));
        localObject.setPriority(Integer.parseInt((String)localHashtable.get("MessagePriority")));
        if (localHashtable.containsKey("ButtonURL")) {
          LocationInfo localLocationInfo = new LocationInfo();
          localLocationInfo.setUrl(App.replaceAll((String)localHashtable.get("ButtonURL"), "&amp;", "&"));
          localLocationInfo.setCaption((String)localHashtable.get("ButtonCaption"));
          localObject.setInfo(localLocationInfo);
        }
        localCallback.setFix(localObject);
      }
    }
    localCallback.setSample(localLocationSample);
    this.resultHandler.register(localCallback);
  }

  private static String emptyValue() { return ""; }

  private void deliverResponse(HttpBase paramHttpBase, int paramInt) {
    try {
      if (this.listener != null)
        this.listener.setBusy(true);
      if (paramHttpBase != null) {
        HttpResult localHttpResult = paramHttpBase.execute(false);
        if ((localHttpResult == null) || (localHttpResult.result == HttpResult.ERROR)) {
          if (paramHttpBase.callback != null)
            paramHttpBase.callback.onResponse("", "Could not connect to server", paramHttpBase.getStartedAt());
        }
        else if (paramHttpBase.callback != null)
          paramHttpBase.callback.onResponse(new String(localHttpResult.body), localHttpResult.result == 0 ? "" : "Could not connect to server", paramHttpBase.getStartedAt());
      }
      else if (paramInt > 0) {
        try {
          Thread.sleep(paramInt);
        } catch (Exception localException3) { System.out.println(localException3);
        }
      }
      if (this.listener != null)
        this.listener.setBusy(false);
    } catch (Exception localException1) {
      System.out.println(localException1);
      if (this.listener != null)
        this.listener.setBusy(false);
    }
  }

  private static String encodeString(String paramString) { byte[] arrayOfByte1 = paramString.getBytes();
    byte[] arrayOfByte2 = App.getInstance().getCodec().encode(arrayOfByte1);
    return new String(Base64Encoder.encode(arrayOfByte2, 0, arrayOfByte2.length));
  }

  private HttpBase createRequest() {
    HttpBase localObject1 = null;
    try {
      if (DeviceInfo.getPlatform() == 3) {
        localObject1 = (HttpBase)Class.forName("com.talrino.blackberry.BBHTTPRequest").newInstance();
      }
      else if (DeviceInfo.isMidp()) {
        localObject1 = (HttpBase)Class.forName("unnamed.HttpTransport").newInstance();
      }
      else localObject1 = (HttpBase)Class.forName("com.talrino.laptop.LHTTPRequest").newInstance();
    }
    catch (Exception localException2)
    {
      System.out.println(localException2.toString());
    }
    HttpBase localHttpBase = localObject1;
    localHttpBase.url = this.baseUrl;
    return localHttpBase;
  }

  static void deliverResponseTo(MergeServiceClient paramClient, HttpBase paramHttpBase, int paramInt)
  {
    // the wait without a request is fixed at one second; paramInt is not used
    int sleepMillis = 1000;
    try {
      if (paramClient.listener != null)
        paramClient.listener.setBusy(true);
      if (paramHttpBase != null) {
        HttpResult localHttpResult = paramHttpBase.execute(false);
        if ((localHttpResult == null) || (localHttpResult.result == HttpResult.ERROR)) {
          if (paramHttpBase.callback != null)
            paramHttpBase.callback.onResponse("", "Could not connect to server", paramHttpBase.getStartedAt());
        }
        else if (paramHttpBase.callback != null)
          paramHttpBase.callback.onResponse(new String(localHttpResult.body), localHttpResult.result == 0 ? "" : "Could not connect to server", paramHttpBase.getStartedAt());
      }
      else if (sleepMillis > 0) {
        try {
          Thread.sleep(sleepMillis);
        } catch (Exception localException3) {
          System.out.println(localException3);
        }
      }
      if (paramClient.listener != null)
        paramClient.listener.setBusy(false);
    } catch (Exception localException1) {
      System.out.println(localException1);
      if (paramClient.listener != null)
        paramClient.listener.setBusy(false);
    }
  }
}
