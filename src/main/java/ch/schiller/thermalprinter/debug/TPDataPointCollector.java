/*
 * Samples the serial link to the thermal printer about every 50 ms until its thread is
 * interrupted, then writes all samples as a comma-separated table to a time-stamped file under
 * /tmp. Each pass appends one value to each of six parallel lists, indexed by sample. The sampling
 * loop is the only writer. writeResult reads the lists only after that loop has ended, on the same
 * thread, so they need no locking.
 */
package ch.schiller.thermalprinter.debug;

import ch.schiller.ecg.dataprocessor.spi.device.LinuxSerialConnection;
import ch.schiller.ecg.utils.IntegerList;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reusable thread-printer state data collector. Think of it like an oscilloscope for the printer.
 * <p>
 * Runs as a separate thread and collects various status information from the thermal printer while processed the {@link
 * PrintJob}.
 */
public final class TPDataPointCollector implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(TPDataPointCollector.class);
	private final LinuxSerialConnection connection;
	private final Queue<?> outMessages;
	/**
	 * Six parallel per-sample lists: index i in each holds sample i. Each is sized for 100000
	 * samples, which is about 83 minutes at one sample per 50 ms.
	 */
	private final List<Long> logTime = new ArrayList<>(100000);
	private final IntegerList timeSinceLastLog = new IntegerList(100000);
	private final IntegerList uartBufferSize = new IntegerList(100000);
	private final IntegerList messageBufferSize = new IntegerList(100000);
	private final IntegerList bytesWritten = new IntegerList(100000);
	private final IntegerList modemBitsList = new IntegerList(100000);

	public TPDataPointCollector(LinuxSerialConnection connection, Queue<?> outMessages) {
		this.connection = connection;
		this.outMessages = outMessages;
	}

	@Override
	public void run() {
		long lastLogTime = System.currentTimeMillis();
		LOG.debug("Starting TP data point collector");
		while (!Thread.currentThread().isInterrupted()) {
			try {
				long currentTime = System.currentTimeMillis();
				// Milliseconds since the previous sample. The first value is close to 0 because
				// lastLogTime starts at the loop start; samples taken at 1000 and 1052 give 52.
				int timeDiff = (int) (currentTime - lastLogTime);
				// Read before any list is added to, so a failed read adds to none of them.
				int bufferFillSize = connection.getBufferFillSize();
				int modemBits = connection.getModemBits();
				logTime.add(currentTime);
				timeSinceLastLog.add(timeDiff);
				uartBufferSize.add(bufferFillSize);
				// The long total is narrowed to int, so totals above Integer.MAX_VALUE wrap
				// around.
				bytesWritten.add((int) connection.getOverallBytesWritten());
				modemBitsList.add(modemBits);
				messageBufferSize.add(outMessages.size());

				lastLogTime = currentTime;

				Thread.sleep(50);
			} catch (IOException ex) {
				LOG.error("Error reading buffer state", ex);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		// Clears the interrupt flag that ended the loop, so the flag does not carry into the file
		// write below.
		Thread.interrupted();
		writeResult();
	}

	private void writeResult() {
		Path resultFile = Paths.get(String.format("/tmp/tpm_%s.log", LocalDateTime.now()));
		LOG.debug("Write TP data points to {}", resultFile);
		// Rows are limited to the shortest list. This way every row has a value from each list,
		// even if the last sample was only partly added.
		int logLineCnt = Math.min(bytesWritten.size(), modemBitsList.size());
		logLineCnt = Math.min(logLineCnt, messageBufferSize.size());
		logLineCnt = Math.min(logLineCnt, uartBufferSize.size());
		logLineCnt = Math.min(logLineCnt, timeSinceLastLog.size());
		logLineCnt = Math.min(logLineCnt, logTime.size());

		try (Writer writer = Files.newBufferedWriter(resultFile)) {
			writer.write(
					"Log time [ms], Time since last log [ms]," + "UART buffered [bytes], Message buffer [msgs], " +
							"Overall written [bytes], UART modem bits, UART lines\n");
			for (int idx = 0; idx < logLineCnt; idx++) {
				// The modem bits appear twice, as 8 hex digits and as names. For example, 0x26
				// prints as 00000026 followed by DTR;RTS;CTS;.
				writer.write(String.format("%d, %d, %d, %d, %d, %08X, %s%n",
						logTime.get(idx),
						timeSinceLastLog.get(idx),
						uartBufferSize.get(idx),
						messageBufferSize.get(idx),
						bytesWritten.get(idx),
						modemBitsList.get(idx),
						getModemLinesAsString(modemBitsList.get(idx))));
			}
		} catch (IOException ex) {
			LOG.error("Error writing result file", ex);
		}
	}

	private String getModemLinesAsString(int modemBits) {
		StringBuilder lines = new StringBuilder();
		for (EModemLines line : EModemLines.values()) {
			if (line.isSet(modemBits)) {
				lines.append(line.name()).append(';');
			}
		}
		return lines.toString();
	}

	/**
	 * Known modem bit values of the UART.
	 */
	private enum EModemLines {
		/**
		 * CD and RI reuse the bits of CAR and RNG. So bit 64 lists both CAR and CD, and bit 128
		 * lists both RNG and RI.
		 */
		LE(1), DTR(2), RTS(4), ST(8), SR(16), CTS(32), CAR(64), RNG(128), DSR(256), CD(CAR.bit), RI(RNG.bit),
		OUT1(8192), OUT2(16384), LOOP(32768);

		private final int bit;

		EModemLines(int bit) {
			this.bit = bit;
		}

		boolean isSet(int modemBits) {
			// True only if every bit of this line's mask is set in modemBits; each mask here has
			// exactly one bit.
			return (modemBits & bit) == bit;
		}
	}
}
