/*
 * Sensitivity levels stored by ordinal; NORMAL, ordinal 0, is the default.
 */
package app.activesync.calendar;

public enum Sensitivity {
    NORMAL,
    PERSONAL,
    PRIVATE,
    CONFIDENTIAL
}
