package unnamed;

/**
 * The outcome of one request: result 0 with the body read, or ERROR.
 */
public final class HttpResult {
	public static final int ERROR = -1;

	public int result = 0;
	public byte[] body;
}
