/*
 * Runs a fixed sequence of hardware checks against a thermal printer on a Linux serial port and
 * prints SUCCESS or FAILED for each to standard output. main takes port, baud rate and hardware
 * flow control from the arguments or from system properties, optionally registers a GPIO reset,
 * and hands a serial connection to execute. execute opens one ThermalPrinter, wraps it in a
 * ThermalPrinterAPI and passes that same API through every check in order, disconnecting in a
 * finally block. The print checks render an ECG norm recording into one bitmap through
 * EcgBitmapStreamer and send it as a single static bitmap.
 */
package ch.schiller.thermalprinter;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.cts.ECTSNoise;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;
import ch.schiller.ecg.dataprocessor.spi.device.LinuxSerialConnection;
import ch.schiller.thermalprinter.bitmap.BitmapUtils;
import ch.schiller.thermalprinter.bitmap.EcgBitmapStreamer;
import ch.schiller.thermalprinter.bitmap.PrinterBitmap;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public final class SmokeTest {
    public static void main(String... args) {
        String portName = args.length > 0 ? args[0] : System.getProperty("schiller.printer.uart");
        // Integer.parseInt throws NumberFormatException when neither the second argument nor the
        // speed property is given, so the baud rate has no default, unlike flow control which
        // falls back to false.
        int speed = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("schiller.printer.uart.speed"));
        boolean flowctrl = Boolean.parseBoolean(args.length > 2 ? args[2] : System.getProperty("schiller.printer.uart.hwfc", "false"));

        // A GPIO line, if given, resets the printer between writing and reading back the burn times.
        Integer resetGpio = Integer.getInteger("schiller.printer.reset.gpio");
        if (resetGpio != null) {
            ServiceLookup.register(IPrinterReset.class, new GPIOPrinterReset(resetGpio));
        }

        SmokeTest test = new SmokeTest();
        System.out.printf("Start test on %s@%d - fc: %s\n", portName, speed, flowctrl);
        // The run blocks until every check has finished; the printer is connected inside execute,
        // not here.
        test.execute(new LinuxSerialConnection(portName, speed, flowctrl));
    }

    /**
     * Checks run in a fixed order on one connection, so a check that leaves the printer in a
     * changed state affects the checks after it.
     */
    private void execute(IDeviceConnection connection) {
        ThermalPrinter printer = new ThermalPrinter(connection);
        printer.connect();
        try {
            ThermalPrinterAPI printerApi = new ThermalPrinterAPI(printer);
            executeTestMethod("Read SW Version", this::testVersionNumber, printerApi);
            executeTestMethod("Read Print Geometry", this::testReadPrintGeometry, printerApi);
            // This check needs the raw ThermalPrinter as well as the API, because it disconnects
            // and reconnects the printer around the reset.
            executeTestMethod("Read/Write Burn Time", api -> testReadWriteBurnTime(printer, api), printerApi);
            executeTestMethod("Read Printer Log", this::testPrintLog, printerApi);
            // Each print check prints 45 mm of curve at contrast 5; only the high-contrast check
            // raises the contrast to 9, at 25 mm/s.
            executeTestMethod("Print 5mm/s", p -> testPrint(p, EPaperSpeed._5MM, 45, 5), printerApi);
            executeTestMethod("Print 12.5mm/s", p -> testPrint(p, EPaperSpeed._12_5_MM, 45, 5), printerApi);
            executeTestMethod("Print 25mm/s", p -> testPrint(p, EPaperSpeed._25MM, 45, 5), printerApi);
            executeTestMethod("Print 50mm/s", p -> testPrint(p, EPaperSpeed._50MM, 45, 5), printerApi);
            executeTestMethod("Print high contrast", p -> testPrint(p, EPaperSpeed._25MM, 45, 9), printerApi);
            executeTestMethod("Seek to next page", this::testSeekToNextPage, printerApi);
        } finally {
            printer.disconnect();
        }
    }

    /**
     * Pads the name with dots to 25 characters so the results line up. Catching Throwable keeps
     * one failing check from ending the run, and a null or blank result prints no detail line.
     */
    private void executeTestMethod(String testName, ITestMethod testMethod, ThermalPrinterAPI api) {
        try {
            System.out.print(Strings.padRight(testName, 25, '.'));
            String resultString = testMethod.test(api);
            System.out.println("SUCCESS");
            if (Strings.isNotBlank(resultString)) {
                System.out.println("  -> " + resultString);
            }
        } catch (Throwable ex) {
            // A printer error leaves this thread interrupted; cleared so that the next check runs.
            Thread.interrupted();
            System.out.println("FAILED");
            System.out.println("  -> " + ex.getMessage());
        }
    }

    @FunctionalInterface
    private interface ITestMethod {
        String test(ThermalPrinterAPI printer) throws Exception;
    }

    private String testVersionNumber(ThermalPrinterAPI printer) {
        return printer.getSoftwareVersion();
    }

    private String testReadPrintGeometry(ThermalPrinterAPI printer) {
        return printer.getPrintGeometry().toString();
    }

    /**
     * Writes a known burn-time set, resets and reconnects the printer, and reads it back, so the
     * comparison sees what the printer holds after the reset. Without a registered IPrinterReset
     * only the disconnect and reconnect happen. The original set is written back before either
     * comparison throws, so the printer gets its original values again even when the first check
     * fails.
     */
    private String testReadWriteBurnTime(ThermalPrinter rawPrinter, ThermalPrinterAPI printer) {
        BurnTimeConfig originalConfig = printer.getBurnTimeConfiguration();
        BurnTimeConfig changed = new BurnTimeConfig(5, 10, 20, 30, 40);
        printer.setBurnTime(changed);
        rawPrinter.disconnect();
        System.out.print("Resetting printer...");
        ServiceLookup.lookupOptional(IPrinterReset.class).ifPresent(IPrinterReset::reset);
        rawPrinter.connect();
        BurnTimeConfig changedReadBack = printer.getBurnTimeConfiguration();
        printer.setBurnTime(originalConfig);
        BurnTimeConfig originalReadBack = printer.getBurnTimeConfiguration();
        if (!Objects.equals(changed, changedReadBack)) {
            throw new ThermalPrinterException(String.format("Changing burn times failed: %s != %s", changed, changedReadBack));
        }
        if (!Objects.equals(originalConfig, originalReadBack)) {
            throw new ThermalPrinterException(String.format("Set original values failed: %s != %s", originalConfig, originalReadBack));
        }
        // A null result means executeTestMethod prints only SUCCESS.
        return null;
    }

    private String testPrintLog(ThermalPrinterAPI printer) {
        List<String> printerLog = printer.getPrinterLog();
        return String.format("Log contains %d messages", printerLog.size());
    }

    private String testPrint(ThermalPrinterAPI printer, EPaperSpeed paperSpeed, int widthInMm, int contrast) {
        PrintGeometry geometry = printer.getPrintGeometry();
        // The bitmap length is the print time times the print frequency: 45 mm at 25 mm/s takes
        // 1.8 s, so a print frequency of 1000 gives 1800 pixels; the cast truncates any fraction.
        int widthInPixels = (int) (widthInMm * geometry.getPrintFrequency() / paperSpeed.getSpeedInMmPerSecond());
        // The first dimension is the comb width; printOnlineCurvePixels stacks the rendered strips
        // along the second.
        BufferedImage bitmap = BitmapUtils.createBitmap(geometry.getCombWidth(), widthInPixels);
        printOnlineCurvePixels(geometry, bitmap, paperSpeed, widthInMm);
        printer.chargeCapacitors();
        printer.setContrast(contrast);
        // The bitmap is fully rendered before printing starts, so one static bitmap source is
        // enough.
        printer.printBitmaps(paperSpeed.getSpeedIn10thMmPerSecond(), false, new StaticBitmapSource(PrinterBitmap.wrap(bitmap)));
        printer.dischargeCapacitors();
        return null;
    }

    private String testSeekToNextPage(ThermalPrinterAPI printer) {
        printer.chargeCapacitors();
        printer.seekToNextPage();
        printer.dischargeCapacitors();
        return null;
    }

    private void printOnlineCurvePixels(PrintGeometry geometry, BufferedImage bitmap, EPaperSpeed paperSpeed, int widthInMm) {
        // Starts 10 pixels in; an AtomicInteger serves as a mutable counter because the lambda
        // below can only capture effectively final locals.
        AtomicInteger currentColumn = new AtomicInteger(10);
        IImmutableSampleList2D ecgData = ECTSNormData.ANE20001.loadData1kHz(ECTSNoise.NoNoise);
        // Each strip the streamer produces is drawn at the current offset, and the offset then
        // moves on by the strip's height, so strips land one after another without gaps.
        EcgBitmapStreamer streamer = new EcgBitmapStreamer(geometry, b -> {
            Graphics2D graphics = bitmap.createGraphics();
            try {
                graphics.drawImage(b.toBufferedImage(), 0, currentColumn.get(), null);
                currentColumn.set(currentColumn.get() + b.getHeight());
            } finally {
                graphics.dispose();
            }
        });
        streamer.setLineWidth(ELineWidth.NORMAL.getLineWidth(geometry, paperSpeed));
        // Only the first three signals of the recording are drawn.
        streamer.setMetaData(ecgData.getMetaData(), ecgData.getMetaData().getSignalIds().subList(0, 3));
        streamer.setPaperSpeed(paperSpeed);
        streamer.setMmPerMillivolt(10.0);
        streamer.setPatientId("Test");
        streamer.setPatientName("Smoke");

        // The calibration pulse is 12 mm long on paper, so its duration depends on the speed: at
        // 25 mm/s that is 12 / 25 * 1000 = 480 ms, which at the 1 kHz sampling rate is 480
        // samples.
        int calibrationPulseWidth = 12;
        int pulseWidthInSamples = (int) ecgData.getMetaData().getSamplingFrequency().getSamplesForMilliseconds(
                (long) (calibrationPulseWidth / paperSpeed.getSpeedInMmPerSecond() * 1000)
        );
        streamer.pushData(MutableSampleArray2D.createFilledArray(ecgData.getMetaData(), pulseWidthInSamples));
        // The data is sampled at 1 kHz, so milliseconds equal samples: 45 mm at 25 mm/s is 1800
        // samples.
        int samplesToPush = (int) (widthInMm / paperSpeed.getSpeedInMmPerSecond() * 1000);
        // Pushes the recording from its start again and again until enough samples are sent: a
        // 1000-sample recording with 1800 needed goes out as chunks of 1000 and 800.
        while (samplesToPush > 0) {
            int chunkSize = Math.min(ecgData.getSampleCount(), samplesToPush);
            streamer.pushData(ecgData.getSubList(0, chunkSize));
            samplesToPush -= chunkSize;
        }
    }
}
