package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves to manage the storage of local records.
 */
public final class RecordStoreStorage
        implements RecordStorage {
    /**
     * Name of the record store.
     */
    private static final String STORE_NAME = "aploc";
    /**
     * Instance of the record store.
     */
    private static RecordStore recordStore = null;
    private static boolean initialized;
    private static int counter;
    /**
     * Lock queue.
     */
    private static Vector lockQueue = new Vector();

    /**
     * Acquires a sync lock.
     *
     * @return the acquired lock object.
     */
    private static Object acquireLock() {
        // A new object per call gives each caller a distinct token. Queue order is the order in
        // which addElement ran.
        Object lock = new Object();
        lockQueue.addElement(lock);
        return lock;
    }

    /**
     * Waits until a sync lock is first in the queue.
     *
     * @param lock the sync lock.
     */
    private static void waitTurn(Object lock) {
        // Busy-waits in 1 ms sleeps until this token is at the head, so callers are served in
        // arrival order. Every acquireLock must be matched by releaseLock, or every later caller
        // spins forever.
        while (lockQueue.firstElement() != lock) {
            try {
                Thread.sleep(1);
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Releases a sync lock.
     *
     * @param lock the sync lock.
     */
    private static void releaseLock(Object lock) {
        // Removes only this token, letting the next waiter proceed.
        lockQueue.removeElement(lock);
    }

    /**
     * Initializes the object
     */
    public RecordStoreStorage() {
        try {
            // recordStore is static, so each new instance reopens the store and replaces the
            // shared reference. If opening fails, the previous reference is kept and only a
            // message is printed.
            recordStore = RecordStore.openRecordStore(STORE_NAME, true);
        } catch (Exception e) {
            System.out.println("Error opening DB");
        }
    }

    /**
     * Stores a record at the storage.
     *
     * @param node the record to store.
     */
    public final boolean save(final Node node) {
        Object lock = acquireLock();
        waitTurn(lock);
        boolean res = true;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);
        final DataWriter writer = new DataWriter(dos);
        // The bytes are taken right after writeTo. Only what is written to this writer during
        // that call gets encoded and stored.
        node.writeTo(writer);
        // Records are stored in codec-encoded form, and load returns them still encoded.
        byte[] b = App.getInstance().getCodec().encode(bos.toByteArray());
        try {
            recordStore.addRecord(b, 0, b.length);
        } catch (Exception e) {
            res = false;
            System.out.println(e.toString());
        }
        releaseLock(lock);
        return res;
    }

    /**
     * Count the stored items.
     * @return the required value.
     */
    public final int getRecordCount() {
        Object lock = acquireLock();
        waitTurn(lock);
        int count = 0;
        try {
            // Any failure, including a store that never opened, reports 0.
            count = recordStore.getNumRecords();
        } catch (Exception e) {
        }
        releaseLock(lock);
        return count;
    }

    /**
     * Clears the storage.
     */
    public final boolean clear() {
        Object lock = acquireLock();
        waitTurn(lock);
        RecordEnumeration enu = null;
        boolean res = true;
        try {
            enu = recordStore.enumerateRecords(null, null, false);
        } catch (Exception e) {
            System.out.println(e);
            res = false;

        }
        try {
            // Deleting continues after a failed delete. res becomes false if any single delete
            // failed.
            while (enu.hasNextElement()) {
                try {
                    recordStore.deleteRecord(enu.nextRecordId());
                } catch (Exception e) {
                    System.out.println(e);
                    res = false;
                }
            }
            enu.destroy();
        } catch (Exception e) {
            System.out.println(e);
        }
        releaseLock(lock);
        return res;
    }

    /**
     * Retrieves the storage contents and serializes the data.
     *
     * @return byte representation of the storage contents.
     */
    public final byte[] load() {
        // Writes each record as writeInt of its length followed by writeByteArray of its bytes, in
        // enumeration order. With a null comparator, RMS does not guarantee that order is
        // insertion order. On error, the bytes written before the failure are still returned.
        Object lock = acquireLock();
        waitTurn(lock);
        byte[] b = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        DataWriter writer = new DataWriter(dos);
        try {
            RecordEnumeration enu = recordStore.enumerateRecords(null, null, false);
            while (enu.hasNextElement()) {
                b = recordStore.getRecord(enu.nextRecordId());
                writer.writeInt(b.length);
                writer.writeByteArray(b);
            }
            enu.destroy();
        } catch (Exception e) {
            System.out.println("TW: Error in load(): " + e);
        }
        releaseLock(lock);
        return bos.toByteArray();
    }
}
