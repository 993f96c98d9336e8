/*
 * Stand-in for the maker's data processor SPI (ch.schiller.ecg.dataprocessor.spi), which is not
 * available here.
 */
package ch.schiller.ecg.dataprocessor.spi;

public enum EDataType {
    WAVEDATA,
    NUMERIC
}
