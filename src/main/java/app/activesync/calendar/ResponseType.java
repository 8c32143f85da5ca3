/*
 * Response kinds whose ordinals match the 0 to 4 Attendee.responseType codes.
 */
package app.activesync.calendar;

public enum ResponseType {
    RESPONSE_UNKNOWN,
    TENTATIVE,
    ACCEPT,
    DECLINE,
    NOT_RESPONSED
}
