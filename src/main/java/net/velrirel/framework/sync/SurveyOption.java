/*
 * Holds one survey choice with its number, text and count. Clone copies all three fields.
 */
package net.velrirel.framework.sync;

public class SurveyOption 
{ 	
	public int nItem;
	public String szItem;
	public long nCount = 0;
	
	public SurveyOption() {
	}
	

	public SurveyOption Clone() 
	{
		
		SurveyOption item = new SurveyOption();

		item.nItem = nItem;
		item.szItem = szItem;
		item.nCount = nCount;
		
		
		return item;
	}
	
};
