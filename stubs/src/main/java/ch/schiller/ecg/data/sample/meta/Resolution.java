/*
 * Stand-in for the maker's ECG data model (ch.schiller.ecg.data.sample.meta), which is not
 * available here.
 */
package ch.schiller.ecg.data.sample.meta;

import ch.schiller.ecg.data.EResolution;

/**
 * The value of one sample step: factor times the decimal prefix, e.g. 5 MICRO for 5 uV.
 */
public record Resolution(int getFactor, EResolution getExponent) {
}
