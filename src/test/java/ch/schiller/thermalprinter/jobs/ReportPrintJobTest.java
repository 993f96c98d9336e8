package ch.schiller.thermalprinter.jobs;

import static ch.schiller.thermalprinter.PrinterStandIn.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import ch.schiller.ecg.dataprocessor.spi.DataProcessorException;
import ch.schiller.license.model.EOption;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.IReportElement;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;
import ch.schiller.reporting.helper.WrapOutOfBoundsException;
import ch.schiller.thermalprinter.EPaperSpeed;
import ch.schiller.thermalprinter.PrintGeometry;
import ch.schiller.thermalprinter.PrinterStandIn;
import ch.schiller.thermalprinter.Spooler;
import ch.schiller.thermalprinter.bitmap.BitmapUtils;
import ch.schiller.thermalprinter.bitmap.PrinterBitmap;
import ch.schiller.thermalprinter.bitmap.PrinterGraphicsContext;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import javafx.concurrent.Worker.State;

import org.junit.jupiter.api.Test;

class ReportPrintJobTest {

    private static final PrintGeometry GEOMETRY = new PrintGeometry(285, 832, 8, 1000, 250);
    private static final ReportConfig CONFIG = new ReportConfig(Locale.ENGLISH, new ReportConfig.PaperFormat(1, 1));

    /**
     * Two pages, each with a line from 20 to 60 mm at 50 mm height and its page number as text.
     */
    private static final class TwoPageReport implements IReportFormat {
        @Override
        public void attach(IReportContext context, ReportData reportData) {
            for (int page = 1; page <= 2; page++) {
                String text = "Page " + page;
                IReportElement line = (gfx, data) -> {
                    gfx.setLineWidth(0.5f);
                    gfx.moveTo(20, 50);
                    gfx.lineTo(60, 50);
                    gfx.stroke();
                };
                IReportElement label = (gfx, data) -> {
                    gfx.beginText();
                    gfx.setFont(IGraphicsContext.EFontType.BOLD, 12);
                    gfx.setTextMatrix(20, 70);
                    gfx.showText(text);
                    gfx.endText();
                };
                context.addPage(new ReportPage(EOrientation.LANDSCAPE, List.of(line, label)));
            }
        }

        @Override
        public boolean needsCoverPage(IGraphicsContext gfx, ReportData reportData) {
            return false;
        }

        @Override
        public String getDisplayName(Locale locale) {
            return "Two pages";
        }

        @Override
        public String getKey() {
            return "two-pages";
        }
    }

    /**
     * A data model that overrides nothing, enough for pages that use no recording data.
     */
    private static final IReportDataModel RECORDING = new IReportDataModel() { };

