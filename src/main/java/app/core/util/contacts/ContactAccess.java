package app.core.util.contacts;

/**
 * Bits of a workgroup's access mode that MemberListViewer tests.
 */
public class ContactAccess
{
	/** Members of the workgroup may be changed from its member list. */
	public static final int MEMBER_RECORD = 1;
}
