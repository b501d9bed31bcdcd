/*
 * Keeps string settings in a Hashtable cache. The constructor fills the cache from record 1 of a
 * RecordStore, and lookups that miss fall back to the MIDlet's application properties. putString
 * changes the cache and marks it dirty, and save writes the whole cache back to record 1 as a
 * count followed by UTF name/value pairs. One shared instance is created lazily, and the methods
 * that touch the cache are synchronized on it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AppSettings2 {
    private static AppSettings2 instance;
    private MIDlet midlet;
    private boolean dirty = false;
    private Hashtable cache = new Hashtable();
    private String storeName;

    /**
     * The first call's midlet and storeName are kept; arguments passed on later calls are ignored.
     */
    private static synchronized AppSettings2 getInstance(MIDlet midlet, String storeName) {
        if (instance == null) instance = new AppSettings2(midlet,storeName);
        return instance;
    }
    private AppSettings2(MIDlet midlet, String storeName) {
        this.midlet = midlet;
        this.storeName = storeName;
        load();
    }
    
    private boolean hasAppProperty(String name) {
        if (getProperty(name) != null) return true;
        return false;
    }
    
    /**
     * An application property found here is put into the cache without setting dirty, but the next
     * save still writes it because save writes the whole cache.
     */
    private synchronized String getProperty(String name) {
        String value;
        if ((value = (String)cache.get(name)) == null) {
            if (midlet != null && (value = midlet.getAppProperty(name)) != null)
                cache.put(name,value);
        }
        return value;
    }
    
    private boolean getBoolean(String name, boolean defaultValue) {
        String value = getProperty(name);
        if (value != null) {
            // Only "true" or "1" count as true; any other stored text, such as "yes", gives false
            // rather than the default.
            if (value.equals("true") || value.equals("1")) return true;
            return false;
        }
        return defaultValue;
    }
    
    private int getInt(String name, int defaultValue) {
        String value = getProperty(name);
        // Non-numeric text returns the default, just as a missing setting does.
        if (value != null)
            try { return Integer.parseInt(value); } catch (NumberFormatException e) { return defaultValue; }
        return defaultValue;
    }

    public final String getString(String name, String defaultValue) {
        String value = getProperty(name);
        if (value != null) return value;
        return defaultValue;
    }
    private synchronized void load() {
        RecordStore r = null;
        DataInputStream dis = null;
        // Reloading drops unsaved changes, because the cache and the dirty flag are both reset.
        dirty = false;
        cache.clear();
        try {
            r = RecordStore.openRecordStore(storeName,true);
            // An empty store gets one empty record so that record 1 exists for save's setRecord,
            // since save opens the store without creating it.
            if (r.getNumRecords() == 0) {
                r.addRecord(null, 0, 0);
                return ;
            }
            byte[] data;
            if ((data = r.getRecord(1)) == null) return;
            ByteArrayInputStream b = new ByteArrayInputStream(data);
            dis = new DataInputStream(b);
            // Stored layout is an int count, then count pairs of readUTF name and value.
            int count = dis.readInt();
            while (count-- > 0) {
                String name, value;
                name = dis.readUTF();
                value = dis.readUTF();
                cache.put(name, value);
if (DeviceUtil.debug) System.out.println("Reading " + name + " Value:" + value);
            }
        } catch (Throwable t) {
            // record store failures propagate unchecked
            throw rethrow(t);
        } finally {
            try { if (dis != null) dis.close(); } catch (Exception e) {}
            try { if (r != null) r.closeRecordStore(); } catch (Exception e) {}
        }
    }
    public synchronized final void save(boolean force) {
        // Returns early when nothing changed since the last load or put, unless force is set.
        if (!dirty && !force) return;
        RecordStore r = null;
        ByteArrayOutputStream b = null;
        DataOutputStream dos = null;
        b = new ByteArrayOutputStream();
        dos = new DataOutputStream(b);
        try {
            dos.writeInt(cache.size());
            for (Enumeration e = cache.keys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                String value = cache.get(key).toString();
                dos.writeUTF(key);
                dos.writeUTF(value);
if (DeviceUtil.debug) System.out.println("SETTING Writing " + key + " Value:" + value);
            }
            byte[] data = b.toByteArray();
            // Errors here, including a missing store, are printed rather than thrown.
            r = RecordStore.openRecordStore(storeName,false);
            r.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (dos != null) dos.close(); } catch (Exception e) { e.printStackTrace(); }
            try { if (r != null) r.closeRecordStore(); } catch (Exception e) { e.printStackTrace(); }
        }
    }
    
    private void putBoolean(String name, boolean value) {
        putString(name, value ? "true" : "false");
    }
    private void putInt(String name, int value) {
        putString(name, Integer.toString(value));
    }
    /**
     * A null key or value leaves the cache and the dirty flag unchanged and returns false.
     */
    public synchronized final boolean putString(String key, String value) {
        if (key != null && value != null)
            cache.put(key,value);
        else
            return false;
        dirty = true;
        return true;
    }
    private Hashtable getCache() {
        return cache;
    }

    /**
     * The cast to T is unchecked, so any Throwable, including a checked one, is thrown unchanged;
     * the RuntimeException return type lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
