/*
 * Returns an empty platform name and null streams, and prints a line when no PDA API exists.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class PdaAccess {
    private static String getPlatformName() {
        return "";
    }

    private static void logNoApi() {
        System.out.println(" NO PDA API...");
    }

    private static InputStream openInput() {
        return null;
    }

    /**
     * The file name is ignored; any name yields null.
     */
    private static OutputStream openOutput(String fileName) {
        return null;
    }

    private static OutputStream openDefaultOutput() {
        return null;
    }
}
