/*
 * A print job that reads the printer's log lines and hands out copies of them, with no voltage
 * check and no configuration.
 */
package ch.schiller.thermalprinter.jobs;

import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.ThermalPrinterAPI;

import java.util.ArrayList;
import java.util.List;

/** Reads the print log from the printer as strings. */
public final class PrintLogReaderJob extends PrintJob {
	private final List<String> printLog = new ArrayList<>();

	@Override
	public void print(ThermalPrinterAPI thermalPrinter) {
		// Replaces the contents rather than appending, so running the job again leaves only the
		// latest log.
		printLog.clear();
		printLog.addAll(thermalPrinter.getPrinterLog());
	}

	@Override
	public boolean isVoltageCheckNeeded() {
		return false;
	}

	@Override
	protected void configure(ThermalPrinterAPI thermalPrinter) {
		// nothing to configure here
	}

	@Override
	protected String getPrintJobName() {
		return "Print log reader";
	}

	public List<String> getPrintLog() {
		// Returns a copy, so callers cannot change the stored log; the copy is empty before print
		// has run.
		return new ArrayList<>(printLog);
	}
}
