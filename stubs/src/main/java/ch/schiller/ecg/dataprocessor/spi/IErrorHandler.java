/*
 * Stand-in for the maker's data processor SPI (ch.schiller.ecg.dataprocessor.spi), which is not
 * available here.
 */
package ch.schiller.ecg.dataprocessor.spi;

@FunctionalInterface
public interface IErrorHandler {

    void exception(Throwable throwable);
}
