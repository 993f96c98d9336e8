/*
 * Runs a thermal printer firmware update as a restartable JavaFX background job. Callers set the
 * firmware path and both connections through the properties, then start the service; each start
 * builds a new task from the values the properties hold at that moment. The task hands the work to
 * TPUpdater and forwards its text and progress to the task's message and progress values.
 */
package ch.schiller.thermalprinter;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;

import java.nio.file.Path;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public final class TPUpdateService extends Service<Void> {

	/**
	 * Only read in createTask, so changes take effect on the next start or restart.
	 */
	private final ObjectProperty<Path> firmwareImage = new SimpleObjectProperty<>();
	private final ObjectProperty<IDeviceConnection> tpmConnection = new SimpleObjectProperty<>();
	private final ObjectProperty<IDeviceConnection> btldrConnection = new SimpleObjectProperty<>();
	
	public ObjectProperty<Path> firmwareImage() {
		return firmwareImage;
	}
	
	public ObjectProperty<IDeviceConnection> tpmConnectionProperty() {
		return tpmConnection;
	}

	public ObjectProperty<IDeviceConnection> bootloaderConnectionProperty() {
		return btldrConnection;
	}

	/**
	 * The Service calls this on each start, so a missing firmware path or connection fails there
	 * with NullPointerException.
	 */
	@Override
	protected Task<Void> createTask() {
		return new TPUpdateTask(
			tpmConnection.get(), 
			btldrConnection.get(), 
			firmwareImage.get());
	}
	
	private static final class TPUpdateTask extends Task<Void> {
		
		private final TPUpdater updater;
		private final Path firmwareImage;
		
		public TPUpdateTask(
				IDeviceConnection tpmConnection, 
				IDeviceConnection btldrConnection, 
				Path firmwareImage) {
			this.updater = new TPUpdater(tpmConnection, btldrConnection);
			this.updater.setMessageCallback(this::updateMessage);
			// The updater reports whole percentages, so 100 is the maximum; a report of 40 shows
			// progress 0.4.
			this.updater.setProgressCallback(progress -> this.updateProgress(progress, 100L));
			this.firmwareImage = Objects.requireNonNull(firmwareImage);
			this.updateTitle(I18N.translate(TPUpdateTask.class, "TPUpdateTask.Title"));
		}

		/**
		 * Runs on the background thread; an exception from the update marks the task as failed.
		 */
		@Override
		protected Void call() throws Exception {
			this.updater.update(firmwareImage);
			return null;
		}		
		
	}
}
