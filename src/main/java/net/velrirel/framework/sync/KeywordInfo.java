/*
 * Holds one keyword entry with its content, sender contact details and a content type. Clone
 * returns a field-by-field copy that shares the same strings.
 */
package net.velrirel.framework.sync;

import net.velrirel.framework.media.MediaType;

class KeywordInfo
{
	public String szKeyword = null;
	public String szContent = null;
	public String szFrom = null;
	public String szEmail = null;
	public String szPhone = null;
	public String szHomePage = null;
	/**
	 * Starts as the ordinal of MediaType.NONE until a type is set.
	 */
	public int nContentType = MediaType.NONE.ordinal();
	
	public KeywordInfo() 
	{
	}
	
	
	public KeywordInfo Clone()
	{
		KeywordInfo item = new KeywordInfo();
		
		item.szKeyword = szKeyword;
		item.szContent = szContent;
		item.szFrom = szFrom;
		item.szHomePage = szHomePage;

		item.szEmail = szEmail;
		item.szPhone = szPhone;
		
		item.nContentType = nContentType;
		
		return (item);
	};
}
