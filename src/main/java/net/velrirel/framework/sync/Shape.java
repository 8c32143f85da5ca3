/*
 * Plain int codes, NONE = 0 through PROPOSAL = 6, kept as public static fields.
 */
package net.velrirel.framework.sync;

public class Shape
{
	public static int NONE = 0;
	public static int NICK = 1;
	public static int GROUP = 2;
	public static int DEVICE = 3;
	public static int EMAIL = 4;
	public static int CONFERENCE = 5;
	public static int PROPOSAL = 6;
};
