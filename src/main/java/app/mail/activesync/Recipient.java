/*
 * One address entry: its kind, a split mode stored as a SplitType ordinal, a display name and an
 * email; duplicate copies all four fields.
 */
package app.mail.activesync;

public class Recipient {
    public AddressKind recipientType = AddressKind.FROM;
    public int splitType = SplitType.SEQUENCE.ordinal();
    public String displayName;
    public String emailAddress;

    public Recipient duplicate() {
        Recipient result = new Recipient();

        result.recipientType = recipientType;
        result.splitType = splitType;
        result.displayName = displayName;
        result.emailAddress = emailAddress;

        return result;
    }
}
