package ch.schiller.thermalprinter.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.dataprocessor.spi.device.LinuxSerialConnection;
import ch.schiller.thermalprinter.PrinterStandIn;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class TPDataPointCollectorTest {

    @Test
    void logHasOneRowPerSampleWithTheBytesWritten() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            LinuxSerialConnection connection = standIn.connection();
            // Only log files modified after this moment count, so older tpm_ files in /tmp are
            // ignored.
            long start = System.currentTimeMillis();
            Thread collector = new Thread(new TPDataPointCollector(connection, new ArrayBlockingQueue<>(1)));
            // The collector must be running before the first write for its first sample to be
            // below the total.
            collector.start();
            OutputStream out = connection.openOutputStream();
            for (int write = 0; write < 10; write++) {
                out.write(new byte[100]);
                Thread.sleep(50);
            }
            // Interrupting stops the collector; the join waits until it has ended before the file
            // is read.
            collector.interrupt();
            collector.join();
            connection.close();

            Path log;
            try (Stream<Path> files = Files.list(Paths.get("/tmp"))) {
                // Takes the first matching file, so two collectors logging at the same time could
                // be confused.
                log = files.filter(file -> file.getFileName().toString().startsWith("tpm_"))
                        .filter(file -> file.toFile().lastModified() >= start)
                        .findFirst().orElseThrow();
            }
            List<String> lines = Files.readAllLines(log);
            Files.delete(log);
            assertEquals("Log time [ms], Time since last log [ms],UART buffered [bytes], Message buffer [msgs], "
                    + "Overall written [bytes], UART modem bits, UART lines", lines.get(0));
            // a sample each 50 ms while 10 writes of 100 bytes went out
            assertTrue(lines.size() > 8, lines.toString());
            long previous = 0;
            for (String row : lines.subList(1, lines.size())) {
                // The -1 limit keeps trailing empty fields, so a row with an empty last column
                // still has 7 fields.
                String[] fields = row.split(", ", -1);
                assertEquals(7, fields.length, row);
                long written = Long.parseLong(fields[4]);
                assertTrue(written >= previous, row);
                previous = written;
            }
            assertTrue(Long.parseLong(lines.get(1).split(", ")[4]) < 1000);
            // 10 writes of 100 bytes make 1000, which the last row must show.
            assertEquals(1000, previous);
        }
    }
}
