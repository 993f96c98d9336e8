/*
 * Tests live ECG printing, partly through the Spooler against the PrinterStandIn and partly on the
 * bitmap classes alone. LiveEcgJob calls startPrinting, feeds a PrintStreamingDestination one
 * heart-rate value and then 100-sample blocks of a 1 kHz test ECG, and calls stopPrinting. Along
 * the way it collects the streamer's errors and its page count. Other tests push samples straight
 * into an EcgBitmapStreamer with a BitmapCollector or ConcatenatingBitmapSink to check page turns,
 * column counts and footer notes. The rest check that BitmapBuffer slots come round blank, and
 * that an interrupted start while the printer is busy frees it.
 */
package ch.schiller.thermalprinter;

import static ch.schiller.thermalprinter.PrinterStandIn.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.cts.ECTSNoise;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalMetaData;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.thermalprinter.bitmap.BitmapBuffer;
import ch.schiller.thermalprinter.bitmap.EcgBitmapStreamer;
import ch.schiller.thermalprinter.bitmap.PrinterBitmap;
import ch.schiller.thermalprinter.bitmap.SpriteBase;
import ch.schiller.thermalprinter.bitmap.UnmanagedSpriteLayout;
import ch.schiller.thermalprinter.streaming.BitmapCollector;
import ch.schiller.thermalprinter.streaming.PrintStreamingDestination;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.concurrent.Worker.State;

import org.junit.jupiter.api.Test;

/**
 * Live ECG printing as a job of the device application does it: startPrinting, a
 * PrintStreamingDestination fed with wave data and the heart rate, stopPrinting.
 */
class LiveEcgTest {

    /**
     * Loaded once for all tests, without noise, at 1000 samples a second, so the sample index is
     * the millisecond.
     */
    private static final IImmutableSampleList2D ECG = ECTSNormData.ANE20001.loadData1kHz(ECTSNoise.NoNoise);
    /**
     * A single HR numeric channel with one sample a second, used for the one heart-rate value the
     * job stores.
     */
    private static final SignalMetaData2D HR_META = new SignalMetaData2D(new SamplingFrequency(1),
            List.of(new SignalMetaData(ENumericSignal.HR, new Resolution(1, EResolution.ONE))), 0, 0);

    /**
     * Prints the given seconds of the test ECG at twice real time, with lead III off from
     * leadOffSecond on, then stops; with sendError, the module reports an error after one second.
     */
    private static final class LiveEcgJob extends PrintJob {
        /**
         * Filled by the streamer's error callback and read by the test thread, so the list has to
         * be safe for threads.
         */
        final List<Throwable> errors = new CopyOnWriteArrayList<>();
        private final int seconds;
        private final int leadOffSecond;
        private final PrinterStandIn errorSender;
        /**
         * Set only when the job runs to its end. It stays 0 on the early return after an error.
         */
        int pages;

        LiveEcgJob(int seconds, int leadOffSecond, PrinterStandIn errorSender) {
            this.seconds = seconds;
            this.leadOffSecond = leadOffSecond;
            this.errorSender = errorSender;
        }

        @Override
        protected void print(ThermalPrinterAPI printer) {
            EcgBitmapStreamer streamer = printer.startPrinting();
            streamer.setOnError(errors::add);
            streamer.setMmPerMillivolt(10);
            streamer.setPaperSpeed(EPaperSpeed._25MM);
            // Only the first three signals are printed. Signal index 2 is the one block marks as
            // lead off.
            streamer.setMetaData(ECG.getMetaData(), ECG.getMetaData().getSignalIds().subList(0, 3));
            PrintStreamingDestination destination = new PrintStreamingDestination(streamer);
            MutableSampleArray2D heartRate = new MutableSampleArray2D(HR_META, 1);
            // A heart rate of 60 at sample 0, signal 0, state 0, stored once before any wave data.
            heartRate.set(0, 0, 60, 0);
            destination.storeData(new ChannelMetaData(EDataType.NUMERIC, HR_META), heartRate);
            ChannelMetaData wave = new ChannelMetaData(EDataType.WAVEDATA, ECG.getMetaData());
            try {
                // Steps of 100 samples: 10 seconds of ECG are 10000 samples, so 100 blocks of 100
                // ms each.
                for (int sample = 0; sample < seconds * 1000; sample += 100) {
                    destination.storeData(wave, block(sample));
                    // A 50 ms pause for each 100 ms block feeds the data at twice real time, so 10
                    // s of ECG take about 5 s.
                    Thread.sleep(50);
                    // With an error sender, the job stops after the block that starts at sample
                    // 1000, one second of ECG in.
                    if (errorSender != null && sample == 1000) {
                        sendNoPaperError(errorSender);
                        // Waits until the streamer has passed the module's error to onError, so
                        // the test finds it in errors.
                        while (errors.isEmpty()) {
                            Thread.sleep(10);
                        }
                        // The argument true marks a stop because of an error. The test checks that
                        // no EndOfPrint reaches the module after it.
                        printer.stopPrinting(true);
                        return;
                    }
                }
            } catch (Exception ex) {
                // print declares no checked exceptions, so an interrupt or a failing store is
                // wrapped to fail the job.
                throw new IllegalStateException(ex);
            }
            // Read before stopPrinting, while the streamer still belongs to this print.
            pages = streamer.getPagesPrintedCount();
            printer.stopPrinting(false);
        }

