package app.mail.activesync;

public class Flags
{
	public long id;
	public long parentId;
	public long threadId;
	public int options;
	public int status;
	public int kind;
	public int mode;

	public int count;
	public long size;
	public String name;
	public String value;
	public String text;
	public int position;

	public long time;
	public int state;

	/**
	 * Field-by-field copy. Every field is a primitive or a String, so the copy shares no mutable
	 * state with the source.
	 */
	public Flags copy() {
		Flags f;
		f = new Flags();
		f.id = id;
		f.parentId = parentId;
		f.threadId = threadId;
		f.options = options;
		f.status = status;
		f.kind = kind;
		f.mode = mode;
		f.time = time;
		f.state = state;
		f.count = count;
		f.size = size;
		f.name = name;
		f.value = value;
		f.text = text;
		f.position = position;
		return f;
	}
}
