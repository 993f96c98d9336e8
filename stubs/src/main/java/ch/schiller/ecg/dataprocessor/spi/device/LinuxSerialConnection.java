/*
 * Stand-in for the maker's device I/O (ch.schiller.ecg.dataprocessor.spi.device), which is not
 * available here.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Paths;

/**
 * A serial port (8N1, optional RTS/CTS flow control), opened on first use and shared by all
 * streams until {@link #close()}; the next use opens it again. Reads block until data comes and
 * end with an InterruptedIOException soon after the reading thread is interrupted.
 */
public final class LinuxSerialConnection implements IDeviceConnection {

    private static final int READ_POLL_MILLIS = 100;

    private final String port;
    private final int speed;
    private final boolean hwFlowControl;
    private SerialPort serialPort;
    private volatile long overallBytesWritten;

    public LinuxSerialConnection(String port, int speed, boolean hwFlowControl) {
        this.port = port;
        this.speed = speed;
        this.hwFlowControl = hwFlowControl;
    }

    private synchronized SerialPort openPort() throws IOException {
        if (serialPort == null) {
            // jSerialComm prefixes names without a slash with /dev/.
            SerialPort newPort = SerialPort.getCommPort(port.contains("/") ? Paths.get(port).toAbsolutePath().toString() : port);
            newPort.setComPortParameters(speed, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            newPort.setFlowControl(hwFlowControl
                    ? SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED
                    : SerialPort.FLOW_CONTROL_DISABLED);
            newPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, READ_POLL_MILLIS, 0);
            if (!newPort.openPort()) {
                throw new IOException(String.format("Cannot open serial port %s (error %d)", port, newPort.getLastErrorCode()));
            }
            serialPort = newPort;
        }
        return serialPort;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        SerialPort openedPort = openPort();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] single = new byte[1];
                return read(single, 0, 1) < 0 ? -1 : single[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                if (length == 0) {
                    return 0;
                }
                while (true) {
                    int count = openedPort.readBytes(buffer, length, offset);
                    if (count > 0) {
                        return count;
                    }
                    if (count < 0 || !openedPort.isOpen()) {
                        throw new IOException("Serial port " + port + " is closed");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Reading from " + port + " interrupted");
                    }
                }
            }
        };
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        SerialPort openedPort = openPort();
        return new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                write(new byte[] { (byte) value }, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                int written = 0;
                while (written < length) {
                    int count = openedPort.writeBytes(buffer, length - written, offset + written);
                    if (count < 0) {
                        throw new IOException("Writing to serial port " + port + " failed");
                    }
                    written += count;
                    overallBytesWritten += count;
                }
            }
        };
    }

    /**
     * @return the number of bytes waiting in the output buffer of the port
     */
    public int getBufferFillSize() throws IOException {
        return Math.max(0, openPort().bytesAwaitingWrite());
    }

    public long getOverallBytesWritten() {
        return overallBytesWritten;
    }

    /**
     * @return the modem lines as Linux TIOCM bits: DTR 2, RTS 4, CTS 32, CAR 64, RNG 128, DSR 256
     */
    public int getModemBits() throws IOException {
        SerialPort openedPort = openPort();
        return (openedPort.getDTR() ? 2 : 0)
                | (openedPort.getRTS() ? 4 : 0)
                | (openedPort.getCTS() ? 32 : 0)
                | (openedPort.getDCD() ? 64 : 0)
                | (openedPort.getRI() ? 128 : 0)
                | (openedPort.getDSR() ? 256 : 0);
    }

    @Override
    public String getConnectionName() {
        return port;
    }

    @Override
    public synchronized void close() {
        if (serialPort != null) {
            serialPort.closePort();
            serialPort = null;
        }
    }

    @Override
    public String toString() {
        return "LinuxSerialConnection{" + port + "@" + speed + (hwFlowControl ? ", RTS/CTS" : "") + "}";
    }
}
