/*
 * Plain data for one message attachment, set through public fields; duplicate builds a new
 * instance and copies all nine fields into it, so reassigning a field on the copy leaves the
 * source unchanged.
 */
package app.mail.activesync;

public class Attachment {
    /**
     * Holds an AttachmentType ordinal, which WriteAttachment writes out as a decimal number.
     */
    public int	method = AttachmentType.NORMAL.ordinal();
    public String displayName;
    public String fileReference;
    public String contentLocation;
    public String contentType;
    public String contentId;
    public String description;
    public long estimatedSize = 0;
    public boolean isInline = false;

    public Attachment duplicate() {
        Attachment result = new Attachment();

        result.method = method;
        result.displayName = displayName;
        result.fileReference = fileReference;
        result.contentLocation = contentLocation;
        result.contentType = contentType;
        result.contentId = contentId;
        result.description = description;
        result.estimatedSize = estimatedSize;
        result.isInline = isInline;

        return result;
    }
}
