package app.util;

/**
 * Holds one time zone record in the fixed layout described below. Arrays are sized in the
 * constructor, and TimeZoneInfo.encode writes the fields in exactly this order.
 */
public class TimeZoneData {
/*
Name	Offset	Meaning

Bias	4 bytes, signed	the time offset in minutes from UTC for the default time zone (which is represented by this
			TIME_ZONE structure).

StandardName	64 bytes	the name of the standard time zone
StandardDate	16 bytes	modified version of SYSTEMTIME structure
StandardBias	4 bytes, signed	offset in minutes from the default time zone used while using standard time
DaylightName	64 bytes	the name of the daylight saving time zone
DaylightDate	16 bytes	modified version of SYSTEMTIME structure
DaylightBias	4 bytes, signed	offset in minutes from the default time zone used while using daylight saving time

Offsets are measured in minutes and counted as positive in locations west of Greenwich.
*/

   public int bias;                // 4 bytes

   public byte standardName[];     // 64 bytes  
   public short standardDate[];    // Modified SYSTEMTIME structure (16 bytes) 
   public int standardBias;        // 4 bytes

   public byte daylightName[];     // 64 bytes
   public short daylightDate[];    // Modified SYSTEMTIME structure (16 bytes) 
   public int daylightBias;        // 4 bytes

   public TimeZoneData() {
	   standardName = new byte[64];
	   // 8 shorts become the 16 bytes of the date structure, written two bytes each, low byte
	   // first.
	   standardDate = new short[8]; 
	   daylightName = new byte[64];
	   daylightDate = new short[8]; 
   }
}
