/*
 * Line thickness presets in millimetres, converted to dot counts. Widths along the paper depend on
 * the paper speed; heights across the paper depend on the comb resolution.
 */
package ch.schiller.thermalprinter;

public enum ELineWidth {

    THIN(0.13, 0.13, 0.13, 0.2),
    NORMAL(0.18, 0.18, 0.18, 0.26),
    THICK(0.21, 0.21, 0.21, 0.51);

    private final double widthInMmSlow;
    private final double widthInMmNormal;
    private final double widthInMmFast;
    private final double heightInMm;

    private ELineWidth(
            double widthSlow, double widthNormal, double widthFast, double height) {
        this.widthInMmSlow = widthSlow;
        this.widthInMmNormal = widthNormal;
        this.widthInMmFast = widthFast;
        this.heightInMm = height;
    }

    /**
     * Speeds of 5, 10 and 12.5 mm/s use the slow width, 50 mm/s uses the fast one, and the default
     * branch (25 mm/s) uses the normal one. The result is truncated and is never below 1 dot. For
     * example, print frequency 1000 at 25 mm/s gives 40 dots/mm, and NORMAL gives 0.18 × 40 = 7.2
     * → 7.
     */
    public int getLineWidth(PrintGeometry printGeometry, EPaperSpeed paperSpeed) {
        final int dotsPerMmX = paperSpeed.getDotsPerMm(printGeometry.getPrintFrequency());
        switch (paperSpeed) {
            case _5MM:
            case _10MM:
            case _12_5_MM:
                return Math.max(1, (int) (widthInMmSlow * dotsPerMmX));
            case _50MM:
                return Math.max(1, (int) (widthInMmFast * dotsPerMmX));

            default:
                return Math.max(1, (int) (widthInMmNormal * dotsPerMmX));
        }
    }

    /**
     * Height in mm times the comb's dots per mm, truncated, with a minimum of 1. THICK at 8
     * dots/mm gives 4.08 → 4.
     */
    public int getLineHeight(PrintGeometry printGeometry) {
        return Math.max(1, (int) (heightInMm * printGeometry.getVerticalResolution()));
    }

}
