/*
 * Busy states by ordinal, matching the 0 to 3 busyStatus codes.
 */
package app.activesync.calendar;

public enum FreeBusyStatus {
    BUSY_FREE,
    BUSY_TENTATIVE,
    BUSY_BUSY,
    BUSY_OUTOFOFFICE
}
