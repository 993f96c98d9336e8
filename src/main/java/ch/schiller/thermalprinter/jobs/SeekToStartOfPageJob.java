/*
 * Moves the paper to the start of the next page, always at 50 mm/s.
 */
package ch.schiller.thermalprinter.jobs;

import ch.schiller.thermalprinter.EPaperSpeed;
import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.ThermalPrinterAPI;

/**
 * Printer job that is seeking to the next page start.
 */
public final class SeekToStartOfPageJob extends PrintJob {
    @Override
    protected void print(ThermalPrinterAPI thermalPrinter) {
        // The speed is set first so the seek runs at a known speed.
        thermalPrinter.setPrinterSpeed(EPaperSpeed._50MM);
        thermalPrinter.seekToNextPage();
    }

    @Override
    protected String getPrintJobName() {
        return "Seek to next page";
    }
}