    @Test
    void reportIsPrintedPageByPageForEachCopyAndPrintsAgainAfterACancel() throws Exception {
        PrinterStandIn.startFx();
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            Spooler spooler = new Spooler(standIn.connection());
            ReportPrintJob job = new ReportPrintJob(new TwoPageReport(), RECORDING, CONFIG);
            job.setNumberOfCopies(2);
            spooler.queuePrintJob(job);
            // Waits at most 120 seconds for both copies to finish.
            job.get(120, TimeUnit.SECONDS);
            assertEquals(State.SUCCEEDED, onFx(job::getState));
            assertEquals("Print Two pages", onFx(job::getTitle));
            // Two pages times two copies gives 4 printed pages.
            assertEquals(4, job.getPrintedPageCount());
            for (int copy = 1; copy <= 2; copy++) {
                assertTwoPagePrint(standIn.print(copy));
            }
            // a repeat prints as many copies again
            assertEquals(2, job.createRepeatingPrintJob().getNumberOfCopies());

            // cancelled while it waits for the answer to its second copy's new print, so it sends no
            // image data and no end of print: the module ends that print by itself
            ReportPrintJob cancelled = job.createRepeatingPrintJob();
            // 30 copies keep the job running well past the point where it is cancelled.
            cancelled.setNumberOfCopies(30);
            // Only log lines added from here on belong to the cancelled job.
            int logStart = standIn.module.getLog().size();
            AtomicBoolean cancelling = new AtomicBoolean();
            standIn.beforeAnswer = () -> {
                List<String> log = standIn.module.getLog();
                if (log.subList(logStart, log.size()).stream().filter(line -> line.startsWith("NewPrint")).count() == 2
                        && cancelling.compareAndSet(false, true)) {
                    try {
                        onFx(spooler::cancelCurrentJob);
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            };
            spooler.queuePrintJob(cancelled);
            // get on a cancelled job throws, whatever the exact exception type.
            assertThrows(Exception.class, () -> cancelled.get(30, TimeUnit.SECONDS));
            assertEquals(State.CANCELLED, onFx(cancelled::getState));

            ReportPrintJob next = cancelled.createRepeatingPrintJob();
            next.setNumberOfCopies(1);
            spooler.queuePrintJob(next);
            next.get(120, TimeUnit.SECONDS);
            // The spooler is shut down only after the last job ends, so no job is cut short.
            spooler.shutdown();
            assertEquals(State.SUCCEEDED, onFx(next::getState));
            try (Stream<Path> prints = Files.list(standIn.print(1).getParent())) {
                // The print file that sorts last by name is taken as the newest print.
                assertTwoPagePrint(prints.max(Comparator.naturalOrder()).orElseThrow());
            }
        }
    }

    private static void assertTwoPagePrint(Path file) throws Exception {
        BufferedImage print = ImageIO.read(file.toFile());
        // 8 pixels per mm: a first page of 250 mm, then one of 285 mm
        assertEquals(8 * (250 + 285), print.getWidth());
        // the first page starts at the margin less 1 mm, 0 here; 50 mm up is dot row 400
        int lineY = 831 - 8 * 50;
        for (int pageStart : new int[] { 0, 8 * 250 }) {
            // 40 mm lies inside the 20 to 60 mm line, so that pixel must be black on both pages.
            assertEquals(0xFF000000, print.getRGB(pageStart + 8 * 40, lineY));
            // 70 mm is past the line's end at 60 mm, so that pixel stays white.
            assertEquals(0xFFFFFFFF, print.getRGB(pageStart + 8 * 70, lineY));
        }
    }

    /**
     * A landscape page with a single text element, used to compare renderings.
     */
    private static ReportPage textPage(String text) {
        return new ReportPage(EOrientation.LANDSCAPE, List.of((gfx, data) -> {
            gfx.setTextMatrix(10, 60);
            gfx.showText(text);
        }));
    }

    @Test
    void backgroundRenderingGivesTheSynchronousBitmaps() throws Exception {
        ReportPageRenderer renderer = new ReportPageRenderer(GEOMETRY, EPaperSpeed._25MM);
        ReportData data = new ReportData(RECORDING, CONFIG, EnumSet.allOf(EOption.class));
        List<ReportPage> pages = List.of(textPage("first"), textPage("second"));
        // Renders the given pages in the background; getBitmap hands out each page by index.
        AsyncReportBitmapSource background = new AsyncReportBitmapSource(renderer, data, pages);
        for (int pageIdx = 0; pageIdx < pages.size(); pageIdx++) {
            BufferedImage synchronous = renderer.renderPage(pages.get(pageIdx), pageIdx, data);
            // the first page is shorter than the ones after it
            assertEquals(pageIdx == 0 ? 10000 : 11400, synchronous.getHeight());
            // Equal dot data shows background rendering gives the same bitmap as a direct render.
            assertArrayEquals(new PrinterBitmap(synchronous).getData(),
                    background.getBitmap(pageIdx).getData());
        }
        // Tells the background source that its pages are no longer needed.
        background.discard();

        // a page that fails to render fails its caller and the pages after it, without waiting
        ReportPage failing = new ReportPage(EOrientation.LANDSCAPE, List.of((gfx, reportData) -> {
            throw new DataProcessorException("no data for this page");
        }));
        AsyncReportBitmapSource failed = new AsyncReportBitmapSource(renderer, data, List.of(textPage("first"), failing, textPage("third")));
        // The timeout catches a getBitmap that waits for a page that will never be rendered.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // The page before the failing one still renders normally.
            failed.getBitmap(0);
            assertThrows(DataProcessorException.class, () -> failed.getBitmap(1));
            // The page after the failing one gets the same exception instead of being rendered.
            assertThrows(DataProcessorException.class, () -> failed.getBitmap(2));
        });
    }

    /**
     * Draws a filled 8 by 8 square at x with the given x offset and returns the page, so two calls
     * can be compared dot for dot.
     */
    private static BufferedImage drawImageAtOffset(float xOffset, float x) throws Exception {
        BufferedImage square = BitmapUtils.createBitmap(8, 8);
        square.getGraphics().fillRect(0, 0, 8, 8);
        BufferedImage page = BitmapUtils.createBitmap(832, 4000);
        try (PrinterGraphicsContext gfx = new PrinterGraphicsContext(page, GEOMETRY, EPaperSpeed._25MM, xOffset, 0)) {
            gfx.drawImageScaleWidth(square, x, 40, 10, EReportAlign.LEFT);
        }
        return page;
    }

    @Test
    void imagesMoveWithTheOffsetAsTextAndLinesDo() throws Exception {
        // Offset 10 with x 40 must equal offset 0 with x 30, so the offset is taken away from x:
        // 40 - 10 = 30.
        assertArrayEquals(new PrinterBitmap(drawImageAtOffset(0, 30)).getData(),
                new PrinterBitmap(drawImageAtOffset(10, 40)).getData());
    }

    @Test
    void textBlocksWrapWithinTheLineLimit() throws Exception {
        try (PrinterGraphicsContext gfx = new PrinterGraphicsContext(BitmapUtils.createBitmap(832, 4000), GEOMETRY,
                EPaperSpeed._25MM, 0, 0)) {
            gfx.setFont(IGraphicsContext.EFontType.PLAIN, 4);
            String words = "a thermal printer writes dots line by line";
            // Wraps at word boundaries and at the newline.
            List<String> lines = gfx.prepareTextBlock(words + "\nshort", 10, 10);
            // each wrapped line keeps its trailing space; the short line stays whole
            assertEquals(List.of("a thermal ", "printer writes ", "dots line by line ", "short"), lines);
            // With 2 as the second argument, the same words, which need three lines, throw instead
            // of being cut off.
            assertThrows(WrapOutOfBoundsException.class, () -> gfx.prepareTextBlock(words, 2, 10));
            // narrower than the suffix: only the suffix is left
            gfx.showText("Patient name", EReportAlign.LEFT, 1, "...");
        }
    }
}
