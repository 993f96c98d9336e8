package ch.schiller.thermalprinter.jobs;

import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.thermalprinter.EPaperSpeed;
import ch.schiller.thermalprinter.PrintGeometry;
import ch.schiller.thermalprinter.bitmap.BitmapUtils;
import ch.schiller.thermalprinter.bitmap.PrinterGraphicsContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helps in rendering report pages and report data to a thermal printer compatible {@link BufferedImage} based pixel
 * array.
 *
 */
final class ReportPageRenderer {
	private static final Logger LOG = LoggerFactory.getLogger(ReportPageRenderer.class);
	private final PrintGeometry geometry;
	private final EPaperSpeed paperSpeed;

	/**
	 * Constructor.
	 *
	 * @param geometry   the printer geometry for which to prepare the bitmap
	 * @param paperSpeed the speed with which the paper is moved under the print head
	 */
	ReportPageRenderer(PrintGeometry geometry, EPaperSpeed paperSpeed) {
		this.geometry = geometry;
		this.paperSpeed = paperSpeed;
	}

	/**
	 * Creates an empty bitmap based on the report page constraints.
	 *
	 * @param reportPage the report page describing the page to print
	 * @param pageIdx    the index of the page
	 * @return the empty prepared bitmap image for printing this report page
	 */
	BufferedImage createEmptyBitmap(ReportPage reportPage, int pageIdx) {
		// The first page uses its own width; all later pages use the regular page width.
		int currentPageWidth = pageIdx == 0 ? geometry.getFirstPageWidth() : geometry.getPageWidth();
		if (reportPage.isMultiPage()) {
			// A multi-page entry spans pageCount pages. For example, a first page of 200, a
			// regular page of 250 and a page count of 3 give 200 + 2 * 250 = 700.
			currentPageWidth += (reportPage.getPageCount() - 1) * geometry.getPageWidth();
		}
		// Length times print frequency, divided by paper speed, gives the number of print lines.
		// For example, 700 * 1000 / 25 = 28000, and any fraction is dropped.
		int widthInPixels =
				(int) ((currentPageWidth * geometry.getPrintFrequency()) / paperSpeed.getSpeedInMmPerSecond());
		LOG.debug("Print page {}, width: {} ({} pxl)", pageIdx, currentPageWidth, widthInPixels);
		// The comb width spans the print head, and the second dimension runs along the paper.
		return BitmapUtils.createBitmap(geometry.getCombWidth(), widthInPixels);
	}

	/**
	 * Renders a single report page to a bitmap that is ready to print.
	 *
	 * @param reportPage the report page containing information about which data to print and how
	 * @param pageIdx    the index of the page, the first page of the report has index 0, second page 1 and so on
	 * @param reportData the data to draw on the page, must match the page index
	 * @return the bitmap image ready to send to the printer
	 */
	BufferedImage renderPage(ReportPage reportPage, int pageIdx, ReportData reportData) {
		// Allocates a fresh bitmap, then renders into it using the same geometry rules as
		// createEmptyBitmap.
		BufferedImage bitmap = createEmptyBitmap(reportPage, pageIdx);
		renderPage(bitmap, reportPage, pageIdx, reportData);
		return bitmap;
	}

	/**
	 * Renders a single report page to a bitmap that is ready to print.
	 *
	 * @param bitmap     the bitmap to draw on, must fit the provided report page and page index
	 * @param reportPage the report page containing information about which data to print and how
	 * @param pageIdx    the index of the page, the first page of the report has index 0, second page 1 and so on
	 * @param reportData the data to draw on the page, must match the page index
	 */
	void renderPage(BufferedImage bitmap, ReportPage reportPage, int pageIdx, ReportData reportData) {
		// Only the first page is shifted, by the paper's X margin less one. Later pages start at
		// zero.
		float xOffset = pageIdx == 0 ? (reportData.getReportConfig().getPaperFormat().getMarginX() - 1) : 0;
		float yOffset = 0;
		// Closing the context can throw IOException; it is rethrown unchecked so callers need no
		// throws clause.
		try (IGraphicsContext gfx = new PrinterGraphicsContext(bitmap, geometry, paperSpeed, xOffset, yOffset)) {
			reportPage.draw(gfx, reportData);
		} catch (IOException ex) {
			throw new IllegalStateException("IOException while drawing report", ex);
		}
	}

	private void markEndOfBitmap(BufferedImage bitmap) {
		Graphics2D g2d = bitmap.createGraphics();
		try {
			g2d.setColor(Color.WHITE);
			g2d.setStroke(new BasicStroke(2.0f));
			g2d.drawLine(0, bitmap.getHeight() - 2, 300, bitmap.getHeight() - 2);
		} finally {
			g2d.dispose();
		}
	}
}
