/*
 * Sends a burn time configuration to the printer as a queued job. It skips the usual printer
 * configuration and the voltage check, so only the burn times are sent.
 */
package ch.schiller.thermalprinter.jobs;

import ch.schiller.commons.I18N;
import ch.schiller.thermalprinter.BurnTimeConfig;
import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.ThermalPrinterAPI;

/**
 * PrintJob to set the heat configuration
 */
public final class SetBurnTimeConfigurationJob extends PrintJob {
    private final BurnTimeConfig burnTimeConfig;

    public SetBurnTimeConfigurationJob(BurnTimeConfig burnTimeConfig) {
        // Not checked for null and passed on to the printer unchanged.
        this.burnTimeConfig = burnTimeConfig;

        updateTitle(I18N.translate(SetBurnTimeConfigurationJob.class, "SetBurnTimeConfigurationJob.Title"));
    }

    @Override
    protected void print(ThermalPrinterAPI thermalPrinter) {
        thermalPrinter.setBurnTime(burnTimeConfig);
    }

    @Override
    protected String getPrintJobName() {
        return "Set Burn Times";
    }

    @Override
    protected void configure(ThermalPrinterAPI thermalPrinter) {
        // Skip the default printer configuration for this job
    }

    @Override
    public boolean isVoltageCheckNeeded() {
        return false;
    }
}
