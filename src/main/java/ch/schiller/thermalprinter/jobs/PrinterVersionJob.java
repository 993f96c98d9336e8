/*
 * A print job that reads the printer's software version and holds it for the caller; it does no
 * voltage check, configuration or shutdown work.
 */
package ch.schiller.thermalprinter.jobs;

import ch.schiller.commons.I18N;
import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.ThermalPrinterAPI;

/** Gets the software version from the thermal printer. */
public final class PrinterVersionJob extends PrintJob {
	/**
	 * Null until print has run.
	 */
	private String softwareVersion;

	public PrinterVersionJob() {
		updateTitle(I18N.translate(PrinterVersionJob.class, "printerversionjob.title"));
	}

	@Override
	public boolean isVoltageCheckNeeded() {
		return false;
	}

	@Override
	protected void configure(ThermalPrinterAPI thermalPrinter) {
		// nothing to do here
	}

	@Override
	protected void shutdown(ThermalPrinterAPI thermalPrinter) {
		// nothing to do here
	}

	@Override
	protected void print(ThermalPrinterAPI thermalPrinter) {
		softwareVersion = thermalPrinter.getSoftwareVersion();
	}

	@Override
	protected String getPrintJobName() {
		return "Printer version";
	}

	public String getSoftwareVersion() {
		// Throws IllegalStateException until isDone reports true, so the version is only ever read
		// from a finished job.
		if (!isDone()) {
			throw new IllegalStateException("Cannot read version before job is done");
		}
		return softwareVersion;
	}
}
