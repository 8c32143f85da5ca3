/*
 * Split and join modes; Recipient stores the chosen one as an ordinal.
 */
package app.mail.activesync;

public enum SplitType {
    NONE,
    SEQUENCE,
    ORSPLIT,
    ANDSPLIT,
    ORJOIN,
    ANDJOIN,
    MULTYSPLIT,
    MULTYJOIN;
}
