/*
 * Talks to Flickr's REST and upload services for one user. Each call follows the same steps: it
 * builds a signature base from the shared secret and its parameters, hashes that with
 * DigestSource.digest, and sends the same parameters plus the signature through HttpClient, either
 * as a GET query or as a multipart POST. The auth token is read from the AppSettings2 store at
 * construction, replaced by exchangeMiniToken and blanked by clearToken. Every signed call except
 * the mini-token exchange sends that token, so a token must be obtained first. Responses are
 * scanned as plain text with indexOf rather than parsed. Success is judged by a stat="ok" marker
 * or an expected element, and some failures copy the err element's msg and code into errorMessage
 * and errorCode.
 */
package unnamed;

import java.util.Date;
import java.util.Random;

/**
 * Performs http requests for flickr services.
 *
 */

public final class FlickrClient{

    private String pendingBoundary;
    private String sharedSecret;
    private String apiKey;
    /**
     * Scratch value holding the latest signature base, the shared secret followed by name-value
     * pairs; each request method rebuilds it before hashing, so it only describes the most recent
     * call.
     */
    private String baseString;
    /**
     * Signature produced from baseString by DigestSource.digest; also rebuilt by each request
     * before it is sent.
     */
    private String apiSig;
    private String pendingMethod;
    private String pendingUrl;
    private String miniToken;
    /**
     * Current auth token; the empty string means no token, which is what hasToken tests.
     */
    private String authToken;
    /**
     * Stays null until a failure response has been parsed.
     */
    private String errorMessage;
    /**
     * Persistent settings that hold the token under the key "token".
     */
    private AppSettings2 store;
    private String[][] blogList;
    private String[] tagList;
    private String[][] groupList;
    private String[][] photosetList;
    /**
     * Stays -1 until a failure response with a numeric err code has been parsed.
     */
    private int errorCode = -1;

    public final String getErrorMessage(){
        return errorMessage;
    }

    /**
     * Neither error field is reset by a later successful call, so both may describe an earlier
     * failure.
     */
    public final int getErrorCode(){
        return errorCode;
    }

    /**
     * Constructor
     *
     * @param localSettings
     * @param apiKey
     * @param sharedSecret
     */
    public FlickrClient(AppSettings2 localSettings, String apiKey,
                        String sharedSecret){
        this.store = localSettings;
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        // The "" default makes hasToken() return false when nothing has been stored yet.
        this.authToken = this.store.getString("token", "");
    }

    /**
     * Remove previously stored token
     */
    public final void clearToken(){
        // Writes "" instead of removing the key, matching the constructor's default, so a later
        // instance also reads back no token.
        this.store.putString("token", "");
        this.authToken = "";
    }

    /**
     * Queries storage for stored auth token.
     *
     * @return true if store contains token
     */
    public final boolean hasToken(){
        // Uses equals, so any non-empty string, whatever its content, counts as a token.
        if(this.authToken.equals("")){
            return false;
        }
        return true;
    }

    /**
     * Exchanges mini token for a full token. If succeeded stores full auth
     * token.
     *
     * @param miniToken - token received from flickr by user
     * @return true if exchage succeeded, false otherwise
     */
    public final boolean exchangeMiniToken(String miniToken){
        this.miniToken = miniToken;
        try{
            // The pairs after the secret are api_key, method and mini_token, in alphabetical order
            // of name; no auth_token is included because none exists yet at this stage.
            this.baseString = new StringBuffer().append(
                this.sharedSecret).append("api_key").append(this.apiKey).append(
                "methodflickr.auth.getFullToken")
                    .append("mini_token").append(this.miniToken).toString();
            this.apiSig = DigestSource.digest(this.baseString);
            // The query carries the same three parameters as the signature, plus api_sig.
            String result = HttpClient.get(new StringBuffer().append(
                "https://www.flickr.com/services/rest/?method=flickr.auth.getFullToken&api_key=")
                .append(this.apiKey).append("&mini_token=").append(
                    this.miniToken).append("&api_sig=").append(this.apiSig)
                    .toString());
            // Returns "" when the response has no non-empty <token> element, so "" marks a failed
            // exchange, which leaves the token held before.
            String token = extractElementText(result, "token");
            // extractElementText returns the "" literal in both of its empty cases and otherwise
            // returns a non-empty substring, so this reference comparison separates success from
            // failure.
            if(token != ""){
                this.authToken = token;
                // Persists the new token and saves the store, so the next FlickrClient built on
                // the same store starts with it.
                this.store.putString("token", this.authToken);
                this.store.save(false);
                return true;
            }
            else{
                // If the response has no err element, extractAttribute yields "" and parseInt
                // throws NumberFormatException, which the catch below turns into false.
                this.errorMessage = extractAttribute(result, "err", "msg");
                this.errorCode = Integer.parseInt(extractAttribute(result, "err",
                                                             "code"));
                DeviceUtil.appendLog(new StringBuffer().append("errMsg:").append(
                    this.errorMessage).toString());
                DeviceUtil.appendLog(new StringBuffer().append("code:").append(
                    this.errorCode).toString());
                return false;
            }
        } catch(Exception e){
            // Any exception in the block yields false without changing authToken; errorMessage may
            // already be set if only the code failed to parse.
            return false;
        }
    }

