/*
 * Supplies report pages to the printer while one background thread renders them in page order. The
 * constructor makes one entry per page, with its empty bitmap already allocated. The first
 * getBitmap call starts the thread, which renders each entry and then releases that entry's latch.
 * getBitmap blocks on the latch of the requested page, so a caller reading in order waits only for
 * pages not yet drawn. discard interrupts the thread, which stops before its next page.
 */
package ch.schiller.thermalprinter.jobs;

import ch.schiller.ecg.dataprocessor.spi.DataProcessorException;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.thermalprinter.IBitmapSource;
import ch.schiller.thermalprinter.bitmap.PrinterBitmap;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A report bitmap source that does the rendering in a separate thread in the background.
 */
public final class AsyncReportBitmapSource implements IBitmapSource {
	private static final Logger LOG = LoggerFactory.getLogger(AsyncReportBitmapSource.class);
	private final List<ReportBitmapEntry> bitmapEntries;
	/**
	 * Ensures the thread is started only once, since a Thread may be started just once.
	 */
	private volatile boolean rendererStarted = false;
	private final Thread renderThread = new Thread(this::renderBitmaps);

	AsyncReportBitmapSource(ReportPageRenderer renderer, ReportData reportData, List<ReportPage> reportPages) {
		bitmapEntries = new ArrayList<>(reportPages.size());
		for (int idx = 0; idx < reportPages.size(); idx++) {
			bitmapEntries.add(new ReportBitmapEntry(reportPages.get(idx), idx, renderer, reportData));
		}
	}

	void startAsyncProcessing() {
		if (!rendererStarted) {
			renderThread.start();
			rendererStarted = true;
		}
	}

	@Override
	public int getCount() {
		return bitmapEntries.size();
	}

	@Override
	public synchronized PrinterBitmap getBitmap(int index) throws InterruptedException {
		// Rendering begins only on the first bitmap request; getCount does not start it.
		startAsyncProcessing();
		// Blocks until this page is rendered or the render thread has ended. The index must lie in
		// 0 to getCount() - 1.
		return bitmapEntries.get(index).getBitmap();
	}

	@Override
	public void discard() {
		renderThread.interrupt();
	}

	private void renderBitmaps() {
		LOG.debug("Start async bitmap rendering of {} entries", bitmapEntries.size());
		try {
			for (ReportBitmapEntry entry : bitmapEntries) {
				// Checked between pages only, so a page already being drawn is finished first.
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				entry.render();
			}
		} catch (DataProcessorException e) {
			// A failure ends the render thread. It is rethrown only when not caused by an interrupt.
			if (!Thread.currentThread().isInterrupted()) {
				throw e;
			} else {
				LOG.debug("Render bitmap was interrupted", e);
			}
		} finally {
			// Pages left unrendered by a failure or an interrupt are released too, so that no
			// caller waits for them forever; getBitmap then throws for them.
			bitmapEntries.forEach(entry -> entry.present.countDown());
		}
		LOG.debug("Async bitmap rendering done");
	}

	private static final class ReportBitmapEntry {
		private final AtomicReference<PrinterBitmap> printerBitmapRef = new AtomicReference<>();
		/**
		 * Released once per page, either by render or by the final sweep; releasing a latch that
		 * is already released has no effect.
		 */
		private final CountDownLatch present = new CountDownLatch(1);
		private final ReportPageRenderer renderer;
		private final BufferedImage bitmap;
		private final ReportData reportData;
		private final ReportPage reportPage;
		private final int pageIdx;

		ReportBitmapEntry(ReportPage reportPage, int pageIdx, ReportPageRenderer renderer, ReportData reportData) {
			this.reportPage = reportPage;
			this.pageIdx = pageIdx;
			this.reportData = reportData;
			this.renderer = renderer;
			// The pixel array is allocated here, for every page, before rendering starts.
			this.bitmap = renderer.createEmptyBitmap(reportPage, pageIdx);
		}

		PrinterBitmap getBitmap() throws InterruptedException {
			present.await();
			// Example: with 3 pages and an interrupt after page 0, page 0 returns its bitmap and
			// page 1 throws "Report page 1 was not rendered".
			if (printerBitmapRef.get() == null) {
				throw new DataProcessorException(String.format("Report page %d was not rendered", pageIdx));
			}
			return printerBitmapRef.get();
		}

		void render() {
			renderer.renderPage(bitmap, reportPage, pageIdx, reportData);
			// The bitmap is stored before the latch is released, so a waiter woken by the latch
			// always finds it.
			printerBitmapRef.set(PrinterBitmap.wrap(bitmap));
			present.countDown();
		}
	}
}
