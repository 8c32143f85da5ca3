/*
 * Thin string wrappers over Android's Base64: one decoder and two encoders, one line-wrapped
 * (DEFAULT) and one single-line (NO_WRAP). Each returns "" when StringUtils.isEmpty accepts the
 * input and converts text with the platform default charset. On any exception it logs the error
 * and returns the input unchanged.
 */
package app.util;

import android.util.Base64;
import android.util.Log;

public class Base64Strings {

	public static String decodeBase64(String s)
	{
		// Seeded with the input so a failed decode returns the original text rather than null.
		String result = s;
		try {
			if (StringUtils.isEmpty(s)) return "";
			result = new String(Base64.decode(s, Base64.DEFAULT));
		}
		catch (IllegalArgumentException ex)
		{	
			Log.d("........", String.format("Base64ToString ERROR %s -> %s", ex.getMessage(), s));
		}
		catch (Exception ex)
		{
			Log.d("........", String.format("Base64ToString ERROR %s -> %s", ex.getMessage(), s));
		}
		return result;
	}


	public static String encodeBase64(String s)
	{
		String result = s;
		try {
			if (StringUtils.isEmpty(s)) return "";
			result = Base64.encodeToString(s.getBytes(), Base64.DEFAULT);    // with newlines
		}
		catch (IllegalArgumentException ex)
		{	
			Log.d("........", String.format("Base64ToString ERROR %s -> %s", ex.getMessage(), s));
		}
		catch (Exception ex)
		{
			Log.d("........", String.format("Base64ToString ERROR %s -> %s", ex.getMessage(), s));
		}
		return result;
	}




	public static String encodeBase64NoWrap(String s)
	{
		String result = s;
		try {
			if (StringUtils.isEmpty(s)) return "";
			// NO_WRAP omits the line breaks that DEFAULT inserts, giving a single line.
			result = Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
		}
		catch (IllegalArgumentException ex)
		{	
			Log.d("........", String.format("Base64ToString ERROR %s -> %s", ex.getMessage(), s));
		}
		catch (Exception ex)
		{
			Log.d("........", String.format("Base64ToString ERROR %s -> %s", ex.getMessage(), s));
		}
		return result;
	}

}
