package ch.schiller.thermalprinter.services;

import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.Spooler;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * A service to submit PrintJob tasks to the spooler instead of running it directly.
 */
public abstract class PrinterService extends Service<Void> {
    private final Spooler spooler;

    public PrinterService(Spooler spooler) {
        this.spooler = spooler;
    }

    protected abstract PrintJob createPrintJob();

    @Override
    protected final Task<Void> createTask() {
        // Final so every task is a PrintJob, which the cast in executeTask relies on.
        return createPrintJob();
    }

    @Override
    protected void executeTask(Task<Void> task) {
        // Do not execute the task by the service, but scheduling it to the spooler
        spooler.queuePrintJob((PrintJob) task);
    }
}
