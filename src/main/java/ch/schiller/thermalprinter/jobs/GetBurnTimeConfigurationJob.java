/*
 * A print job that only reads the printer's burn time configuration and keeps it for the caller,
 * skipping both the configuration step and the voltage check.
 */
package ch.schiller.thermalprinter.jobs;

import ch.schiller.commons.I18N;
import ch.schiller.thermalprinter.BurnTimeConfig;
import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.ThermalPrinterAPI;

/**
 * Gets the burn time configuration from the printer.
 */
public final class GetBurnTimeConfigurationJob extends PrintJob {
	/**
	 * Null until print has run; after that it holds the value returned by the printer API.
	 */
	private BurnTimeConfig burnTimeConfig;

	public GetBurnTimeConfigurationJob() {
		updateTitle(I18N.translate(GetBurnTimeConfigurationJob.class, "GetBurnTimeConfigurationJob.Title"));
	}

	@Override
	protected void print(ThermalPrinterAPI thermalPrinter) {
		burnTimeConfig = thermalPrinter.getBurnTimeConfiguration();
	}

	@Override
	protected String getPrintJobName() {
		return "Get Burn Configuration";
	}

	@Override
	protected void configure(ThermalPrinterAPI thermalPrinter) {
		// no need to configure anything for this job
	}

	@Override
	public boolean isVoltageCheckNeeded() {
		return false;
	}

	/**
	 * Returns null if read before the job has printed.
	 */
	public BurnTimeConfig getBurnTimeConfig() {
		return burnTimeConfig;
	}
}
