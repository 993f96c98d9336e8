/*
 * Reads the printer's print log through a queued job and keeps the entries. Each new job clears
 * the list, which is filled only when the job succeeds.
 */
package ch.schiller.thermalprinter.services;

import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.Spooler;
import ch.schiller.thermalprinter.jobs.PrintLogReaderJob;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Worker;

/**
 * Service to read the printer print log
 */
public final class PrintLogReaderService extends PrinterService {
    private final List<String> printLog = new ArrayList<>();

    public PrintLogReaderService(Spooler spooler) {
        super(spooler);
    }

    public List<String> getPrintLogEntries() {
        // Callers get a copy, so later runs do not change a list they already hold.
        return new ArrayList<>(printLog);
    }

    @Override
    protected PrintJob createPrintJob() {
        printLog.clear();

        PrintLogReaderJob job = new PrintLogReaderJob();
        job.stateProperty().addListener(observable -> {
            // A failed or cancelled read leaves the list empty.
            if (job.getState() == Worker.State.SUCCEEDED) {
                printLog.addAll(job.getPrintLog());
            }
        });

        return job;
    }
}