        private ISampleList2D block(int start) {
            MutableSampleArray2D block = MutableSampleArray2D.createFilledArray(ECG.getMetaData(), 100);
            for (int idx = 0; idx < 100; idx++) {
                for (int signal = 0; signal < ECG.getSignalCount(); signal++) {
                    boolean leadOff = signal == 2 && start + idx >= leadOffSecond * 1000;
                    // The modulo wraps round the test ECG when more samples are asked for than it
                    // holds. The last argument is the sample state, 1 for lead off. With
                    // leadOffSecond 7, signal 2 gets state 1 from sample 7000 on.
                    block.set(idx, signal, ECG.getValue((start + idx) % ECG.getSampleCount(), signal), leadOff ? 1 : 0);
                }
            }
            return block;
        }
    }

    /**
     * Serialises a NoPaper error message into a frame and pushes it to the driver as if the module
     * had sent it unasked.
     */
    private static void sendNoPaperError(PrinterStandIn standIn) throws Exception {
        TPMessage error = new TPMessageFactory().errorMessage("Paper out", ETPErrorCodes.NoPaper);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        new TPMessageSerializer(0).serializeMessage(error, new DataOutputStream(frame));
        standIn.sendToHost(frame.toByteArray());
    }

    @Test
    void liveEcgIsPrintedPageByPage() throws Exception {
        PrinterStandIn.startFx();
        // 100 mm pages, the first 80 mm long: the small layout
        try (PrinterStandIn standIn = new PrinterStandIn("intermarks=95", "first-page=80")) {
            Spooler spooler = new Spooler(standIn.connection());
            // 10 s of ECG, with lead III off from second 7.
            LiveEcgJob job = new LiveEcgJob(10, 7, null);
            spooler.queuePrintJob(job);
            // The bound of 120 s is far above the roughly 5 s the data takes to feed.
            job.get(120, TimeUnit.SECONDS);
            spooler.shutdown();
            // onFx reads the state on the JavaFX thread, after the state changes already posted
            // there.
            assertEquals(State.SUCCEEDED, onFx(job::getState));
            assertEquals(List.of(), job.errors);
            // 250 mm of ECG: the first page, and the next after 80 mm and 180 mm
            assertEquals(3, job.pages);

            // print(1) is the first PNG file the PrinterStandIn wrote for this print.
            BufferedImage print = ImageIO.read(standIn.print(1).toFile());
            // 250 mm of ECG at 8 dots a mm make 2000 columns.
            assertEquals(8 * 250, print.getWidth());
            // the curve of lead I runs along its baseline, a quarter of the comb from the top
            for (int x = 8 * 100; x < 8 * 101; x++) {
                boolean curve = false;
                // The comb is 832 dots high, and a quarter of it is 208, so rows 200 to 215 are
                // searched.
                for (int y = 832 / 4 - 8; y < 832 / 4 + 8; y++) {
                    // 0xFF000000 is opaque black in the ARGB value getRGB returns.
                    curve |= print.getRGB(x, y) == 0xFF000000;
                }
                assertTrue(curve, "curve at " + x);
            }
        }
    }

