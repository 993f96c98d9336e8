/*
 * Talks to a thermal printer over a device connection by running a reader, a writer and a
 * message-handler thread that share two bounded queues of 100 messages each. Bitmaps are cut into
 * row-aligned chunks and placed on the outgoing queue, while request and response exchanges go
 * through the communicator with a timeout. `connect` starts the threads. `disconnect` interrupts
 * and joins them, closes the connection, may reset the printer and empties both queues. Errors
 * from the communicator reach the registered error handlers, or the log when there are none.
 */
package ch.schiller.thermalprinter;

import ch.schiller.commons.io.IOUtils;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.dataprocessor.spi.DataProcessorException;
import ch.schiller.ecg.dataprocessor.spi.IErrorHandler;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;
import ch.schiller.ecg.dataprocessor.spi.device.LinuxSerialConnection;
import ch.schiller.ecg.dataprocessor.spi.device.MessageReader;
import ch.schiller.ecg.dataprocessor.spi.device.MessageWriter;
import ch.schiller.thermalprinter.bitmap.PrinterBitmap;
import ch.schiller.thermalprinter.debug.TPDataPointCollector;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThermalPrinter {
	
	private static final Logger LOG = LoggerFactory.getLogger(ThermalPrinter.class);
	/**
	 * Read once at class load. When true, each error also dumps all thread stacks, and `connect`
	 * starts an extra data-point collector thread.
	 */
	private static final boolean WRITE_DEBUG_LOG = Boolean.getBoolean("schiller.printer.debuglog");
	private static final boolean DONT_RESET_ON_DISCONNECT = Boolean.getBoolean("schiller.printer.doNotReset");
	
	/**
	 * Passed to the serializer. A value that is not an integer fails class initialisation with a
	 * `NumberFormatException`.
	 */
	private static final int TPM_DMA_SIZE = Integer.parseInt(System.getProperty("ch.schiller.uart.dmasize", "200"));
	private static final Duration DEFAULT_MSG_TIMEOUT = Duration.ofMillis(1000);
	
	private final IDeviceConnection deviceConnection;
	private final TPCommunicator communicator;
	private final TPMessageFactory messageFactory;
	/**
	 * With 100 slots, the non-blocking push throws once the queue is full, while the blocking push
	 * waits for space.
	 */
	private final BlockingQueue<TPMessage> outMessages = new ArrayBlockingQueue<>(100);
	private final BlockingQueue<TPMessage> inMessages = new ArrayBlockingQueue<>(100);
	
	private final Set<IErrorHandler> errorHandlers;
	private final ThreadGroup threadGroup = new ThreadGroup("ThermalPrinter");
	/**
	 * Its being non-empty is what `isConnected` reports. Iteration over it happens under its own
	 * lock, as synchronized collections require.
	 */
	private final Collection<Thread> activeDeviceThreads = Collections.synchronizedCollection(new ArrayList<>());
	private Duration defaultMessageTimeout = DEFAULT_MSG_TIMEOUT;
	private boolean resetOnDisconnect = !DONT_RESET_ON_DISCONNECT;
	
	ThermalPrinter(IDeviceConnection deviceConnection) {
		this.deviceConnection = deviceConnection;
		this.communicator = new TPCommunicator(outMessages, inMessages);
		this.messageFactory = new TPMessageFactory();
		this.errorHandlers = new HashSet<>();
		
		// Routes every communicator error through the same handler-or-log policy used here.
		communicator.setErrorHandler(this::dispatchException);
	}
	
	public void setDefaultMessageTimeout(Duration timeout) {
		defaultMessageTimeout = Objects.requireNonNull(timeout);
	}
	
	public Duration getDefaultMessageTimeout() {
		return defaultMessageTimeout;
	}
	
	public void setResetOnDisconnect(boolean reset) {
		resetOnDisconnect = reset;
	}
	
	public boolean isResetOnDisconnect() {
		return resetOnDisconnect;
	}
	
	private void dispatchException(Throwable throwable) {
		if (WRITE_DEBUG_LOG) {
			// In debug mode the handlers run and the thread dump is logged, whether or not any
			// handler is registered.
			System.gc();
			StringBuilder builder = new StringBuilder("Thermal Printer returned error:\n\n");
			printStackTraces(builder);
			
			errorHandlers.forEach(handler -> handler.exception(throwable));
			
			LOG.error(builder.toString());
		} else {
			// Outside debug mode the error is logged only when no handler would see it.
			if (!errorHandlers.isEmpty())
				errorHandlers.forEach(handler -> handler.exception(throwable));
			else
				LOG.error("Unhandled thermal printer error", throwable);
		}
	}
	
	private void printStackTraces(StringBuilder output) {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		// The two true flags make each entry include locked monitors and ownable synchronizers.
		for (ThreadInfo threadInfo : threadMXBean.dumpAllThreads(true, true)) {
			output.append(String.format("THREAD %d - %s: %s%n", threadInfo.getThreadId(), threadInfo.getThreadName(), threadInfo.getThreadState()));
			for (StackTraceElement stElement : threadInfo.getStackTrace()) {
				output.append(String.format("   at %s%n", stElement));
			}
			
			output.append(String.format("  LOCK INFO: %s%n%n", threadInfo.getLockInfo()));
		}
	}
	
	public void addErrorHandler(IErrorHandler errorHandler) {
		errorHandlers.add(errorHandler);
	}
	
	public void removeErrorHandler(IErrorHandler errorHandler) {
		errorHandlers.remove(errorHandler);
	}
	
	/**
	 * Sends the given bitmap to the thermal printer.
	 * If the bitmap height is larger than the bitmap buffer size, it will be split into different parts.
	 * 
	 * @param bitmap - printer bitmap
	 */
	public void pushBitmapData(BufferedImage bitmap) {
		// The cast works only for images whose raster is backed by a `DataBufferByte`, such as
		// packed binary images. Other image types throw `ClassCastException`.
		sendDataToPrinter(((DataBufferByte) bitmap.getRaster().getDataBuffer()).getData(), bitmap.getWidth());
	}
	
	/**
	 * Sends the given bitmap to the thermal printer.
	 * If the bitmap height is larger than the bitmap buffer size, it will be split into different parts.
	 * 
	 * @param bitmap - printer bitmap
	 */
	public void pushBitmapData(PrinterBitmap bitmap) {
		sendDataToPrinter(bitmap.getData(), bitmap.getWidth());
	}
	
	/**
	 * Sends the given bitmap to the thermal printer. This method blocks until all message are queued into the outgoing message queue.
	 * If the bitmap height is larger than the bitmap buffer size, it will be split into different parts.
	 * 
	 * @param bitmap - printer bitmap
	 * 
	 * @throws InterruptedException If the current thread is interrupted
	 */
	public void pushBitmapDataBlocking(PrinterBitmap bitmap) throws InterruptedException {
		sendDataToPrinterBlocking(bitmap.getData(), bitmap.getWidth());
	}
	
	private void sendDataToPrinter(final byte[] imageData, final int width) {
		int offset = 0;
		final int maxSize = getMaxBitmapPayloadSize(width);
		// Being a do-while loop, an empty image still queues one empty image message.
		do {
			final int sendSize = Math.min(imageData.length - offset, maxSize);
			final byte[] payload = Arrays.copyOfRange(imageData, offset, offset + sendSize);
			
			// `offer` fails at once on a full queue. Chunks queued before the failure stay queued.
			if (!outMessages.offer(messageFactory.imageDataMessage(payload))) {
				throw new DataProcessorException("Message buffer overflow in printer");
			}
			
			offset += sendSize;
		} while (offset < imageData.length);
	}
	
	private void sendDataToPrinterBlocking(final byte[] imageData, final int width) throws InterruptedException {
		int offset = 0;
		final int maxSize = getMaxBitmapPayloadSize(width);
		do {
			final int sendSize = Math.min(imageData.length - offset, maxSize);
			final byte[] payload = Arrays.copyOfRange(imageData, offset, offset + sendSize);
			
			outMessages.put(messageFactory.imageDataMessage(payload));
			
			offset += sendSize;
		} while (offset < imageData.length && !Thread.currentThread().isInterrupted());
	}
	
	private int getMaxBitmapPayloadSize(final int imageWidth) {
		// The shift drops any bits beyond a whole byte, and a width under 8 pixels gives zero,
		// which makes the division throw `ArithmeticException`.
		final int imageWidthInBytes = imageWidth >> 3;
		// Rounds down to whole rows so that no chunk splits a row. For example, width 384 gives 48
		// bytes per row, so the chunk size is the largest multiple of 48 not above
		// `MAX_PAYLOAD_LENGTH`.
		return TPMessage.MAX_PAYLOAD_LENGTH / imageWidthInBytes * imageWidthInBytes;
	}
	
	
	public void connect() {
		// Does nothing while threads are registered. Clearing the queues first drops messages left
		// over from an earlier session.
		if (!isConnected()) {
			outMessages.clear();
			inMessages.clear();

			LOG.debug("Connect to thermal printer on {}", deviceConnection);

			createAndStartDeviceThread(new MessageReader(deviceConnection, new TPMessageParser(), inMessages), "TP-Reader");
			createAndStartDeviceThread(new MessageWriter(deviceConnection, new TPMessageSerializer(TPM_DMA_SIZE), outMessages), "TP-Writer");
			// The same communicator instance is reused on every connect.
			createAndStartDeviceThread(communicator, "TP-MsgHandler");
			
			if (WRITE_DEBUG_LOG) {
				// In debug mode the connection must be a `LinuxSerialConnection`, or this cast
				// throws.
				createAndStartDeviceThread(new TPDataPointCollector((LinuxSerialConnection) deviceConnection, outMessages), "TP-DataPoint-Collector");
			}
		}
	}
	
	public boolean isConnected() {
		// Reports whether threads are registered, not whether they are still alive.
		return !activeDeviceThreads.isEmpty();
	}
	
	public void disconnect() {
		try {
			if (isConnected()) {
				stopDeviceThreads();
			}
		} finally {
			// Sits in `finally` so the connection is closed even when stopping the threads fails.
			IOUtils.closeQuietly(deviceConnection);
			
			if (resetOnDisconnect) {
				resetPrinter();
			}
			
			outMessages.clear();
			inMessages.clear();
		}
	}
	
	private void stopDeviceThreads() {
		try {
			// Holding the lock keeps `createAndStartDeviceThread` from adding threads while this
			// method iterates.
			synchronized (activeDeviceThreads) {
				for (Thread stopThread : activeDeviceThreads) {
					LOG.debug("Interrupting thread {}", stopThread.getName());
					// Every thread is interrupted before any is joined, so they wind down in
					// parallel. Each join then waits at most one second.
					stopThread.interrupt();
				}
				
				for (Thread joinThread : activeDeviceThreads) {
					joinThread.join(1000);
					
					if (joinThread.isAlive()) {
						String stackTrace = String.join("\n", Arrays.asList(joinThread.getStackTrace()).stream().map(Object::toString).collect(Collectors.toList()));
						LOG.error("TP thread {} did not stop in time. Stacktrace of thread: {}", joinThread.getName(), stackTrace);
					}
				}
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			LOG.error("Error while shutting down device", ex);
		} finally {
			// Cleared even after an interrupt or a timed-out thread, so `isConnected` turns false
			// and threads still running are no longer tracked.
			activeDeviceThreads.clear();
		}
	}
	
	private void resetPrinter() {
		// A reset happens only when a lookup finds an `IPrinterReset` implementation.
		ServiceLookup.lookupOptional(IPrinterReset.class)
					 .ifPresent(IPrinterReset::reset);
	}
	
	private void createAndStartDeviceThread(Runnable runnable, String name) {
		Thread deviceThread = new Thread(threadGroup, runnable, name);
		// The thread is registered before it starts, so `isConnected` is already true when `start`
		// runs.
		activeDeviceThreads.add(deviceThread);
		deviceThread.start();
	}
	
	/**
	 * Sends a message to the thermal printer and waits for a response.
	 * 
	 * @param messageToSend TPMessage to send
	 * @return Response message
	 */
	TPMessage sendMessage(TPMessage messageToSend) {
		// The timeout is passed on in milliseconds.
		return sendMessage(messageToSend, defaultMessageTimeout.toMillis());
	}
	
	TPMessage sendMessage(TPMessage messageToSend, long timeout) {
		try {
			return communicator.sendMessage(messageToSend, timeout);
		} catch (InterruptedIOException ex) {
			// Restores the interrupt flag so that callers further up can still see the
			// interruption.
			Thread.currentThread().interrupt();		
			throw new ThermalPrinterException("Interrupted while communicating with printer");
		} catch (IOException ex) {
			LOG.error("TPM ERROR", ex);
			throw new ThermalPrinterException("Error in thermal printer communication", ex);
		}
	}
	
	public boolean isMessageQueueEmpty() {
		// Only the outgoing queue is checked. A message already taken by the writer may still be
		// in transit.
		return outMessages.isEmpty();
	}
	
	public void clearInOutQueues() {
		// The communicator was built with the same two queues, so this acts on the queues this
		// class uses.
		communicator.clearInOutQueues();
	}
}
