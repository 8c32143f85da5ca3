/*
 * Attendee roles whose ordinals Attendee.role stores, matching its field comment.
 */
package app.activesync.calendar;

public enum AttendeeRole {
    NONE,
    REQUIRED,
    OPTIONAL,
    RESOURCE
}
