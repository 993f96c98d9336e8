/*
 * Immutable description of the print area: paper width in mm, comb width in dots, comb dots per
 * mm, print frequency and first page length. Distances along the paper depend on the frequency and
 * paper speed; distances across it depend on the comb resolution. The conversion methods apply
 * these with integer truncation. Equality and hashing cover all five fields.
 */
package ch.schiller.thermalprinter;

public final class PrintGeometry {
    
    private final int widthInMm;
    private final int combWidthInPixel;
    private final int combResolution;
    private final int printFrequency;
    private final int firstPageLength;

    public PrintGeometry(
            int widthInMm, 
            int combWidthInPixel, 
            int combResolution, 
            int printFrequency, 
            int firstPageLength) {
        this.widthInMm = widthInMm;
        this.combWidthInPixel = combWidthInPixel;
        this.combResolution = combResolution;
        this.printFrequency = printFrequency;
        this.firstPageLength = firstPageLength;
    }
   
    public int getPageWidth() {
        return widthInMm;
    }
    /**
     * Comb dots divided by dots per mm, truncated to whole millimetres: 832 / 8 = 104. A zero comb
     * resolution throws ArithmeticException.
     */
    public int getPageHeight() {
        return combWidthInPixel / combResolution;
    }
    public int getCombWidth() {
        return combWidthInPixel;
    }
    public int getPrintFrequency() {
        return printFrequency;
    }
    public int getFirstPageWidth() {
        return firstPageLength;
    }
    
    public int getVerticalResolution() {
        return combResolution;
    }
    /**
     * Dots per inch across the paper, computed from the truncated page height. 832 dots over 104
     * mm gives 8 × 25.4 = 203.2, rounded to 203. For 830 dots the height truncates to 103 mm,
     * giving about 204.7, which rounds to 205.
     */
    public int getVerticalDpi() {
        return (int) Math.round(((double) getCombWidth() / getPageHeight()) * 25.4);
    }
    
    /**
     * Same formula as EPaperSpeed.getDotsPerMm, but takes the speed as a raw value in tenths of
     * mm/s. Dots per mm is truncated before the multiplication, so frequency 1000, speed 250 and
     * 2.5 mm give 40 × 2.5 = 100 dots.
     */
    public int millimeterToPixelX(float numberOfMillimeters, int speed) {
        final int dotsPerMm = printFrequency * 10 / speed;
        return (int) (dotsPerMm * numberOfMillimeters);
    }
    
    public int millimeterToPixelX(float numberOfMillimeters, EPaperSpeed speed) {
        return (int) (speed.getDotsPerMm(printFrequency) * numberOfMillimeters);
    }
    
    /**
     * Truncates the result: 1.3 mm at 8 dots/mm gives 10.4 → 10.
     */
    public int millimeterToPixelY(float numberOfMillimeters) {
        return (int) (numberOfMillimeters * combResolution);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields that equals compares, so equal geometries always hash alike.
        int hash = 3;
        hash = 67 * hash + this.widthInMm;
        hash = 67 * hash + this.combWidthInPixel;
        hash = 67 * hash + this.combResolution;
        hash = 67 * hash + this.printFrequency;
        hash = 67 * hash + this.firstPageLength;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PrintGeometry other = (PrintGeometry) obj;
        if (this.widthInMm != other.widthInMm) {
            return false;
        }
        if (this.combWidthInPixel != other.combWidthInPixel) {
            return false;
        }
        if (this.combResolution != other.combResolution) {
            return false;
        }
        if (this.printFrequency != other.printFrequency) {
            return false;
        }
        if (this.firstPageLength != other.firstPageLength) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "PrintGeometry{" 
                + "widthInMm=" + widthInMm 
                + ", combWidthInPixel=" + combWidthInPixel 
                + ", combResolution=" + combResolution 
                + ", printFrequency=" + printFrequency 
                + ", firstPageLength=" + firstPageLength 
                + '}';
    }

}