    /**
     * Associates photo with location given by coordinates.
     *
     * @param photoId - id of photo to which the location should be associated
     * @param longitude
     * @param latitude
     * @return true if succeeded, false otherwise
     */
    public final boolean setLocation(String photoId, String longitude,
                                     String latitude){
        try{
            // The pairs follow alphabetical order of name (api_key, auth_token, lat, lon, method,
            // photo_id); the query below lists them in another order, and only this base string is
            // kept sorted.
            this.baseString = new StringBuffer().append(
                this.sharedSecret).append("api_key").append(this.apiKey).append(
                "auth_token").append(this.authToken).append("lat").append(
                latitude)
                    .append("lon").append(longitude).append(
                        "methodflickr.photos.geo.setLocation").append("photo_id")
                    .append(photoId).toString();
            this.apiSig = DigestSource.digest(this.baseString);
            String result = HttpClient.get(new StringBuffer().append(
                "https://www.flickr.com/services/rest/?method=flickr.photos.geo.setLocation&api_key=")
                .append(this.apiKey).append("&auth_token=").append(this.authToken)
                .append("&photo_id=").append(photoId).append("&lat=").append(
                    latitude).append("&lon=").append(longitude)
                    .append("&api_sig=").append(this.apiSig).toString());
            // The marker is searched anywhere in the response text, not in a particular element.
            if(result.indexOf("stat=\"ok\"") > -1){
                return true;
            }
            else{
                this.errorMessage = extractAttribute(result, "err", "msg");
                this.errorCode = Integer.parseInt(extractAttribute(result, "err",
                                                             "code"));
                DeviceUtil.appendLog(new StringBuffer().append("errMsg:").append(
                    this.errorMessage).toString());
                DeviceUtil.appendLog(new StringBuffer().append("code:").append(
                    this.errorCode).toString());
                return false;
            }
        } catch(Exception e){
            // Prints the trace and reports failure; this also covers parseInt failing on a missing
            // err code.
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Uploads photo to flickr.
     *
     * @param fileBytes - Bytes of jpeg file
     * @param title - Title of the photo
     * @param description - Description of the photo
     * @param tags - Tags of the photo, seperated with space;
     * @param isFamily - not used
     * @return String representation of the photo's id if succeeded, null
     *         otherwise.
     */
    public final String uploadPhoto(byte[] fileBytes, String title,
                                    String description, String tags,
                                    boolean isFamily){
        // Every upload gets the two fixed tags in front of the caller's tags, so tags is never
        // empty after this line.
        tags = new StringBuffer().append("j2memap cameraphone ").append(tags)
                .toString();
        // The three visibility values are fixed at "1" regardless of the isFamily argument, so the
        // is_* guards below always pass.
        String isPublic = "1";
        String isFriend = "1";
        String showFamily = "1";

        // The upload signature has no method pair. Optional fields are appended in alphabetical
        // name order: description, is_family, is_friend, is_public, tags, title. For example,
        // title "Cat" with description "" gives
        // secret+"api_key"+key+"auth_token"+token+"is_family1is_friend1is_public1tags"+tags+"titleCat".
        this.baseString = new StringBuffer().append(this.sharedSecret).append(
            "api_key")
                .append(this.apiKey).append("auth_token").append(this.authToken)
                .toString();

        // Each guard here must match the guard for the same field in the multipart body below;
        // otherwise the fields that are signed and the fields that are sent no longer agree.
        if(description != ""){
            this.baseString = new StringBuffer().append(this.baseString).append(
                "description")
                    .append(description).toString();
        }

        if(showFamily != ""){
            this.baseString = new StringBuffer().append(this.baseString).append(
                "is_family")
                    .append(showFamily).toString();
        }

        if(isFriend != ""){
            this.baseString = new StringBuffer().append(this.baseString).append(
                "is_friend")
                    .append(isFriend).toString();
        }

        if(isPublic != ""){
            this.baseString = new StringBuffer().append(this.baseString).append(
                "is_public")
                    .append(isPublic).toString();
        }

        if(tags != ""){
            this.baseString = new StringBuffer().append(this.baseString).append(
                "tags").append(tags)
                    .toString();
        }

        if(title != ""){
            this.baseString = new StringBuffer().append(this.baseString).append(
                "title").append(title)
                    .toString();
        }

        this.apiSig = DigestSource.digest(this.baseString);
        // A fresh boundary is made for each request and used for every delimiter in this body.
        String boundaryValue = createBoundary();
        StringBuffer postData = new StringBuffer();
        // The three parts that are always sent come first. Each part is "--" plus the boundary, a
        // Content-Disposition header, a blank line, the value and CRLF.
        postData.append(new StringBuffer().append("--").append(boundaryValue)
                        .append("\r\n")
                        .append("Content-Disposition: form-data; name=\"api_key\"\r\n")
                        .append("\r\n").append(this.apiKey).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"auth_token\"\r\n")
                        .append("\r\n").append(this.authToken).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"api_sig\"\r\n")
                        .append("\r\n").append(this.apiSig).append("\r\n")
                        .toString());
        // The optional parts mirror the signature guards above; their order in the body does not
        // need to follow the alphabetical order used for signing.
        if(title != ""){
            postData.append(new StringBuffer().append("--").append(boundaryValue)
                            .append("\r\n")
                            .append("Content-Disposition: form-data; name=\"title\"\r\n")
                            .append("\r\n").append(title).append("\r\n")
                            .toString());
        }
        if(description != ""){
            postData.append(
                new StringBuffer().append("--").append(boundaryValue).append("\r\n")
                .append("Content-Disposition: form-data; name=\"description\"\r\n")
                .append("\r\n").append(description).append("\r\n").toString());
        }
        if(tags != ""){
            postData.append(new StringBuffer().append("--").append(boundaryValue)
                            .append("\r\n")
                            .append("Content-Disposition: form-data; name=\"tags\"\r\n")
                            .append("\r\n").append(tags).append("\r\n")
                            .toString());
        }
        if(isPublic != ""){
            postData.append(new StringBuffer().append("--").append(boundaryValue)
                            .append("\r\n")
                            .append(
                "Content-Disposition: form-data; name=\"is_public\"\r\n")
                            .append("\r\n").append(isPublic).append("\r\n")
                            .toString());
        }
        if(isFriend != ""){
            postData.append(new StringBuffer().append("--").append(boundaryValue)
                            .append("\r\n")
                            .append(
                "Content-Disposition: form-data; name=\"is_friend\"\r\n")
                            .append("\r\n").append(isFriend).append("\r\n")
                            .toString());
        }
        if(showFamily != ""){
            postData.append(new StringBuffer().append("--").append(boundaryValue)
                            .append("\r\n")
                            .append(
                "Content-Disposition: form-data; name=\"is_family\"\r\n")
                            .append("\r\n").append(showFamily).append("\r\n")
                            .toString());
        }

        // The photo part uses a fixed file name and the JPEG content type; the raw bytes follow
        // directly after the blank line.
        postData.append(
            new StringBuffer().append("--").append(boundaryValue).append("\r\n")
            .append(
                "Content-Disposition: form-data; name=\"photo\"; filename=\"test.jpg\"\r\n")
            .append("Content-Type: image/jpeg\r\n").append("\r\n").toString());

        // new String decodes the bytes with the platform's default charset before they join the
        // text body that HttpClient.post receives.
        postData.append(new String(fileBytes));

        // The CRLF ends the photo content, and "--" after the boundary marks the final delimiter.
        postData.append(new StringBuffer().append("\r\n--").append(boundaryValue).
                        append("--\r\n").toString());

        String result = HttpClient.post(postData.toString(),
                                 "https://www.flickr.com/services/upload/",
                                 boundaryValue);
        DeviceUtil.appendLog(result);
        // The photo id is the text of the first <photoid> element, or "" when none is present.
        String photoId = extractElementText(result, "photoid");
        if(photoId.equals("")){
            try{
                // A missing err code makes parseInt throw; the catch shows the exception through
                // DeviceUtil, and the method returns null either way.
                this.errorMessage = extractAttribute(result, "err", "msg");
                this.errorCode = Integer.parseInt(extractAttribute(result, "err",
                                                             "code"));
                DeviceUtil.appendLog(new StringBuffer().append("errMsg:").append(
                    this.errorMessage).toString());
                DeviceUtil.appendLog(new StringBuffer().append("code:").append(
                    this.errorCode).toString());
                photoId = null;
            } catch(Exception e){
                System.out.println("Errot while parsing result:");
                e.printStackTrace();
                DeviceUtil.showError(e);
                photoId = null;
            }
        }
        return photoId;
    }

