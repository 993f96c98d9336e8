/*
 * Starts a headless JavaFX runtime, then opens a Spooler on the serial port and speed given as the
 * two arguments. It queues a version job and a burn-time job, waits for the second, prints both
 * results, and shuts down the spooler and then JavaFX.
 */
import ch.schiller.ecg.dataprocessor.spi.device.LinuxSerialConnection;
import ch.schiller.thermalprinter.Spooler;
import ch.schiller.thermalprinter.jobs.GetBurnTimeConfigurationJob;
import ch.schiller.thermalprinter.jobs.PrinterVersionJob;

import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Queues two jobs on a Spooler and prints their results. Arguments: port and speed, e.g.
 * target/ttyTPM 115200.
 */
public final class SpoolerExample {
    public static void main(String... args) throws Exception {
        // Headless JavaFX runtime; a device with a display leaves these out.
        System.getProperties().putIfAbsent("glass.platform", "Monocle");
        System.getProperties().putIfAbsent("monocle.platform", "Headless");
        System.getProperties().putIfAbsent("prism.order", "sw");
        // The jobs report their state as JavaFX workers, so the runtime has to be up before any
        // job is queued.
        Platform.startup(() -> { });

        Spooler spooler = new Spooler(new LinuxSerialConnection(args[0], Integer.parseInt(args[1]), false));
        PrinterVersionJob versionJob = new PrinterVersionJob();
        GetBurnTimeConfigurationJob burnTimeJob = new GetBurnTimeConfigurationJob();
        spooler.queuePrintJob(versionJob);
        spooler.queuePrintJob(burnTimeJob);
        // If the job has not ended after 30 seconds, get throws a TimeoutException, which ends
        // main before the shutdown calls run.
        burnTimeJob.get(30, TimeUnit.SECONDS);

        System.out.println("Printer version: " + versionJob.getSoftwareVersion());
        System.out.println("Burn times: " + burnTimeJob.getBurnTimeConfig());
        spooler.shutdown();
        Platform.exit();
    }
}
