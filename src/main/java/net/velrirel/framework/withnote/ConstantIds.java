/*
 * Declares a non-instantiable holder of named int constants, one per listed key, so other code can
 * refer to these fixed values by name instead of by literal. Each value is a compile-time
 * constant, so it is copied into any code that reads it.
 */
package net.velrirel.framework.withnote;

public final class ConstantIds
{
	/**
	 * All values share the high part 0x7f13, and the low part rises in declaration order, so no
	 * two names here hold the same number. Keep that uniqueness when adding an entry, because code
	 * comparing against these ids cannot tell duplicates apart.
	 */
	public static final int addresstype                       = 0x7f130000;
	public static final int alarmtype                         = 0x7f130001;
	public static final int attendeestatus                    = 0x7f130002;
	public static final int attendeetype                      = 0x7f130003;
	public static final int backgroundtype                    = 0x7f130004;
	public static final int busystatus                        = 0x7f130005;
	public static final int conferencemode                    = 0x7f130006;
	public static final int conferencetype                    = 0x7f130007;
	public static final int contentcategory                   = 0x7f130008;
	public static final int contentcategory_en                = 0x7f130009;
	public static final int contentstatus                     = 0x7f13000a;
	public static final int dayofweek                         = 0x7f13000b;
	public static final int defaultcount                      = 0x7f13000c;
	public static final int defaultnotify                     = 0x7f13000d;
	public static final int emailtype                         = 0x7f13000e;
	public static final int language                          = 0x7f13000f;
	public static final int meetingstatus                     = 0x7f130010;
	public static final int openmode                          = 0x7f130012;
	public static final int periodtype                        = 0x7f130013;
	public static final int phonetype                         = 0x7f130014;
	public static final int proposalduration                  = 0x7f130015;
	public static final int proposalsecurity                  = 0x7f130016;
	public static final int provider_path                     = 0x7f130017;
	public static final int recordtimeout                     = 0x7f130018;
	public static final int recurrencetype                    = 0x7f130019;
	public static final int responsetype                      = 0x7f13001a;
	public static final int searchable                        = 0x7f13001b;
	public static final int sensitivity                       = 0x7f13001c;
	public static final int servicemode                       = 0x7f13001d;
	public static final int serviceoption                     = 0x7f13001e;
	public static final int servicetype                       = 0x7f13001f;
	public static final int with_colors                       = 0x7f130020;
	public static final int with_default_colors               = 0x7f130021;

	/**
	 * The private constructor stops instantiation. The class exists only for its static constants.
	 */
	private ConstantIds()
	{
	}
}
