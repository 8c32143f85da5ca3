/*
 * Builds a fixed 172-byte time zone block from a TimeZoneData and returns it as Base64 via
 * Base64Codec. Fields are laid out in order, with integers and shorts little-endian and names
 * copied raw. createFromDefault fills only the biases, taken from the JVM's default zone.
 */
package app.util;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

public class TimeZoneInfo {

	/**
	 * Example: 0x01020304 becomes the bytes 04 03 02 01.
	 */
	public static final byte[] intToBytes(final int i) {
		// little-endian
		return new byte[] { (byte) i, (byte) (i >>> 8), (byte) (i >>> 16), (byte) (i >>> 24) };
	}

	/**
	 * Low byte first for each short, so eight shorts become the 16 bytes that encode copies.
	 */
	protected byte[] shortsToBytes(short[] shorts) {
		byte[] bytes = new byte[shorts.length * 2];
		for (int i=0; i<shorts.length; i++) {
			bytes[2*i] = (byte)(shorts[i]&0xFF);
			bytes[2*i+1] = (byte)((shorts[i]>>8)&0xFF);
		}

		return bytes;
	}

	public TimeZoneData createEmpty() {
		TimeZoneData tzd = new TimeZoneData();

		tzd.bias = 0;
		for (int i=0; i<64; i++)
			tzd.standardName[i] = '\0';
		for (int i=0; i<8; i++)
			tzd.standardDate[i] = '\0';
		tzd.standardBias = 0;

		for (int i=0; i<64; i++)
			tzd.daylightName[i] = '\0';
		for (int i=0; i<8; i++)
			tzd.daylightDate[i] = '\0';
		tzd.daylightBias = 0;

		return tzd;
	}

	public TimeZoneData createFromDefault() {
		Date now = new Date();
		TimeZone timeZone = TimeZone.getDefault();
		int offset = timeZone.getRawOffset();

		offset /= 60 * 1000; // minute offset

		TimeZoneData tzd = createEmpty();

		// Bias counts minutes as positive west of UTC, hence the sign flip. UTC+9 has a raw offset
		// of 32,400,000 ms, which is 540 minutes, stored as -540.
		tzd.bias = -offset;
		tzd.standardBias = 0;
		// Nonzero only while daylight time is in effect now, and it is always negative.
		tzd.daylightBias =  timeZone.inDaylightTime(now) ? -60 : 0;

		return tzd;
	}

	public String encode(TimeZoneData tzd) {
		// 4 + 64 + 16 + 4 + 64 + 16 + 4 = 172 bytes.
		byte[] tzData = new byte[172];

		for (int i=0; i<172; i++)
			tzData[i] = '\0';

		int tzPos = 0;
		System.arraycopy(intToBytes(tzd.bias), 0, tzData, tzPos, 4); tzPos += 4;
		System.arraycopy(tzd.standardName, 0, tzData, tzPos, 64); tzPos += 64;
		System.arraycopy(shortsToBytes(tzd.standardDate), 0, tzData, tzPos, 16); tzPos += 16;
		System.arraycopy(intToBytes(tzd.standardBias), 0, tzData, tzPos, 4); tzPos += 4;
		System.arraycopy(tzd.daylightName, 0, tzData, tzPos, 64); tzPos += 64;
		System.arraycopy(shortsToBytes(tzd.daylightDate), 0, tzData, tzPos, 16); tzPos += 16;
		System.arraycopy(intToBytes(tzd.daylightBias), 0, tzData, tzPos, 4); tzPos += 4;

		String zData = null;
		try {
			// On IOException the stack trace is printed and null is returned.
			zData = Base64Codec.encodeBytes(tzData, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return zData;
	}

}
