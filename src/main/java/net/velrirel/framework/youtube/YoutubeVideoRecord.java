/*
 * Holds the fields of one YouTube video entry as public mutable members, plus two shared lookup
 * tables of category and privacy status names keyed by string ids. ConvertRecord builds a record
 * from a Message2, copying only its category into SyncKey and its subject into Title; every other
 * field keeps its default of null or 0.
 */
package net.velrirel.framework.youtube;

import app.mail.activesync.Message2;

import java.util.Date;

public class YoutubeVideoRecord 
{
	public Date dtRevision;
	public String SyncKey;
	public String Category;
	public Date PubDate;
	public String YoutubeLink;
	public String Status;
	
	public long SerialId;
	public String Title;
	public String Description;
	public String PlayerLink;
	public String Thumbnail;
	public String Keywords;
	
	public String Token;
	public String Id;
	public int Type;
	
	/**
	 * Rows are {id, label}, and the ids skip 14, 16 and 17, so a row's index does not equal its
	 * id; look rows up by the first column.
	 */
	public static String[][] Categories;
	
	public static String[][] Statuses;
	
	public YoutubeVideoRecord()
	{
		// the shared tables are filled each time a record is created
		Categories = new String[][]
		{
			{"1", "Action & Adventure"},
			{"2", "Animation & Cartoons"},
			{"3", "Classics"},
			{"4", "Comedy"},
			{"5", "Crime"},
			{"6", "Drama"},
			{"7", "Documentary & Biography"},
			{"8", "Family"},
			{"9", "Foreign"},
			{"10", "Horror"},
			{"11", "Mystery & Suspense"},
			{"12", "Romance"},
			{"13", "Science Fiction"},
			{"15", "Sports"},
			{"18", "Indian Cinema"},
			{"19", "Nigerian Cinema"}
		};
		
		Statuses = new String[][]
		{
			{"1", "unlisted"},
			{"2", "private"},
			{"3", "public"}
		};
	}	
	
    public static YoutubeVideoRecord ConvertRecord(Message2 message)
    {
    	YoutubeVideoRecord record = new YoutubeVideoRecord();
    	record.SyncKey = message.category;
    	record.Title = message.subject;
    	
    	return record;
    }
}
