/*
 * Stand-in for the maker's device I/O (ch.schiller.ecg.dataprocessor.spi.device), which is not
 * available here.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IDeviceConnection extends Closeable {

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    String getConnectionName();
}
