/*
 * Stand-in for the maker's commons module (ch.schiller.commons.io), which is not available here.
 */
package ch.schiller.commons.io;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.LoggerFactory;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes the resource; a null resource or an error on closing is only logged.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ex) {
            LoggerFactory.getLogger(IOUtils.class).debug("Error while closing {}", closeable, ex);
        }
    }
}
