/*
 * Stand-in for the maker's reporting module (ch.schiller.reporting), which is not available here.
 */
package ch.schiller.reporting.helper;

public enum EReportAlign {
    LEFT, CENTER, RIGHT
}
