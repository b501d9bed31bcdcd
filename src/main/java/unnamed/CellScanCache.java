/*
 * Turns a stream of position fixes and radio scans into per-transmitter position estimates.
 * addSample passes each fix through a five-entry outlier window and keeps the last accepted one.
 * processSignals stamps every scanned node with that fix while it is at most 3000 ms old, and
 * groups the nodes by address string into DeviceRecord entries. When a record expires, or after
 * requestFlush, its samples are filtered, compacted and built into one LocationSample with a
 * quality score, reported to the engine, and the record is dropped.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CellScanCache {


    /**
     * Maximum age in milliseconds of lastSample for it to be attached to a scan; the test is
     * inclusive, so a fix exactly 3000 ms old is still used.
     */
    private long maxAgeMillis = 3000L;
    /**
     * Most recent fix accepted by addSample; it stays null until the first fix, and while it is
     * null processSignals adds no samples.
     */
    LocationSample lastSample = null;
    /**
     * Maps each node's toString address to its DeviceRecord; an entry lives from its first sample
     * until the sweep that reports it.
     */
    private Hashtable entries = new Hashtable();
    /**
     * Set by requestFlush and cleared at the end of each sweep, so one request finalises every
     * record present at the next sweep.
     */
    private boolean flushPending = false;
    private LocationEngine engine;
    private SampleBuilder sampleBuilder = new SampleBuilder();


    public CellScanCache(LocationEngine engine) {
        this.engine = engine;
    }


    /**
     * Applies the same test as acceptSample. The fix always enters the window, but it becomes
     * lastSample only when accepted, so a rejected outlier still shifts the window.
     */
    public final void addSample(LocationSample location) {

        // Every fix is accepted until the window already holds windowSize entries.
        boolean accept = true;

        //adaptive accepter
        if (window.size() >= windowSize) {
            LocationSample[] recent = new LocationSample[window.size()];
            window.copyInto(recent);
            double spread = App.spread(recent);
            LocationSample[] withCandidate = new LocationSample[window.size() + 1];
            window.copyInto(withCandidate);
            withCandidate[withCandidate.length - 1] = location;
            double newSpread = App.spread(withCandidate);
            // Example: a window spread of 10 allows up to 30 with the candidate, so 35 is rejected
            // and 25 accepted; a zero spread on either side always accepts.
            if (spread != 0 && newSpread != 0.0) {
                double max = 3.0 * spread;
                if (newSpread > max) {
                    accept = false;
                }
            }
            // The oldest fix is dropped so that, after the add below, the window stays at
            // windowSize entries.
            window.removeElementAt(0);
        }

        window.addElement(location);
        if (accept) {
            lastSample = location;
        }

    }

    int windowSize = 5;
    /**
     * Recent fixes, oldest first, including rejected ones.
     */
    Vector window = new Vector();

    /**
     * Rejects a sample that more than triples the spread of the recent window.
     */
    private boolean acceptSample(LocationSample candidate) {
        boolean accept = true;
        //adaptive accepter
        if (window.size() >= windowSize) {
            LocationSample[] recent = new LocationSample[window.size()];
            window.copyInto(recent);
            double spread = App.spread(recent);
            LocationSample[] withCandidate = new LocationSample[window.size() + 1];
            window.copyInto(withCandidate);
            withCandidate[withCandidate.length - 1] = candidate;
            double newSpread = App.spread(withCandidate);
            if (spread != 0 && newSpread != 0.0) {
                double max = 3.0 * spread;
                if (newSpread > max) {
                    accept = false;
                }
            }
            window.removeElementAt(0);
        }
        window.addElement(candidate);
        return accept;
    }

    /**
     * Makes the next processSignals sweep finalise every record, whether or not it has expired.
     */
    private void requestFlush() {
        flushPending = true;
    }


    public final void processSignals(Node[] nodes) {

        // A stale or missing fix only skips adding samples; the sweep below still runs.
        if (lastSample != null && (System.currentTimeMillis() - lastSample.getTimestamp() <= maxAgeMillis)) {
            for (int i = 0; i < nodes.length; i++) {
                Node node = nodes[i];
                String addr = node.toString();
                DeviceRecord record = (DeviceRecord) entries.get(addr);

                if (record == null) {
                    record = new DeviceRecord(addr);
                    entries.put(addr, record);
                }
                // Each node is stamped with the shared fix object before it is stored, so the
                // record holds nodes paired with the device's position at scan time.
                node.setPosition(lastSample);
                record.addSample(node);
            }
        }

        Enumeration e = entries.keys();
        while (e.hasMoreElements()) {
            String addr = (String) e.nextElement();
            DeviceRecord record = (DeviceRecord) entries.get(addr);


            if (record.isExpired() || flushPending) {
                // quality drops when the samples do not pass the filters
                int quality = 5;
                // filterSamples with argument 2 decides the quality. If it keeps anything, those
                // samples replace the record's, and quality is 5, or 1 when argument 1 then keeps
                // none. If it keeps nothing, quality is 2 and the unfiltered samples are used.
                Vector filtered = App.filterSamples(record.samples, 2);

                if (filtered.size() != 0) {
                    record.samples = filtered;
                    filtered = App.filterSamples(record.samples, 1);
                    if (filtered.size() == 0) {
                        quality = 1;
                    }
                } else {
                    quality = 2;
                }


                App.compactSamples(record.samples);
                App.compactSamples(record.samples);
                LocationSample sample = null;
                // Addresses starting with "01" read the cell signal limits and others the WiFi
                // limits. Integer.parseInt throws NumberFormatException on a null or non-numeric
                // setting, which propagates out of the sweep.
                if (addr.startsWith("01")) {
                    int min = Integer.parseInt(App.getInstance().getSettings().readString("MinCellSig"));
                    int max = Integer.parseInt(App.getInstance().getSettings().readString("MaxCellSig"));
                    sample = SampleBuilder.build(record.samples);
                } else {
                    int min = Integer.parseInt(App.getInstance().getSettings().readString("MinWiFiSig"));
                    int max = Integer.parseInt(App.getInstance().getSettings().readString("MaxWiFiSig"));
                    sample = SampleBuilder.build(record.samples);
                }
                sample.setQuality(quality);


                if (engine != null) {
                    // The first remaining sample carries the computed position to the engine.
                    Node best = (Node) record.samples.elementAt(0);
                    best.setPosition(sample);
                    engine.report(best);
                }

                // Clearing and removing the record means the next scan of this address starts a
                // fresh one.
                record.clearSamples();
                entries.remove(addr);
                System.gc();
            }
        }
        // Reset after the sweep so a flush request covers one full pass over the table.
        flushPending = false;
    }

    /**
     * Same as processSignals, but nodes are stamped with the given fix instead of lastSample, and
     * the age check applies to that fix.
     */
    private void processSignalsFor(Node[] nodes, LocationSample originSample) {

        if (originSample != null && (System.currentTimeMillis() - originSample.getTimestamp() <= maxAgeMillis)) {
            for (int i = 0; i < nodes.length; i++) {
                Node node = nodes[i];
                String addr = node.toString();
                DeviceRecord record = (DeviceRecord) entries.get(addr);

                if (record == null) {
                    record = new DeviceRecord(addr);
                    entries.put(addr, record);
                }
                node.setPosition(originSample);
                record.addSample(node);
            }
        }

        Enumeration e = entries.keys();
        while (e.hasMoreElements()) {
            String addr = (String) e.nextElement();
            DeviceRecord record = (DeviceRecord) entries.get(addr);

            if (record.isExpired() || flushPending) {
                // quality drops when the samples do not pass the filters
                int quality = 5;
                Vector filtered = App.filterSamples(record.samples, 2);

                if (filtered.size() != 0) {
                    record.samples = filtered;
                    filtered = App.filterSamples(record.samples, 1);
                    if (filtered.size() == 0) {
                        quality = 1;
                    }
                } else {
                    quality = 2;
                }

                App.compactSamples(record.samples);
                App.compactSamples(record.samples);
                LocationSample sample = null;
                if (addr.startsWith("01")) {
                    int min = Integer.parseInt(App.getInstance().getSettings().readString("MinCellSig"));
                    int max = Integer.parseInt(App.getInstance().getSettings().readString("MaxCellSig"));
                    sample = SampleBuilder.build(record.samples);
                } else {
                    int min = Integer.parseInt(App.getInstance().getSettings().readString("MinWiFiSig"));
                    int max = Integer.parseInt(App.getInstance().getSettings().readString("MaxWiFiSig"));
                    sample = SampleBuilder.build(record.samples);
                }
                sample.setQuality(quality);

                if (engine != null) {
                    Node best = (Node) record.samples.elementAt(0);
                    best.setPosition(sample);
                    engine.report(best);
                }

                record.clearSamples();
                entries.remove(addr);
                System.gc();
            }
        }
        flushPending = false;
    }

    private static double baseRatio = 6.0;
    private static double minRatio = 0.1;

}
