/*
 * A print job that runs the printer's calibration and logs when it starts and when it finishes.
 */
package ch.schiller.thermalprinter.jobs;

import ch.schiller.commons.I18N;
import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.ThermalPrinterAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Does a calibration of the thermal printer. */
public final class PrinterCalibrationJob extends PrintJob {
	private static final Logger LOG = LoggerFactory.getLogger(PrinterCalibrationJob.class);

	public PrinterCalibrationJob() {
		super(true);
		updateTitle(I18N.translate(PrinterCalibrationJob.class, "printercalibrationjob.title"));
	}

	@Override
	protected void print(ThermalPrinterAPI thermalPrinter) {
		LOG.info("Start thermal printer calibration");
		// If calibration throws, the finish message is not logged.
		thermalPrinter.calibratePrinter();
		LOG.info("Calibration finished");
	}

	/**
	 * Each repetition gets its own job instance, created through the same constructor, so it also
	 * gets the same title.
	 */
	@Override
	public PrintJob createRepeatingPrintJob() {
		// create a new one instead of reusing this instance
		return new PrinterCalibrationJob();
	}

	@Override
	protected String getPrintJobName() {
		return "Calibration";
	}
}
