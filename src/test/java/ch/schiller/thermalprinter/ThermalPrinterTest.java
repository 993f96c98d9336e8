package ch.schiller.thermalprinter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.thermalprinter.bitmap.PrinterBitmap;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * SmokeTest's checks through ThermalPrinter and ThermalPrinterAPI on the printer stand-in, and
 * their error paths.
 */
class ThermalPrinterTest {

    @Test
    void smokeTestChecksPassOnTheStandIn() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            ThermalPrinter printer = new ThermalPrinter(standIn.connection());
            printer.connect();
            try {
                ThermalPrinterAPI api = new ThermalPrinterAPI(printer);
                assertEquals("TPM stand-in 1.0", api.getSoftwareVersion());
                assertEquals(new PrintGeometry(285, 832, 8, 1000, 250), api.getPrintGeometry());

                BurnTimeConfig changed = new BurnTimeConfig(5, 10, 20, 30, 40);
                api.setBurnTime(changed);
                // Reconnecting shows the burn times are read back from the printer, not from a
                // value cached in the API.
                printer.disconnect();
                printer.connect();
                assertEquals(changed, api.getBurnTimeConfiguration());

                PrinterBitmap bitmap = new PrinterBitmap(832, 100);
                // Dots in two opposite corners let the image check find both the orientation and
                // the scaling.
                bitmap.set(0, 0);
                bitmap.set(831, 99);
                api.printBitmaps(EPaperSpeed._25MM.getSpeedIn10thMmPerSecond(), false, bitmap);
                api.seekToNextPage();

                List<String> log = api.getPrinterLog();
                assertEquals(List.of("NewPage", "PaperSpeed 500"), log.subList(0, 2));
                assertTrue(log.get(2).startsWith("EndOfPrint 100 rows"), log.get(2));
                // The burn time change is the last entry, after the print entries.
                assertEquals("BurnTimes [5, 10, 20, 30, 40]", log.get(log.size() - 1));

                // the paper runs left to right, the first comb dot at the bottom; at 25 mm/s five
                // print lines make one 1/8 mm pixel
                BufferedImage print = ImageIO.read(standIn.print(1).toFile());
                // 100 print lines at five lines per pixel give 20 pixels of width.
                assertEquals(20, print.getWidth());
                assertEquals(832, print.getHeight());
                // Dot (0, 0) lands at x 0 and y 831, the bottom left.
                assertEquals(0xFF000000, print.getRGB(0, 831));
                // Dot (831, 99) lands at x 99 / 5 = 19 and y 0, the top right.
                assertEquals(0xFF000000, print.getRGB(19, 0));
                assertEquals(0xFFFFFFFF, print.getRGB(0, 0));
            } finally {
                printer.disconnect();
            }
        }
    }

    @Test
    void printerErrorEndsThePrintAndFreesThePrinter() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn("paper-out")) {
            ThermalPrinter printer = new ThermalPrinter(standIn.connection());
            printer.connect();
            try {
                ThermalPrinterAPI api = new ThermalPrinterAPI(printer);
                // The second attempt shows the first error did not leave the printer marked busy.
                for (int attempt = 0; attempt < 2; attempt++) {
                    ThermalPrinterModuleException error = assertThrows(ThermalPrinterModuleException.class,
                            () -> api.printBitmaps(250, false, new PrinterBitmap(832, 8)));
                    assertEquals(Set.of(ETPErrorCodes.NoPaper), error.getErrorCodes());
                    // Thread.interrupted() also clears the flag, so the next attempt does not
                    // start with the test thread interrupted.
                    assertTrue(Thread.interrupted(), "the error interrupt is kept for the caller");
                }
                // the log ends at the first line the printer reports out of range
                assertEquals(List.of("PaperSpeed 250", "PaperSpeed 250"), api.getPrinterLog());
                // a live print that fails to start frees the printer too
                for (int attempt = 0; attempt < 2; attempt++) {
                    // A live print that fails to start is also refused with the module's error
                    // codes, on every attempt.
                    ThermalPrinterModuleException error = assertThrows(ThermalPrinterModuleException.class, api::startPrinting);
                    assertEquals(Set.of(ETPErrorCodes.NoPaper), error.getErrorCodes());
                }
            } finally {
                printer.disconnect();
            }
        }
    }

    @Test
    void secondPrintWhileOneRunsIsRefused() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            ThermalPrinter printer = new ThermalPrinter(standIn.connection());
            printer.connect();
            try {
                ThermalPrinterAPI api = new ThermalPrinterAPI(printer);
                // printing opens once the first job is inside getBitmap; release keeps it there
                // until the second request has been refused.
                CountDownLatch printing = new CountDownLatch(1);
                CountDownLatch release = new CountDownLatch(1);
                IBitmapSource slowSource = new IBitmapSource() {
                    @Override
                    public int getCount() {
                        return 1;
                    }

                    @Override
                    public PrinterBitmap getBitmap(int index) throws InterruptedException {
                        // Counting down before waiting means the test knows the print has started
                        // and is still running.
                        printing.countDown();
                        release.await();
                        return new PrinterBitmap(832, 8);
                    }

                    @Override
                    public void discard() {
                    }
                };
                // printBitmaps blocks, so the first job runs on its own thread.
                Thread firstJob = new Thread(() -> api.printBitmaps(250, false, slowSource));
                firstJob.start();
                // Waits up to 10 seconds for the first job to reach getBitmap.
                assertTrue(printing.await(10, TimeUnit.SECONDS));
                ThermalPrinterException refused = assertThrows(ThermalPrinterException.class,
                        () -> api.printBitmaps(250, false, new PrinterBitmap(832, 8)));
                assertEquals("Cannot print bitmaps, already printing", refused.getMessage());
                release.countDown();
                firstJob.join();
                // Once the first job has ended, a new print is accepted again.
                api.printBitmaps(250, false, new PrinterBitmap(832, 8));
            } finally {
                printer.disconnect();
            }
        }
    }
}
