/*
 * Gathers static string helpers: equality tests that are safe with null, XML escaping and
 * unescaping, integer parsing that falls back to zero, compact count formatting, line flattening,
 * and format checks for numbers, emails, passwords and web URLs. The checks build on isNull,
 * isEmpty and isBlank.
 */
package app.util;

import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils
{
	/**
	 * null and "" count as equal; two non-empty strings must match exactly, case included.
	 */
	public static boolean isEqualOrBothEmpty(String str1, String str2)
	{
		boolean result = true;
		
		if (isEmpty(str1)) result = isEmpty(str2);
		else if (isEmpty(str2)) result = isEmpty(str1);
		else result = (str1.compareTo(str2) == 0);
		
		return result;
	}
	
	/**
	 * Strings that hold only whitespace count as blank, so " " equals null; non-blank strings are
	 * compared untrimmed, so "a " and "a" differ.
	 */
	public static boolean isEqualOrBothBlank(String str1, String str2)
	{
		boolean result = true;
		
		if (isBlank(str1)) result = isBlank(str2);
		else if (isBlank(str2)) result = isBlank(str1);
		else result = (str1.compareTo(str2) == 0);
		
		return result;
	}
	
	/**
	 * &amp; is replaced last, so "&amp;lt;" becomes "&lt;", not "<". str must not be null.
	 */
	public static String unescapeXml(String str)
	{
    	String result = str.replaceAll("&lt;", "<");
    	result = result.replaceAll("&gt;", ">");
    	result = result.replaceAll("&quot;", "\"");
    	result = result.replaceAll("&amp;", "&");
    	
		return result;
	}
		
	/**
	 * isNumeric also accepts "1.5" and a lone "-", which parseInt rejects, and overflowing input
	 * such as "99999999999" also throws; each of these gives 0.
	 */
	public static int parseIntOrZero(String str)
	{
		int nReturn = 0;
		
		if ( !(StringUtils.isEmpty(str)) && StringUtils.isNumeric(str) )
		{
			try
			{
				nReturn = Integer.parseInt(str);
			}
			catch (NumberFormatException e)
			{
				nReturn = 0;
			}
		}
		
		return nReturn;
	}
	
	public static String escapeXml(String str)
	{
		// ampersands first, so the entities added below are not escaped again
    	String result = str.replaceAll("&", "&amp;");
    	result = result.replaceAll("<", "&lt;");
    	result = result.replaceAll(">", "&gt;");
    	result = result.replaceAll("\"", "&quot;");
    	
		return result;
	}
	
	/**
	 * Counts above a million or a thousand get one decimal and a suffix, in the default locale:
	 * 1500 gives "1.5K", 2500000 gives "2.5M" and 1000 gives "1000"; zero and negatives give "0".
	 */
	public static String formatCount(int nCount)
	{
		
		String szCount = "0";
		Float fSize = new Float(nCount);
		if ( nCount > 1000000 ) szCount = String.format("%.1fM", fSize / 1000000.0F);
		else if ( nCount > 1000 ) szCount = String.format("%.1fK", fSize / 1000.0F);
		else if ( nCount > 0 ) szCount = String.format("%d", nCount);

		return szCount;
	}
	
	/**
	 * Only the platform line separator is replaced, by one space each; null and "" are returned
	 * unchanged.
	 */
	public static String flattenLines(String str)
	{
		if(isEmpty(str))
		{
			return str;
		}
		
		String szSeperator = System.getProperty("line.separator");
		return str.replaceAll(szSeperator, " ");
	}
	
	public static boolean isNull(String str)
	{
		return str == null;
	}
	
	public static boolean isBlank(String str)
	{
		// trim removes leading and trailing characters up to the space character, so tabs and
		// newlines alone also count as blank.
		return isNull(str) || str.trim().length() == 0;
	}
		
	public static boolean isEmpty(String str)
	{
		return isNull(str) || str.length() == 0;
	}
	
	public static boolean isNumeric(String str)
	{
		boolean bResult = false;
		
		if ( isEmpty(str) ) return false;
		
		// The pattern allows an optional sign, digits and an optional fraction, so ".5", "+7" and
		// even "-" match.
		Pattern pattern = Pattern.compile("[+-]?\\d*(\\.\\d+)?");
		Matcher matcher = pattern.matcher(str);

		if (matcher.matches()) bResult = true;
		
		return bResult;
	}
	
	public static boolean isValidEmail(String str)
	{
		boolean bResult = false;
		
		if ( isEmpty(str) ) return false;
		
		Pattern pattern = Pattern.compile("^[\\w\\-]([\\.\\w]*[\\w])?@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(str);
		if (matcher.matches()) bResult = true;
		
        return bResult;
    }

	/**
	 * str must not be null. It matches 6 to 32 characters with at least one letter plus either a
	 * digit or one of the listed symbols.
	 */
	public static boolean isValidPassword(String str)
	{
		boolean bResult = false;
		
		Pattern pattern = Pattern.compile("^(?=.*[a-zA-Z]+)(?=.*[!@#$%^*+=-]|.*[0-9]+).{6,32}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(str);
		if (matcher.matches()) bResult = true;
		
        return bResult;
    }

	public static boolean isValidWebUrl(String str)
	{
		boolean bResult = false;
		 
		// Input must start with "http" and then pass both the platform's URLUtil check and its
		// WEB_URL pattern; a thrown exception yields false.
		if(isEmpty(str) || !str.startsWith("http"))
			return false;
		 
		try
		{
			if(URLUtil.isValidUrl(str) && Patterns.WEB_URL.matcher(str).matches())
				bResult = true;		 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
        return bResult;
    }

	/**
	 * Null-safe exact match; two nulls are equal, but null and "" are not.
	 */
	public static boolean isEqual(String str1, String str2)
	{
		return (str1 == null) ? str2 == null : str1.equals(str2);
	}

	/**
	 * Same result as isValidWebUrl.
	 */
	public static boolean isUrl(String str)
	{
		return isValidWebUrl(str);
	}
}