    @Test
    void printerErrorWhileStreamingReachesTheStreamer() throws Exception {
        PrinterStandIn.startFx();
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            Spooler spooler = new Spooler(standIn.connection());
            // With leadOffSecond equal to seconds, no sample is ever marked lead off. The run ends
            // early at the error anyway.
            LiveEcgJob job = new LiveEcgJob(10, 10, standIn);
            spooler.queuePrintJob(job);
            job.get(60, TimeUnit.SECONDS);
            spooler.shutdown();
            ThermalPrinterModuleException error = assertInstanceOf(ThermalPrinterModuleException.class, job.errors.get(0));
            assertTrue(error.getErrorCodes().contains(ETPErrorCodes.NoPaper));
            // a stop because of an error sends no end of print
            assertFalse(standIn.module.getLog().stream().anyMatch(line -> line.startsWith("EndOfPrint")));
        }
    }

    @Test
    void stopWithoutStartIsRefused() {
        // The refusal comes from the API's own state, so a printer that was never connected is
        // enough.
        ThermalPrinterAPI api = new ThermalPrinterAPI(new ThermalPrinter(null));
        ThermalPrinterException refused = assertThrows(ThermalPrinterException.class, () -> api.stopPrinting(false));
        assertEquals("Cannot stop printing. Currently not printing", refused.getMessage());
    }

    @Test
    void pagesTurnEveryPageWidthOnWidePaper() {
        BitmapCollector collector = new BitmapCollector();
        // Page ends fall at sample 10000 (250 mm at 40 columns a mm) and at sample 21400 (285 mm,
        // 11400 samples, later). The running totals below cross them at 10100 and 21600, and the
        // count rises each time.
        EcgBitmapStreamer streamer = new EcgBitmapStreamer(new PrintGeometry(285, 832, 8, 1000, 250), collector);
        streamer.setMetaData(ECG.getMetaData(), ECG.getMetaData().getSignalIds().subList(0, 3));
        // layout restarts print no page
        assertEquals(0, streamer.getPagesPrintedCount());
        streamer.pushData(ECG.getSubList(0, 9900));
        assertEquals(1, streamer.getPagesPrintedCount());
        // the first page ends after 250 mm, 10 s at 25 mm/s; the next 285 mm later
        streamer.pushData(ECG.getSubList(0, 200));
        assertEquals(2, streamer.getPagesPrintedCount());
        for (int second = 0; second < 11; second++) {
            streamer.pushData(ECG.getSubList(0, 1000));
        }
        assertEquals(2, streamer.getPagesPrintedCount());
        streamer.pushData(ECG.getSubList(0, 500));
        assertEquals(3, streamer.getPagesPrintedCount());
        // one column a sample, also in the blocks that cross a page end; 8 columns a bitmap
        assertEquals((9900 + 200 + 11 * 1000 + 500) / 8, collector.getBitmaps().length);
    }

    /**
     * Fully set, 1 mm wide (40 columns at 25 mm/s) and 1 mm high sprite.
     */
    private static final class BlackSprite extends SpriteBase {
        BlackSprite(PrintGeometry geometry) {
            // 1 mm by 1 mm in the given geometry.
            super(geometry, 1, 1);
        }

        @Override
        protected void drawSpriteContent(Graphics2D graphics, int width, int height, int speed) {
            graphics.setColor(Color.WHITE);
            // The fill covers far more than the sprite's own area, so anything drawn outside its
            // columns would show in the buffer.
            graphics.fillRect(-100, -100, 200, 200);
        }
    }

    /**
     * True when no byte of the bitmap data has a bit set.
     */
    private static boolean isBlank(PrinterBitmap bitmap) {
        for (byte dots : bitmap.getData()) {
            if (dots != 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    void nothingDrawnLandsOutsideItsColumnsOfTheBufferRing() {
        // a flushed slot comes round again blank
        BitmapCollector flushed = new BitmapCollector();
        BitmapBuffer twoSlots = new BitmapBuffer(16, 8, 1, flushed);
        // Commit 4 and flush give a 4-column bitmap that carries the line. Committing up to 16
        // then gives two 8-column bitmaps, and the last of them comes from a slot used again after
        // the flush, which must be blank.
        twoSlots.paintLine(0, 8, 1, 0, 15);
        twoSlots.commitColumns(4);
        twoSlots.flush();
        twoSlots.commitColumns(16);
        assertEquals(List.of(4, 8, 8), Arrays.stream(flushed.getBitmaps()).map(PrinterBitmap::getHeight).toList());
        assertFalse(isBlank(flushed.getBitmaps()[0]));
        assertTrue(isBlank(flushed.getBitmaps()[2]));

        // a sprite that starts where the rendered columns end is left to the next columns
        PrintGeometry geometry = new PrintGeometry(285, 16, 8, 1000, 250);
        BitmapCollector rendered = new BitmapCollector();
        BitmapBuffer fourSlots = new BitmapBuffer(16, 8, 2, rendered);
        UnmanagedSpriteLayout layout = new UnmanagedSpriteLayout(geometry, 250);
        BlackSprite sprite = new BlackSprite(geometry);
        // Column 16 is the first column past the rendered range 0 to 16, so the render must leave
        // the sprite out.
        sprite.setLocation(16, 0);
        layout.add(sprite);
        fourSlots.commitColumns(4);
        layout.render(fourSlots, 0, 0, 16);
        fourSlots.commitColumns(16);
        // Committing up to 16 gives two 8-column bitmaps, and the sprite may appear in neither.
        assertEquals(2, rendered.getBitmaps().length);
        assertTrue(isBlank(rendered.getBitmaps()[0]));
        assertTrue(isBlank(rendered.getBitmaps()[1]));
    }

    @Test
    void startInterruptedWhileThePrinterIsBusyFreesThePrinter() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            ThermalPrinter printer = new ThermalPrinter(standIn.connection());
            printer.connect();
            try {
                ThermalPrinterAPI busy = new ThermalPrinterAPI(printer);
                ThermalPrinterAPI waiting = new ThermalPrinterAPI(printer);
                busy.startPrinting();
                Thread caller = Thread.currentThread();
                Thread interrupter = new Thread(() -> {
                    try {
                        Thread.sleep(150);
                        caller.interrupt();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                });
                interrupter.start();
                // the module stays busy until its print ends: the waiting start is interrupted
                assertThrows(ThermalPrinterException.class, waiting::startPrinting);
                // Thread.interrupted also clears the flag, which the sleep below needs, since it
                // would otherwise throw at once.
                assertTrue(Thread.interrupted(), "the interrupt is kept for the caller");
                interrupter.join();
                Thread.sleep(200);
                busy.stopPrinting(false);
                // The interrupted start left the printer free, so once the busy print ends a new
                // start succeeds.
                waiting.startPrinting();
                waiting.stopPrinting(false);
            } finally {
                printer.disconnect();
            }
        }
    }

    private static BufferedImage streamWithStateOfFirstAndLastSample(int firstState, int lastState) {
        // One image 5000 columns wide and 832 dots high. 5000 samples at 40 columns a mm are 125
        // mm, inside the first 200 mm page.
        ConcatenatingBitmapSink sink = new ConcatenatingBitmapSink(5000, 832);
        EcgBitmapStreamer streamer = new EcgBitmapStreamer(new PrintGeometry(200, 832, 8, 1000, 200), sink);
        streamer.setMetaData(ECG.getMetaData(), ECG.getMetaData().getSignalIds().subList(0, 3));
        // All samples keep the values of the filled array. Only the states of the first and last
        // samples differ between the runs.
        MutableSampleArray2D data = MutableSampleArray2D.createFilledArray(ECG.getMetaData(), 5000);
        data.set(0, 0, 0, firstState);
        data.set(4999, 0, 0, lastState);
        streamer.pushData(data);
        return sink.getBitmap();
    }

    @Test
    void simulationAndLeadOffAreNotedInTheFooter() {
        BufferedImage plain = streamWithStateOfFirstAndLastSample(0, 0);
        // The first run sets state 0x80 on the first sample. The second sets state 1, the lead-off
        // state block uses, on the last sample.
        for (BufferedImage noted : List.of(streamWithStateOfFirstAndLastSample(0x80, 0), streamWithStateOfFirstAndLastSample(0, 1))) {
            int differences = 0;
            for (int x = 0; x < plain.getWidth(); x++) {
                for (int y = 0; y < plain.getHeight(); y++) {
                    if (plain.getRGB(x, y) != noted.getRGB(x, y)) {
                        differences++;
                        // within 8 mm of the lower paper edge
                        assertTrue(y > 832 - 64, "difference at " + x + "/" + y);
                    }
                }
            }
            // The note must also change something.
            assertTrue(differences > 0);
        }
    }
}
