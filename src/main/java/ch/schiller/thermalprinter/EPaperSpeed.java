/*
 * Paper feed speeds, stored in tenths of a millimetre per second, with conversions between the
 * print frequency and distances along the paper.
 */
package ch.schiller.thermalprinter;

public enum EPaperSpeed {
    _5MM(50),
    _10MM(100),
    _12_5_MM(125),
    _25MM(250),
    _50MM(500);

    final int speed;

    EPaperSpeed(int speed) {
        this.speed = speed;
    }
    
    public int getSpeedIn10thMmPerSecond() {
        return speed;
    }
    
    public double getSpeedInMmPerSecond() {
        return speed / 10.0;
    }

    /**
     * Uses integer division, so remainders are dropped. Frequency 1000 at 12.5 mm/s gives 10000 /
     * 125 = 80 dots per mm.
     */
    public int getDotsPerMm(int printFrequency) {
        return printFrequency * 10 / speed;
    }

    public double getMMForPixel(int printFrequency) {
        return getSpeedInMmPerSecond() / printFrequency;
    }

    /**
     * The speed in tenths of a mm equals speed × 100000 nm. For example, 25 mm/s at frequency 1000
     * gives 25000000 / 1000 = 25000.
     */
    public long nanoMeterPerSample(int printFrequency) {
        return speed * 100000L / printFrequency;
    }
}
