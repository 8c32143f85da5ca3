/*
 * Holds one message body; type stores a BodyType ordinal, NONE at first, and copy returns a new
 * Body sharing the same content string.
 */
package app.mail.activesync;

public class Body {
	public int type;
	public int truncated;
	public boolean loaded;
	public String content;
	public int estimatedDataSize;

	public Body() {
		type = BodyType.NONE.ordinal();
		truncated = 0;
		loaded = false;
	}

	public Body copy() {
		Body b = new Body();
		b.type = type;
		b.truncated = truncated;
		b.loaded = loaded;
		b.content = content;
		b.estimatedDataSize = estimatedDataSize;
		return b;
	}

}
