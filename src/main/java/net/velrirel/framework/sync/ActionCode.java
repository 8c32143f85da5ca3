/*
 * Holds integer action codes, numbered 0 to 7, for sending, completing, sharing, closing and page
 * actions.
 */
package net.velrirel.framework.sync;

public class ActionCode 
{
	public static int NONE			= 0;
	public static int SEND			= 1;
	public static int COMPLETE		= 2;
	public static int SHARE			= 3;
	public static int CLOSE			= 4;
	public static int PAGE_ADD		= 5;
	public static int PAGE_MOVE		= 6;
	public static int PAGE_SELECT	= 7;
	
}
