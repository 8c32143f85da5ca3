package app.core.util.contact;

/**
 * How a contact screen was reached; a negative value means not yet known.
 */
public class AccessType
{
	/** The signed-in member's own record. */
	public static final int OWNER = 1;
}
