// Stand-in for the MIUI platform class miui.util.IOUtils: only the members this app calls.
package miui.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes the given stream, cursor or file; null and errors on close are ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignored: closing quietly
        }
    }
}
