/*
 * Runs print jobs one at a time on a single worker thread and keeps an observable list of the jobs
 * that are waiting, running or failed. queuePrintJob copies the current settings into a job, binds
 * its underrun flags to the spooler's, listens to its state and submits it. jobStateChanged then
 * drops succeeded or cancelled jobs, trims failed jobs down to the configured maximum, unbinds
 * finished jobs and recomputes the printing flag. Jobs run in submission order because the
 * executor has only one thread.
 */
package ch.schiller.thermalprinter;

import ch.schiller.commons.io.OutputGPIO;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker.State;

/**
 * Spooler processing print jobs.
 */
public final class Spooler {
    private static final int DEFAULT_CONTRAST = 10;
    /**
     * Default limit on how many failed jobs stay in the list for display.
     */
    private static final int MAXIMUM_FAILED_JOB_COUNT = 5;
    private static final ELineWidth DEFAULT_LINE_WIDTH = ELineWidth.THIN;
    private final ExecutorService spoolerThreadPool = Executors.newSingleThreadExecutor();
    private final IDeviceConnection printerConnection;
    private final ObservableList<PrintJob> printJobs = FXCollections.observableArrayList();
    /**
     * The view handed out by jobsReadOnly; it follows printJobs, but callers cannot change it.
     */
    private final ObservableList<PrintJob> readOnlyPrintJobs = FXCollections.unmodifiableObservableList(printJobs);
    private final IntegerProperty contrastProperty = new SimpleIntegerProperty(DEFAULT_CONTRAST);
    private final ObjectProperty<ELineWidth> lineWidthProperty = new SimpleObjectProperty<>(DEFAULT_LINE_WIDTH);
    /**
     * These two flags are bound into every queued job until that job finishes, so setting them
     * here reaches every unfinished job.
     */
    private final BooleanProperty printVoltageUnderrunProperty = new SimpleBooleanProperty(false);
    private final BooleanProperty startPrintVoltageUnderrunProperty = new SimpleBooleanProperty(false);
    private final ObjectProperty<OutputGPIO> combVoltageGpio = new SimpleObjectProperty<>();
    private final BooleanProperty sendChargeCapacitorMessage = new SimpleBooleanProperty(false);
    private final IntegerProperty maximumFailedJobCount = new SimpleIntegerProperty(MAXIMUM_FAILED_JOB_COUNT);
    /**
     * True while any listed job has not yet succeeded, failed or been cancelled.
     */
    private final BooleanProperty printing = new SimpleBooleanProperty(false);

    public Spooler(IDeviceConnection printerConnection) {
        this.printerConnection = printerConnection;
    }

    public void shutdown() {
        spoolerThreadPool.shutdown();
    }

    /**
     * Returns false if the timeout elapses before the running job ends; jobs already queued still
     * run after shutdown.
     */
    public boolean shutdownAndWait(long timeout, TimeUnit unit) throws InterruptedException {
        spoolerThreadPool.shutdown();
        return spoolerThreadPool.awaitTermination(timeout, unit);
    }

    /**
     * Contrast, line width, GPIO and the charge flag are copied as values, so changing the
     * spooler's properties later affects only jobs queued afterwards. The listener is attached and
     * the job added to the list before submit, so no state change of the job is missed.
     */
    public void queuePrintJob(PrintJob printJob) {
        printJob.setDeviceConnection(printerConnection);
        printJob.setContrast(contrastProperty.get());
        printJob.setLineWidth(lineWidthProperty.get());
        printJob.setCombVoltageGPIO(combVoltageGpio.get());
        printJob.setSendChargeCapacitorCommand(sendChargeCapacitorMessage.get());
        printJob.stateProperty().addListener(e -> jobStateChanged(printJob));
        printJob.printVoltageUnderrunProperty().bind(printVoltageUnderrunProperty);
        printJob.startPrintVoltageUnderrunProperty().bind(startPrintVoltageUnderrunProperty);
        printJobs.add(printJob);
        printing.set(true);
        spoolerThreadPool.submit(printJob);
    }

    private void jobStateChanged(PrintJob printJob) {
        if (printJob.getState() == State.SUCCEEDED || printJob.getState() == State.CANCELLED) {
            printJobs.remove(printJob);
        } else if (printJob.getState() == State.FAILED) {
            // printJobs keeps queue order, so the oldest failed jobs are removed first: with a
            // limit of 5, a sixth failure removes the earliest failed job.
            while (getFailedJobCount() > maximumFailedJobCount.get()) {
                Optional<PrintJob> firstFailedJob = printJobs.stream().filter(job -> job.getState() == State.FAILED).findFirst();
                firstFailedJob.ifPresent(this::removePrintJob);
            }
        }
        // A finished job is unbound so it stops tracking the spooler's underrun flags. Its state is
        // asked, not isDone: the state changes here before the task's future completes.
        if (isFinished(printJob)) {
            printJob.printVoltageUnderrunProperty().unbind();
            printJob.startPrintVoltageUnderrunProperty().unbind();
        }
        // Recomputed from the whole list because several jobs may be queued at once.
        printing.set(printJobs.stream().anyMatch(job -> !isFinished(job)));
    }

    private static boolean isFinished(PrintJob printJob) {
        return printJob.getState() == State.SUCCEEDED || printJob.getState() == State.FAILED
                || printJob.getState() == State.CANCELLED;
    }

    private long getFailedJobCount() {
        return printJobs.stream().filter(job -> job.getState() == State.FAILED).count();
    }

    public void removePrintJob(PrintJob printJob) {
        printJob.cancel();
        printJobs.remove(printJob);
    }

    /**
     * Failed jobs have already ended, so they are removed without being cancelled.
     */
    public void clearFailedJobs() {
        printJobs.removeIf(job -> job.getState() == State.FAILED);
    }

    /**
     * Only the first running job that reports itself cancellable is affected; cancel(true)
     * interrupts the worker thread. Returns whether such a job was found.
     */
    public boolean cancelCurrentJob() {
        Optional<PrintJob> runningJob = printJobs.stream().filter(Task::isRunning).filter(PrintJob::isCancellable).findFirst();
        runningJob.ifPresent(job -> job.cancel(true));
        return runningJob.isPresent();
    }

    public ObservableList<PrintJob> jobsReadOnly() {
        return readOnlyPrintJobs;
    }

    public IntegerProperty contrastProperty() {
        return contrastProperty;
    }

    public ObjectProperty<ELineWidth> lineWidthProperty() {
        return lineWidthProperty;
    }

    public BooleanProperty printVoltageUnderrunProperty() {
        return printVoltageUnderrunProperty;
    }

    public BooleanProperty startPrintVoltageUnderrunProperty() {
        return startPrintVoltageUnderrunProperty;
    }

    public ObjectProperty<OutputGPIO> combVoltageGpioProperty() {
        return combVoltageGpio;
    }

    public BooleanProperty sendChargeCapacitorMessageProperty() {
        return sendChargeCapacitorMessage;
    }

    public IntegerProperty maximumFailedJobCountProperty() {
        return maximumFailedJobCount;
    }

    public ReadOnlyBooleanProperty printingProperty() {
        return printing;
    }
}
