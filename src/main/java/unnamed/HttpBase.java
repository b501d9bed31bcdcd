package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One request to the server: GET puts the parameters in the query, POST sends them as a form, and
 * SOAP posts them as the call of the operation named by endpoint, whose result text becomes the
 * body. The transport (httpGet, httpPost) is the platform's.
 */
public abstract class HttpBase {
	public String url;
	public String endpoint = "";
	public String method = "GET";
	public String message;
	public ResponseHandler callback;
	protected Hashtable headers = new Hashtable();
	private final Vector params = new Vector();
	private long startedAt;

	public abstract HttpResult httpGet(String url);

	public abstract HttpResult httpPost(String url, String body);

	public final void addParam(String name, String value) {
		this.params.addElement(new String[] { name, value == null ? "" : value });
	}

	public final void start(long time) {
		this.startedAt = time;
	}

	public final long getStartedAt() {
		return this.startedAt;
	}

	/**
	 * Sends the request; unless keepHeaders, the headers left by an earlier request are dropped.
	 */
	public final HttpResult execute(boolean keepHeaders) {
		if (!keepHeaders)
			this.headers.clear();
		if (this.method.equals("GET"))
			return httpGet(this.url + this.endpoint + (this.params.size() > 0 ? "?" + form() : ""));
		if (this.method.equals("POST")) {
			this.headers.put("Content-Type", "application/x-www-form-urlencoded");
			return httpPost(this.url + this.endpoint, form());
		}
		StringBuffer call = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><");
		call.append(this.endpoint).append(" xmlns=\"http://tempuri.org/\">");
		for (int i = 0; i < this.params.size(); i++) {
			String[] param = (String[])this.params.elementAt(i);
			call.append('<').append(param[0]).append('>').append(escape(param[1])).append("</").append(param[0]).append('>');
		}
		call.append("</").append(this.endpoint).append("></soap:Body></soap:Envelope>");
		this.headers.put("Content-Type", "text/xml; charset=utf-8");
		this.headers.put("SOAPAction", "\"http://tempuri.org/" + this.endpoint + "\"");
		HttpResult result = httpPost(this.url, call.toString());
		if (result.body != null) {
			String reply = new String(result.body);
			int start = reply.indexOf("<" + this.endpoint + "Result>");
			int end = reply.indexOf("</" + this.endpoint + "Result>");
			reply = start < 0 || end < start ? "" : reply.substring(start + this.endpoint.length() + 8, end);
			result.body = App.replaceAll(App.replaceAll(App.replaceAll(reply, "&lt;", "<"), "&gt;", ">"), "&amp;", "&").getBytes();
		}
		return result;
	}

	private String form() {
		StringBuffer form = new StringBuffer();
		for (int i = 0; i < this.params.size(); i++) {
			String[] param = (String[])this.params.elementAt(i);
			form.append(i == 0 ? "" : "&").append(App.encode(param[0])).append('=').append(App.encode(param[1]));
		}
		return form.toString();
	}

	private static String escape(String text) {
		return App.replaceAll(App.replaceAll(App.replaceAll(text, "&", "&amp;"), "<", "&lt;"), ">", "&gt;");
	}
}