    /**
     * Posts photo to a blog.
     *
     * @param photoId
     * @param blogId
     * @param title
     * @param description
     * @return true if operation was successful
     */
    private boolean postPhotoToBlog(String photoId, String blogId, String title,
                                    String description){
        // Unlike uploadPhoto, description and title are always signed and sent, even when empty.
        // The pairs run alphabetically: api_key, auth_token, blog_id, description, method,
        // photo_id, title.
        this.baseString = new StringBuffer().append(
            this.sharedSecret).append("api_key").append(this.apiKey).append(
            "auth_token")
                .append(this.authToken).append("blog_id").append(blogId).append(
                    "description").append(description)
                    .append("methodflickr.blogs.postPhoto").append("photo_id")
                    .append(photoId).append("title").append(title).toString();
        this.apiSig = DigestSource.digest(this.baseString);
        String boundaryValue = createBoundary();
        StringBuffer postData = new StringBuffer();
        // The body carries every signed pair except method, which travels in the URL's query
        // string below.
        postData.append(new StringBuffer().append("--").append(boundaryValue)
                        .append("\r\n")
                        .append("Content-Disposition: form-data; name=\"api_key\"\r\n")
                        .append("\r\n").append(this.apiKey).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"auth_token\"\r\n")
                        .append("\r\n").append(this.authToken).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"blog_id\"\r\n")
                        .append("\r\n").append(blogId).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append(
            "Content-Disposition: form-data; name=\"description\"\r\n").append(
            "\r\n")
                        .append(description).append("\r\n").append("--").append(
        boundaryValue)
                        .append("\r\n")
                        .append("Content-Disposition: form-data; name=\"photo_id\"\r\n")
                        .append("\r\n").append(photoId).append("\r\n").append(
        "--").append(
                            boundaryValue)
                        .append("\r\n").append(
        "Content-Disposition: form-data; name=\"title\"\r\n").append("\r\n")
                        .append(
                            title).append("\r\n").append("--").append(
        boundaryValue)
                        .append("\r\n").append(
        "Content-Disposition: form-data; name=\"api_sig\"\r\n").append("\r\n")
                        .append(
                            this.apiSig).append("\r\n").append("--").append(
        boundaryValue)
                        .append("--\r\n").toString());
        String url = "https://www.flickr.com/services/rest/?method=flickr.blogs.postPhoto";
        String result = HttpClient.post(postData.toString(), url, boundaryValue);

        // Unlike setLocation, a failure here leaves errorMessage and errorCode untouched.
        if(result.indexOf("stat=\"ok\"") > -1){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Adds photo to a photoset
     *
     * @param photoId
     * @param photoSetId
     * @return boolean , true if operation successful false otherwise
     */
    private boolean addPhotoToSet(String photoId, String photoSetId){
        // The signed pairs are api_key, auth_token, method, photo_id and photoset_id, in
        // alphabetical order of name.
        this.baseString = new StringBuffer().append(
            this.sharedSecret).append("api_key").append(this.apiKey).append(
            "auth_token")
                .append(this.authToken).append("methodflickr.photosets.addPhoto").
                    append("photo_id")
                    .append(photoId).append("photoset_id").append(photoSetId).
                    toString();

        this.apiSig = DigestSource.digest(this.baseString);
        String boundaryValue = createBoundary();
        StringBuffer postData = new StringBuffer();
        // The body repeats every signed pair except method, followed by api_sig and the closing
        // delimiter.
        postData.append(new StringBuffer().append("--").append(boundaryValue)
                        .append("\r\n")
                        .append("Content-Disposition: form-data; name=\"api_key\"\r\n")
                        .append("\r\n").append(this.apiKey).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"auth_token\"\r\n")
                        .append("\r\n").append(this.authToken).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append(
                            "Content-Disposition: form-data; name=\"photo_id\"\r\n")
                        .append("\r\n").append(photoId).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append(
                            "Content-Disposition: form-data; name=\"photoset_id\"\r\n")
                        .append("\r\n").append(photoSetId)
                        .append("\r\n").append("--").append(boundaryValue).append(
            "\r\n")
                        .append(
                            "Content-Disposition: form-data; name=\"api_sig\"\r\n")
                        .append("\r\n").append(this.apiSig).append("\r\n")
                        .append("--").append(boundaryValue).append("--\r\n")
                        .toString());
        String url =
            "https://www.flickr.com/services/rest/?method=flickr.photosets.addPhoto";
        String result = HttpClient.post(postData.toString(), url, boundaryValue);
        // Only the presence of stat="ok" is checked; the error details in the response are not
        // kept.
        if(result.indexOf("stat=\"ok\"") > -1){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Adds photo into group
     *
     * @param photoId
     * @param groupId
     * @return true if operation successful, false otherwise
     */
    private boolean addPhotoToGroup(String photoId, String groupId){
        // group_id sorts before method and photo_id, so it comes right after auth_token here,
        // although the body below sends it after photo_id.
        this.baseString = new StringBuffer().append(
            this.sharedSecret).append("api_key").append(this.apiKey).append(
            "auth_token")
                .append(this.authToken).append("group_id").append(groupId)
                    .append("methodflickr.groups.pools.add").append("photo_id")
                    .append(photoId).toString();
        this.apiSig = DigestSource.digest(this.baseString);
        String boundaryValue = createBoundary();
        StringBuffer postData = new StringBuffer();
        postData.append(new StringBuffer().append("--").append(boundaryValue)
                        .append("\r\n")
                        .append("Content-Disposition: form-data; name=\"api_key\"\r\n")
                        .append("\r\n").append(this.apiKey).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"auth_token\"\r\n")
                        .append("\r\n").append(this.authToken).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"photo_id\"\r\n")
                        .append("\r\n").append(photoId).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append(
            "Content-Disposition: form-data; name=\"group_id\"\r\n").append(
            "\r\n")
                        .append(groupId).append("\r\n").append("--").append(
        boundaryValue).append(
            "\r\n")
                        .append(
                            "Content-Disposition: form-data; name=\"api_sig\"\r\n")
                        .append("\r\n").append(this.apiSig).append("\r\n")
                        .append("--").append(boundaryValue).append("--\r\n")
                        .toString());
        String url =
            "https://www.flickr.com/services/rest/?method=flickr.groups.pools.add";
        // The method name rides in the URL, matching the method pair in the signature.
        String result = HttpClient.post(postData.toString(), url, boundaryValue);
        if(result.indexOf("stat=\"ok\"") > -1){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Fetches user's blogs and parses them into a local table.
     *
     * First row stores ids of blogs, second stores names of blogs
     */
    private void loadBlogs(){
        // Holds the number of "<blog id" occurrences, used to size the table before any parsing.
        int count = 0;
        // The only signed pairs are api_key, auth_token and method, so this call needs nothing
        // besides the token.
        this.baseString = new StringBuffer().append(
            this.sharedSecret).append("api_key").append(this.apiKey).append(
            "auth_token")
                .append(this.authToken).append("methodflickr.blogs.getList").
                    toString();
        this.apiSig = DigestSource.digest(this.baseString);
        String url =
            "https://www.flickr.com/services/rest/?method=flickr.blogs.getList&api_key=" +
            this.apiKey + "&auth_token=" + this.authToken + "&api_sig=" +
            this.apiSig;
        String result = HttpClient.get(url);
        StringBuffer tmp = new StringBuffer();
        tmp.append(result);
        // Counts matches by cutting the buffer just past each "<blog id" (8 characters); a
        // response with no blogs leaves count at 0.
        while(tmp.indexOf("<blog id") > -1){
            tmp = new StringBuffer().append(tmp.substring((tmp.indexOf("<blog id") +
                8)));
            count++;
        }
        // Row 0 holds ids and row 1 holds names. The parse loop below must meet exactly count
        // matches, or the column index runs past the array.
        String[][] blogs = new String[2][count];
        int counter = 0;
        while(result.indexOf("<blog id") > -1){
            int idtag = result.indexOf("<blog id");
            // Adds 4, the length of id=", to land on the first character of the id value.
            int begin_id = result.indexOf("id=\"", idtag) + 4;
            int nametag = result.indexOf("name=\"", begin_id);
            // Adds 6, the length of name=". For example, <blog id="12" name="Trip" /> gives id
            // "12" and name "Trip".
            int begin_name = nametag + 6;
            String blogId = result.substring(begin_id,
                                             result.indexOf("\"", begin_id));
            String blogName = result.substring(
                begin_name,
                result.indexOf("\"", begin_name));
            blogs[0][counter] = blogId;
            blogs[1][counter] = blogName;
            // Cutting two characters past the start of the name drops this blog's "<blog id" from
            // result, so the next search finds the following blog.
            result = result.substring(begin_name + 2);
            counter++;
        }
    }

    /**
     * Fetches user's photosets and parses them into a local table.
     *
     * First row stores Ids of photosets, second stores titles of photosets
     */
    private void loadPhotosets(){
        int count = 0;
        this.baseString = new StringBuffer().append(
            this.sharedSecret).append("api_key").append(this.apiKey).append(
            "auth_token")
                .append(this.authToken).append("methodflickr.photosets.getList").
                    toString();
        // Signed with api_key, auth_token and method only, like loadBlogs.
        this.apiSig = DigestSource.digest(this.baseString);
        String url =
            "https://www.flickr.com/services/rest/?method=flickr.photosets.getList&api_key=" +
            this.apiKey + "&auth_token=" + this.authToken + "&api_sig=" +
            this.apiSig;
        String result = HttpClient.get(url);
        StringBuffer tmp = new StringBuffer();
        tmp.append(result);
        while(tmp.indexOf("<photoset id") > -1){
            // Adds 12, the length of "<photoset id", so each counted match is cut away before the
            // next search.
            tmp = new StringBuffer().append(tmp.substring((tmp.indexOf(
                "<photoset id") + 12)));
            count++;
        }
        String[][] photosets = new String[2][count];
        int counter = 0;
        while(result.indexOf("<photoset id") > -1){
            int idtag = result.indexOf("<photoset id");
            int begin_id = result.indexOf("id=\"", idtag) + 4;
            // Unlike blogs, a photoset's name is taken from its <title> child element rather than
            // from an attribute.
            int tag = result.indexOf("<title>", begin_id);
            // Adds 7, the length of "<title>", to reach the first character of the title text.
            int begin_name = tag + 7;
            String photosetId = result.substring(begin_id,
                                                 result.indexOf("\"", begin_id));
            String photosetName = result.substring(
                begin_name,
                result.indexOf("</title>", begin_name));
            photosets[0][counter] = photosetId;
            photosets[1][counter] = photosetName;
            // Cutting at 12 past "<title>" puts the cut inside or after the title, beyond this
            // photoset's start tag, so the loop advances to the next photoset.
            result = result.substring(tag + 12);
            counter++;
        }
    }

    /**
     * Fetches the 10 most used tags and collects those which are not
     * "j2memap" or "cameraphone" into a local array.
     *
     */
    private void loadPopularTags(){
        int count = 0;
        // "count10" sits between auth_token and method because count sorts alphabetically between
        // them; it must match the &count=10 sent in the URL.
        this.baseString = new StringBuffer().append(
            this.sharedSecret).append("api_key").append(this.apiKey).append(
            "auth_token")
                .append(this.authToken).append("count10").append(
                    "methodflickr.tags.getListUserPopular").toString();
        this.apiSig = DigestSource.digest(this.baseString);
        String url =
            "https://www.flickr.com/services/rest/?method=flickr.tags.getListUserPopular&api_key=" +
            this.apiKey + "&auth_token=" + this.authToken + "&api_sig=" +
            this.apiSig + "&count=10";
        String result = HttpClient.get(url);
        StringBuffer tmp = new StringBuffer();
        tmp.append(result);
        // Adds 10, the length of "<tag count", when cutting the buffer, so each tag is counted
        // once.
        while(tmp.indexOf("<tag count") > -1){
            tmp = new StringBuffer().append(tmp.substring((tmp.indexOf("<tag count") +
                10)));
            count++;
        }
        // Each of the two fixed upload tags that appears anywhere in the response removes one
        // slot. For example, 10 tags including both give an array of 8, because the fill loop
        // below skips those two names.
        if(result.indexOf(">j2memap<") > -1){
            count--;
        }
        if(result.indexOf(">cameraphone<") > -1){
            count--;
        }
        String[] tags = new String[count];
        int counter = 0;
        while(result.indexOf("<tag count") > -1){
            int tagtag = result.indexOf("<tag count");
            // Takes the text between the end of the start tag and the next '<'. For example, <tag
            // count="3">sea</tag> gives "sea".
            String tag = result.substring(result.indexOf(">", tagtag + 10) + 1,
                                          result.indexOf("<", tagtag + 10));
            // Dropping everything up to just past "<tag count" makes the next search find the
            // following tag.
            result = result.substring(tagtag + 10);
            // This test must agree with the two decrements above; if more names were skipped here
            // without a matching decrement, the array would be larger than the number of tags
            // filled.
            if(!tag.equals("j2memap") &&
               !tag.equals("cameraphone")){
                tags[counter] = tag;
                counter++;
            }
        }
    }

    /**
     * Fetches user's groups and parses them into a local table.
     *
     * First row stores ids of groups, second stores titles of groups
     */
    private void loadGroups(){
        int count = 0;
        this.baseString = new StringBuffer().append(
            this.sharedSecret).append("api_key").append(this.apiKey).append(
            "auth_token")
                .append(this.authToken).append(
                    "methodflickr.groups.pools.getGroups").toString();
        // Signed with api_key, auth_token and method only.
        this.apiSig = DigestSource.digest(this.baseString);
        String url =
            "https://www.flickr.com/services/rest/?method=flickr.groups.pools.getGroups&api_key=" +
            this.apiKey + "&auth_token=" + this.authToken + "&api_sig=" +
            this.apiSig;
        String result = HttpClient.get(url);
        StringBuffer tmp = new StringBuffer();
        tmp.append(result);
        while(tmp.indexOf("<group ") > -1){
            // Adds 7, the length of "<group " including the trailing space, when cutting the
            // counting buffer.
            tmp = new StringBuffer().append(tmp.substring((tmp.indexOf(
                "<group ") + 7)));
            count++;
        }
        String[][] groups = new String[2][count];
        int counter = 0;
        while(result.indexOf("<group ") > -1){
            int idtag = result.indexOf("<group ");
            // The group id comes from the nsid attribute; adding 6, the length of nsid=", lands on
            // its value.
            int begin_id = result.indexOf("nsid=\"", idtag) + 6;
            int tag = result.indexOf("name=\"", begin_id);
            int begin_name = tag + 6;
            String groupId = result.substring(begin_id,
                                              result.indexOf("\"", begin_id));
            String groupName = result.substring(begin_name,
                                                result.indexOf("\"", begin_name +
                1));
            groups[0][counter] = groupId;
            groups[1][counter] = groupName;
            // Cutting one character past name=" removes this group's "<group " from result, so the
            // loop advances.
            result = result.substring(tag + 1);
            counter++;
        }
    }

    /**
     * Builds the URL of the medium-size image of a photo.
     *
     * @param photoId
     * @return url of the image
     */
    public final String getPhotoUrl(String photoId){
        // The signed pairs are api_key, auth_token, method and photo_id, in alphabetical order of
        // name.
        this.baseString = new StringBuffer().append(
            this.sharedSecret).append("api_key").append(this.apiKey).append(
            "auth_token")
                .append(this.authToken).append("methodflickr.photos.getInfo").
                    append("photo_id")
                    .append(photoId).toString();
        this.apiSig = DigestSource.digest(this.baseString);
        String boundaryValue = createBoundary();
        StringBuffer postData = new StringBuffer();
        postData.append(new StringBuffer().append("--").append(boundaryValue)
                        .append("\r\n")
                        .append("Content-Disposition: form-data; name=\"api_key\"\r\n")
                        .append("\r\n").append(this.apiKey).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"auth_token\"\r\n")
                        .append("\r\n").append(this.authToken).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"photo_id\"\r\n")
                        .append("\r\n").append(photoId).append("\r\n")
                        .append("--").append(boundaryValue).append("\r\n")
                        .append(
            "Content-Disposition: form-data; name=\"api_sig\"\r\n").append(
            "\r\n")
                        .append(this.apiSig).append("\r\n").append("--").append(
        boundaryValue)
                        .append("--\r\n").toString());
        String url = "https://www.flickr.com/services/rest/?method=flickr.photos.getInfo";
        // The request is posted as multipart form data even though it only reads data.
        String result = HttpClient.post(postData.toString(), url, boundaryValue);

        // Each value comes from the first "<photo" element in the response, or is "" when it
        // cannot be found, in which case the address below is still built but with empty parts.
        String secret = extractAttribute(result, "photo", "secret");
        String server = extractAttribute(result, "photo", "server");
        String farm = extractAttribute(result, "photo", "farm");
        System.out.println(new StringBuffer().append(" Received: secret:").append(
            secret)
                           .append(" server:").append(server).append(" farm:")
                           .append(farm).toString());
        // Combines farm, server, photo id and secret into the static image address; the "_m"
        // suffix selects the medium size.
        return new StringBuffer().append("http://farm").append(farm)
            .append(".static.flickr.com/").append(server).append("/").append(
            photoId)
                .append("_").append(secret).append("_m.jpg").toString();
    }

    /**
     * Returns the text between the first "<name>" and the first "</name>" in the response. It
     * returns "" when either tag is missing or nothing lies between them. For example,
     * "<token>abc</token>" gives "abc".
     */
    private static String extractElementText(String response,
                                             String elementName){
        String startTag = new StringBuffer().append("<").append(elementName)
            .append(">").
            toString();
        String endTag = new StringBuffer().append("</").append(elementName)
            .append(">").
            toString();
        if(response.indexOf(startTag) > -1 &&
           response.indexOf(endTag) > -1){
            if(response.indexOf(startTag) + startTag.length() <
               response.indexOf(endTag)){
                return response.substring(
                    response.indexOf(startTag) +
                    startTag.length(),
                    response.indexOf(endTag));
            }
            else{
                return "";
            }
        }
        else{
            return "";
        }
    }

    /**
     * Reads one attribute value from the first element with the given name, using plain substring
     * searches, and returns "" whenever a step finds nothing.
     */
    private static String extractAttribute(String response,
                                           String elementName,
                                           String attributeName){

        // The start tag has no closing '>', so the attributes follow it directly.
        String startTag = new StringBuffer().append("<").append(elementName)
            .append("").
            toString();
        // This is the first "/>" anywhere in the response, not necessarily the one that closes the
        // element; if it comes before "<name", the method returns "".
        String finishTag = "/>";
        if(response.indexOf(startTag) > -1 &&
           response.indexOf(finishTag) > -1){
            if(response.indexOf(startTag) + startTag.length() <
               response.indexOf(finishTag)){
                // Narrows the search to the attribute text of the element. For example, <err
                // code="98" msg="x" /> becomes ` code="98" msg="x" `.
                response = response.substring(
                    response.indexOf(startTag) + startTag.length(),
                    response.indexOf(finishTag));
            }
            else{
                return "";
            }
        }
        else{
            return "";
        }
        startTag = new StringBuffer().append(attributeName).append("=\"")
            .toString();
        finishTag = "\"";
        int sTagPos = 0;
        // The assignment inside the condition keeps the match position, so the closing quote is
        // searched only after this attribute; in the example, "code" gives "98".
        if((sTagPos = response.indexOf(startTag)) > -1 &&
           response.indexOf(finishTag, sTagPos) > -1){
            if(response.indexOf(startTag) + startTag.length() <
               response.indexOf(finishTag,
                                   sTagPos + startTag.length())){
                return response.substring(
                    response.indexOf(startTag) + startTag.length(),
                    response.indexOf(finishTag, sTagPos + startTag.length()));
            }
            else{
                return "";
            }
        }
        else{
            return "";
        }
    }

    /**
     * Generates Random boundary value
     *
     * @return String random boundary value
     */
    private static String createBoundary(){
        // The generator is seeded with the current time in milliseconds, so two calls in the same
        // millisecond yield the same boundary.
        Random randomGenerator = new Random();
        randomGenerator.setSeed(new Date().getTime());
        String rand1 = Integer.toHexString(randomGenerator.nextInt());
        String rand2 = Integer.toHexString(randomGenerator.nextInt());
        // toHexString drops leading zeros, so the two hex strings vary in length. For example,
        // "1a2b3c4d"+"ff" becomes "3c4dff" after the first four characters are dropped, and the
        // run of dashes is put in front.
        return new StringBuffer().append("---------------------------")
            .append((new StringBuffer().append(rand1)
                     .append(rand2)).toString().substring(4)).toString();
    }
}
