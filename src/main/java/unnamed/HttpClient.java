package unnamed;

/**
 * Blocking HTTP requests through HttpTransport that return the reply body as text, "" when the
 * request fails.
 */
final class HttpClient {

    static String get(String url) {
        return text(new HttpTransport().httpGet(url));
    }

    /**
     * Posts a multipart/form-data body whose parts are separated by the boundary.
     */
    static String post(String body, String url, String boundary) {
        HttpTransport transport = new HttpTransport();
        transport.headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        return text(transport.httpPost(url, body));
    }

    private static String text(HttpResult result) {
        return result.body == null ? "" : new String(result.body);
    }
}
