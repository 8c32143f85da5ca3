/*
 * Groups five named int ids for menus under one non-instantiable holder. All share the high part
 * 0x7f0d.
 */
package net.velrirel.framework.withnote;

public final class MenuIds
{
	public static final int eboard_menu                       = 0x7f0d0000;
	public static final int eboard_more_menu                  = 0x7f0d0001;
	public static final int more_presentation_menu            = 0x7f0d0008;
	public static final int shape_make_menu                   = 0x7f0d000c;
	public static final int video_menu                        = 0x7f0d000d;

	/**
	 * The private constructor keeps the class static-only.
	 */
	private MenuIds()
	{
	}
}
