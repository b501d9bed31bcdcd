/*
 * Persists settings in a MIDP RMS record store, one record per key, each holding the key in
 * writeUTF form followed by either a UTF string or raw bytes. Every lookup walks the records in
 * enumeration order and compares the leading key. Every write replaces the first matching record
 * or appends a new one. open must run first; until it succeeds the store is null, and each method
 * catches the failure, prints it and returns null, -1 or false instead of throwing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsStore implements SettingsStorage {

    private String name;
    private RecordStore store = null;
    private int recordCount;
    private int version;

    public final void open(String base) {
        try {


            // The store name is the caller's base plus a fixed suffix, and the store is created if
            // absent; on failure, store stays null.
            store = RecordStore.openRecordStore(base + "settings_store", true);

        } catch (Exception e) {
            System.out.println("Error opening DB");
        }
    }

    public final void remove(String key) {
        try {
            int recordID;
            // Only the first record with this key is deleted.
            if ((recordID = findRecordId(key)) != -1) {
                store.deleteRecord(recordID);
            }
        } catch (Exception e) {
            System.out.println("Error Deleting record");
        }
    }

    public final String readString(String key) {
        RecordEnumeration e;
        DataInputStream in;
        ByteArrayInputStream bin;
        String ret;

        ret = null;
        in = null;
        bin = null;

        try {
            // No filter or ordering is given, so with duplicate keys the first one the enumeration
            // yields wins; unreadable records are printed and skipped.
            e = store.enumerateRecords(null, null, false);

            while (e.hasNextElement()) {
                try {
                    bin = new ByteArrayInputStream(store.getRecord(e.nextRecordId()));
                    in = new DataInputStream(bin);
                } catch (Exception ex) {
                    System.out.println(ex);
                    continue;
                }

                if (in.readUTF().equals(key)) {
                    // The value is the second UTF string in the record, as written by writeString.
                    ret = in.readUTF();
                    break;
                }
            }
            e.destroy();
            if (in != null) {
                in.close();
            }
            if (bin != null) {
                bin.close();
            }

            return ret;
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }

        return ret;
    }

    public final byte[] readBytes(String key) {
        RecordEnumeration e;
        DataInputStream in;
        ByteArrayInputStream bin;
        byte[] ret;

        ret = null;
        in = null;
        bin = null;

        try {
            e = store.enumerateRecords(null, null, false);

            while (e.hasNextElement()) {
                try {
                    bin = new ByteArrayInputStream(store.getRecord(e.nextRecordId()));
                    in = new DataInputStream(bin);
                } catch (Exception ex) {
                    System.out.println(ex);
                    continue;
                }

                if (in.readUTF().equals(key)) {
                    // The value has no length prefix, so it is everything left after the key: a
                    // record holding key "k" (3 bytes) and a 4-byte value leaves 4 available.
                    ret = new byte[in.available()];
                    in.read(ret);
                    break;
                }
            }
            e.destroy();

            return ret;
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }

        return ret;
    }

    /**
     * Returns the id of the first record whose key matches, or -1 when none matches or the scan
     * fails.
     */
    private int findRecordId(String key) {

        RecordEnumeration e;
        DataInputStream in;
        ByteArrayInputStream bin;

        int ret;
        in = null;
        bin = null;
        ret = -1;

        try {
            for (e = store.enumerateRecords(null, null, false); e.hasNextElement(); ) {
                int id = e.nextRecordId();
                try {

                    bin = new ByteArrayInputStream(store.getRecord(id));
                    in = new DataInputStream(bin);
                } catch (Exception ex) {
                    System.out.println(ex);
                    continue;
                }
                if (in.readUTF().equals(key)) {
                    ret = id;
                    break;
                }
            }
            e.destroy();
            return ret;
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }

        return ret;
    }

    public final boolean clearAll() {
        RecordEnumeration re = null;

        boolean rv = true;
        try {
            re = store.enumerateRecords(null, null, false);
        } catch (Exception e) {
            System.out.println(e);
            // If enumeration fails, re stays null; the loop below then throws, the outer catch
            // prints it, and false is returned.
            rv = false;
        }

        try {
            while (re.hasNextElement()) {

                try {
                    store.deleteRecord(re.nextRecordId());
                } catch (Exception e) {
                    System.out.println(e);
                    // A failed deletion marks the result false, but the loop continues with the
                    // remaining records.
                    rv = false;
                }
            }
            re.destroy();
        } catch (Exception e) {
            System.out.println(e);
        }

        return rv;
    }

    public final boolean writeBytes(String key, byte[] value) {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        boolean ok = true;

        try {
            // writeUTF fails on a key longer than 65535 encoded bytes; then nothing is stored and
            // false is returned.
            out.writeUTF(key);
            // Raw bytes follow the key without a length, which is why readBytes takes the rest of
            // the record.
            out.write(value);
        } catch (Exception e) {
            ok = false;
            System.out.println(e.toString());
        }

        byte[] b = bout.toByteArray();

        if (ok) {
            try {
                int id = -1;
                if ((id = findRecordId(key)) != -1) {
                    store.setRecord(id, b, 0, b.length);
                } else {
                    store.addRecord(b, 0, b.length);
                }

            } catch (Exception e) {
                ok = false;
                System.out.println(e.toString());
            }
        }

        return ok;
    }

    public final String get(String key) {
        return readString(key);
    }

    public final boolean put(String key, String value) {
        return writeString(key, value);
    }

    public final boolean writeString(String key, String value) {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        boolean ok = true;

        try {
            out.writeUTF(key);
            // A null value makes writeUTF throw, so nothing is stored and false is returned.
            out.writeUTF(value);
        } catch (Exception e) {
            ok = false;
            System.out.println(e.toString());
        }

        byte[] b = bout.toByteArray();

        if (ok) {
            try {
                int id = -1;
                if ((id = findRecordId(key)) != -1) {
                    store.setRecord(id, b, 0, b.length);
                } else {
                    store.addRecord(b, 0, b.length);
                }

            } catch (Exception e) {
                ok = false;
                System.out.println(e.toString());
            }
        }

        return ok;
    }

}
