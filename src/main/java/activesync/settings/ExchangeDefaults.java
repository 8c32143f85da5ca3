/*
 * Holds a single shared, mutable static integer default, initialised to 0x02.
 */
package activesync.settings;

public class ExchangeDefaults {
	public static int defaultValue = 0x02 ;
}
