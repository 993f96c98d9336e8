/*
 * Draws one signal into the bitmap buffer as a connected line, one column per sample, turning each
 * stored value into a pixel offset above a baseline. The last y and state carry over between
 * render calls, so the line continues across blocks.
 */
package ch.schiller.thermalprinter.bitmap;

import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList;

public final class OnlineEcgCurveRenderer extends AbstractEcgCurveRenderer {

    private int lastY;
    // A state of 0 marks a valid sample; the first sample starts no line
    private byte lastSampleState = 1;

    public OnlineEcgCurveRenderer(ISignal signal, int baseLine, double mmPerMilliVolt, int dpiY) {
        super(signal, baseLine, mmPerMilliVolt, dpiY);
    }

    @Override
    public void render(BitmapBuffer buffer, int offsetX, ISampleList sampleList) {
        double pixelPerMillivolt = getPixelPerMillivolt();
        int scaleFactor = sampleList.getSignalMetaData().getResolution().getFactor();
        int exponentDiff = sampleList.getSignalMetaData().getResolution().getExponent().orderOfMagnitude() -
                EResolution.MILLI.orderOfMagnitude();

        // If the resolution is three orders of magnitude below milli, calcFactor is 1000 and
        // values are divided by it; above milli they are multiplied.
        int calcFactor = (int) Math.pow(10.0, Math.abs(exponentDiff));

        for (int xCoord = offsetX, sampleIdx = 0; xCoord < offsetX + sampleList.getSampleCount(); xCoord++, sampleIdx++) {
            int valueInPixel;
            if (exponentDiff > 0) {
                valueInPixel = (int) (sampleList.getValue(sampleIdx) * scaleFactor * pixelPerMillivolt * calcFactor);
            } else {
                valueInPixel = (int) (sampleList.getValue(sampleIdx) * scaleFactor * pixelPerMillivolt / calcFactor);
            }
            int y = getBaseLine() - valueInPixel;

            // A segment from the last y to this y is drawn only when the previous sample's low six
            // state bits are 0.
            if (lastSampleState == 0) {
                buffer.paintLine(xCoord, getLineWidth(), getLineHeight(), lastY, y);
            }

            lastY = y;
            lastSampleState = (byte) (sampleList.getState(sampleIdx) & 0x3F);
        }
    }

    public double getMicrovoltInPixel(int microvolt) {
        return (getPixelPerMillivolt() * microvolt) / 1000.0;
    }

    public double getPixelPerMillivolt() {
        // dpi times mm per mV over 25.4 mm per inch: 200 dpi at 10 mm/mV gives about 78.7 pixels
        // per mV.
        return (getDpiY() * getMmPerMilliVolt()) / 25.4;
    }
}
