package ch.schiller.thermalprinter;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.dataprocessor.spi.DataProcessorException;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;
import ch.schiller.thermalprinter.bootloader.BootloaderDevice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updater for the thermal printer (TPM).
 */
public final class TPUpdater {

	private static final Logger LOG = LoggerFactory.getLogger(TPUpdater.class);
	
	private final IDeviceConnection tpConnection;
	private final IDeviceConnection bootldrConnection;
	
	private Duration messageTimeout = Duration.ofSeconds(2);
	/**
	 * Counts all attempts, the first one included, not only the repeats.
	 */
	private int retryCount = 3;
	private Duration retryDelay = Duration.ofSeconds(1);
	private Duration delay = Duration.ofSeconds(5);
	
	private IntConsumer progressCallback;
	private Consumer<String> messageCallback;

	
	/**
	 * Creates a new TPM Updater.
	 * 
	 * @param tpConnection the thermal printer connection. (used for running the bootloader)
	 * @param bootldrConnection the bootloader connection. (used for uploading the new firmware)
	 * 
	 * @throws NullPointerException If {@code tpConnection} or {@code bootldrConnection} are {@code null}.
	 */
	public TPUpdater(IDeviceConnection tpConnection, IDeviceConnection bootldrConnection) {
		this.tpConnection = Objects.requireNonNull(tpConnection);
		this.bootldrConnection = Objects.requireNonNull(bootldrConnection);
	}

	public void setProgressCallback(IntConsumer progressCallback) {
		this.progressCallback = progressCallback;
	}
	
	public void setMessageCallback(Consumer<String> messageCallback) {
		this.messageCallback = messageCallback;
	}
	
	public Duration getMessageTimeout() {
		return messageTimeout;
	}

	public void setMessageTimeout(Duration messageTimeout) {
		this.messageTimeout = messageTimeout;
	}
	
	/**
	 * @return The maximum number of update attempts.
	 */
	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Sets the maximum number of update attempts.
	 * 
	 * @param retryCount the maximum number of update attempts.
	 */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * @return The delay between retries. 
	 */
	public Duration getRetryDelay() {
		return retryDelay;
	}

	/**
	 * Sets the delay between retries.
	 * 
	 * @param retryDelay the delay
	 */
	public void setRetryDelay(Duration retryDelay) {
		this.retryDelay = retryDelay;
	}

	/**
	 * @return The delay between switching to the bootloader and starting the update.
	 */
	public Duration getDelay() {
		return delay;
	}

	/**
	 * Sets a delay between switching to the bootloader and starting the update.
	 * 
	 * @param delay the delay 
	 */
	public void setDelay(Duration delay) {
		this.delay = delay;
	}

	/**
	 * Without a callback, messages are dropped.
	 */
	private void updateMessage(final String message) {
		if (this.messageCallback != null) {
			this.messageCallback.accept(message);
		}
	}
	

	/**
	 * Updates the thermal printer with the specified firmware image.
	 * 
	 * @param tpmImage the path to the firmware image file.
	 * 
	 * @throws NullPointerException if {@code tpmImage} is {@code null}.
	 * @throws Exception if the update failed.
	 */
	public void update(Path tpmImage) throws Exception {
		LOG.info("Start TPM update on {} with firmware {}", 
			tpConnection.getConnectionName(), tpmImage);
		
		this.updateMessage(I18N.translate(TPUpdater.class, "TPUpdater.Progress.ReadFirmwareImage.Text"));
		// Read into memory once and reused on every attempt.
		final byte[] firmwareImage = Files.readAllBytes(tpmImage);
		
		int retry = 0;
		
		do {
			if (retry > 0) {
				this.updateMessage(
					I18N.translate(TPUpdater.class, "TPUpdater.Progress.UpdateFailedRetry.Text"));
				// Integer division: a 1500 ms delay is logged as 1 second.
				LOG.info("Wait for {} seconds before retrying...", retryDelay.toMillis()/1000);
				Thread.sleep(retryDelay.toMillis());
			}

			// A failed restart does not end the attempt: the printer may already run the
			// bootloader, so the upload is tried anyway, only without the wait.
			boolean restartSuccess = restartTPMInBootloader();
			if (restartSuccess) {
				LOG.info("Delay bootldr communication by {} seconds...", delay.toMillis()/1000);
				this.updateMessage(
					I18N.translate(TPUpdater.class, "TPUpdater.Progress.DelayBootloaderCommunication.Text"));
				// The wait follows only a successful restart, giving the printer time to come up
				// in the bootloader before it is contacted.
				Thread.sleep(delay.toMillis());
			}

			boolean updateSuccess = updateFirmware(firmwareImage);
			if(updateSuccess) {
				LOG.info("TPM firmware update successful");
				this.updateMessage(I18N.translate(TPUpdater.class, "TPUpdater.Progress.UpdateSucceeded.Text"));
				break;
			}
			++retry;
		} while(retry < retryCount);
		
		// A successful attempt leaves the loop by break with retry below retryCount, so only
		// running out of attempts reaches the exception.
		if (retry  >= retryCount) {
			this.updateMessage(I18N.translate(TPUpdater.class, "TPUpdater.Progress.UpdateFailed.Text"));
			throw new ThermalPrinterException("Thermal printer update failed");
		}
	}

	// Restart the TPM in bootloader
	private boolean restartTPMInBootloader() {
		LOG.info("Restarting TPM in bootloader...");
		this.updateMessage(I18N.translate(TPUpdater.class, "TPUpdater.Progress.RestartTPMInBootloader.Text"));
		
		final TPMessageFactory msgFactory = new TPMessageFactory();
		// A new printer object per attempt, disconnected in finally whatever the outcome.
		final ThermalPrinter tpm = new ThermalPrinter(tpConnection);
		
		tpm.setDefaultMessageTimeout(messageTimeout);
		tpm.setResetOnDisconnect(false);
		tpm.addErrorHandler(e -> 
			LOG.error("TPM ERROR: {}", e.getMessage())
		);
		
		tpm.connect();
		
		try {
			// Any answer other than MessageOK, or a DataProcessorException, counts as a failed
			// restart; other exceptions leave update() entirely.
			final TPMessage answer = tpm.sendMessage(msgFactory.startInBootloaderCommand());
			
			if (answer.getType() == ETPMessageType.MessageOK) {
				LOG.info("Restarting TPM succeeded");
				return true;
			} else {
				LOG.warn("Restarting failed with message: {}", answer);
			}

		} catch (DataProcessorException ex) {
			LOG.warn("Restarting failed with exception: {} (Maybe the TPM is already in bootloader?)", ex.getMessage());
			return false;
		} finally {
			tpm.disconnect();
		}

		return false;
	}

	private boolean updateFirmware(byte[] firmwareImage) throws IOException {
		this.updateMessage(I18N.translate(TPUpdater.class, "TPUpdater.Progress.UpdateFirmware.Text"));
		
		final BootloaderDevice bootldrComm = new BootloaderDevice(bootldrConnection);
		bootldrComm.connect();
		
		try {
			final BootloaderDevice.IdentityData identData = bootldrComm.readIdentData();
			// Without identity data the image is not sent and the attempt counts as failed.
			if (identData == null) {
				return false;
			}

			LOG.info("Active TPM bootloader version: {}", identData.getFwVersion());

			bootldrComm.updateFirmwareImage(firmwareImage, progressCallback);
			return true;
		} catch (Exception ex) {
			LOG.warn("Update firmware failed with exception: {}", ex.getMessage());
			return false;
		} finally {
			bootldrComm.close();
		}
	}
}
