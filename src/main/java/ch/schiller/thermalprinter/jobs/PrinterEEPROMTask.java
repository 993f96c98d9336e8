package ch.schiller.thermalprinter.jobs;

import ch.schiller.commons.I18N;
import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.ThermalPrinterAPI;

import java.util.Arrays;

/** Writes new data to the EEPROM of the printer. */
public class PrinterEEPROMTask extends PrintJob {
	private final byte[] eepromData;

	public PrinterEEPROMTask(byte[] eepromData) {
		// The copy keeps later changes by the caller out of the data written. A null array throws
		// NullPointerException here.
		this.eepromData = Arrays.copyOf(eepromData, eepromData.length);
		updateTitle(I18N.translate(PrinterEEPROMTask.class, "writePrinterEEPROM.title"));
	}

	@Override
	protected void configure(ThermalPrinterAPI thermalPrinter) {
		//nothing to configure here
	}

	@Override
	protected void shutdown(ThermalPrinterAPI thermalPrinter) {
		//nothing to shutdown here
	}

	@Override
	protected String getPrintJobName() {
		return "Write EEPROM";
	}

	@Override
	protected void print(ThermalPrinterAPI thermalPrinter) {
		// Writes the whole copied array exactly as given.
		thermalPrinter.writeEEPROM(eepromData);
	}
}
