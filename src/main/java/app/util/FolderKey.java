/*
 * Holds one folder's identity and state: server and parent ids, collection, type, status and
 * flags. It offers a copy of every field from another key and a test for whether a string parses
 * as an int.
 */
package app.util;

public class FolderKey
{
	public int type = 0;
	
	public String parentId = "";
	public String serverId = "";
	public String collectionId;
	public int organizeId = 0;
	
	public int status = 0;
	public boolean isMarked = false;
	public boolean isLocked = false;

	public FolderKey()
	{ }
	
	/**
	 * Copies every field one by one, so the two keys share the same String objects.
	 */
	public void copyFrom(FolderKey src)
	{
		this.type = src.type;
		this.parentId = src.parentId;
		this.serverId = src.serverId;
		this.collectionId = src.collectionId;
		this.organizeId = src.organizeId;
		
		this.status = src.status;
		this.isMarked = src.isMarked;
		this.isLocked = src.isLocked;
	}
	
    /**
     * Returns false for null, empty, non-digit or out-of-range input, because parseInt throws in
     * each case.
     */
    public static boolean isInteger( String input )
    {
       try
       {
          Integer.parseInt(input);
          return true;
       }
       catch(Exception e)
       {
          return false;
       }
    }
}
