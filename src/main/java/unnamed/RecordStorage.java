package unnamed;

/**
 * The located transmitters waiting for upload.
 */
public interface RecordStorage {

	boolean save(Node node);

	int getRecordCount();

	boolean clear();

	byte[] load();
}
