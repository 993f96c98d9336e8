/*
 * Stand-in for the maker's licence model (ch.schiller.license.model), which is not available here.
 */
package ch.schiller.license.model;

/**
 * Licensed options that a report may show.
 */
public enum EOption {
    REPORT_PRINTING
}
