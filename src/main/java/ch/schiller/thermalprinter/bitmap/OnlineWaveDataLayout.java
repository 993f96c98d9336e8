/*
 * Lays out one ECG curve per signal in horizontal bands of a bitmap and draws a sample window into
 * it. setSignals builds one renderer per signal from the stored scale, line width and line height.
 * The setters store a value and push it to any renderers already built, so they can be called
 * before or after setSignals. render cuts the requested window out of the samples and hands each
 * renderer the samples of its own signal.
 */
package ch.schiller.thermalprinter.bitmap;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.thermalprinter.PrintGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OnlineWaveDataLayout {

    private final PrintGeometry printGeometry;
    private final int layoutHeight;
    private double mmPerMillivolt = 10d;
    private int lineWidth = AbstractEcgCurveRenderer.DEFAULT_ECG_LINE_WIDTH;
    private int lineHeight = AbstractEcgCurveRenderer.DEFAULT_ECG_LINE_HEIGHT;
    /**
     * Starts empty so the setters and render do nothing until setSignals has run.
     */
    private List<AbstractEcgCurveRenderer> renderers = Collections.emptyList();

    public OnlineWaveDataLayout(PrintGeometry printGeometry, int layoutHeight) {
        this.printGeometry = printGeometry;
        this.layoutHeight = layoutHeight;
    }

    /**
     * Replaces all renderers with new ones for the given signals. dpiY turns pixels per millimetre
     * into pixels per inch: a comb width of 832 over a page height of 104 gives 8, times 25.4 is
     * 203.2, rounded to 203.
     */
    public void setSignals(List<ISignal> signals) {

        // 25.4 mm per inch
        int dpiY = (int) Math.round((double) printGeometry.getCombWidth() / printGeometry.getPageHeight()
                * 25.4);

        List<AbstractEcgCurveRenderer> rendererList = new ArrayList<>();
        for (int signalIdx = 0; signalIdx < signals.size(); signalIdx++) {

            // Divides first, then multiplies, so the baselines are spaced evenly: a height of 1000
            // with 3 signals gives 1000 / 4 = 250, so the baselines are 250, 500 and 750.
            int baseLine = layoutHeight / (signals.size() + 1) * (signalIdx + 1);

            AbstractEcgCurveRenderer curveRenderer = createCurveRenderer(
                    signals.get(signalIdx), baseLine, dpiY);
            curveRenderer.setLineWidth(lineWidth);
            curveRenderer.setLineHeight(lineHeight);
            rendererList.add(curveRenderer);
        }

        renderers = rendererList;
    }

    protected PrintGeometry getPrintGeometry() {
        return printGeometry;
    }

    public void setMmPerMillivolt(double mmPerMillivolt) {
        this.mmPerMillivolt = mmPerMillivolt;
        renderers.forEach(r -> r.setMmPerMilliVolt(mmPerMillivolt));
    }

    public double getMmPerMillivolt() {
        return mmPerMillivolt;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        renderers.forEach(r -> r.setLineWidth(lineWidth));
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        renderers.forEach(r -> r.setLineHeight(lineHeight));
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void render(BitmapBuffer buffer, int imageY, ISampleList2D samples, int offset, int length) {

        for (AbstractEcgCurveRenderer renderer : renderers) {

            // The same window is cut for every renderer, and a signal missing from that window is
            // skipped without drawing.
            ISampleList2D subList2D = samples.getSubList(offset, length);
            if (subList2D.getMetaData().containsSignal(renderer.getSignal())) {
                ISampleList sampleList = subList2D.getSampleList(renderer.getSignal());
                renderer.render(buffer, imageY, sampleList);
            }
        }
    }

    protected AbstractEcgCurveRenderer createCurveRenderer(ISignal signal, int baseLine, int dpiY) {
        return new OnlineEcgCurveRenderer(signal, baseLine, getMmPerMillivolt(), dpiY);
    }
}
