package net.velrirel.framework.codes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class PhoneUtils
{
	/**
	 * Country calling code of a region ("KR" gives 82); 0 for an unknown region.
	 */
	public static int getConutryNumberCode(String country)
	{
		return PhoneNumberUtil.getInstance().getCountryCodeForRegion(country == null ? "" : country.toUpperCase());
	}

	/**
	 * The calling code as text for replacing a leading 0 ("KR" gives "82"); "" for an unknown region.
	 */
	public static String getPhone(String country)
	{
		int nCode = getConutryNumberCode(country);
		return nCode > 0 ? String.valueOf(nCode) : "";
	}

	/**
	 * The device's own line number, or "" when there is none or it may not be read.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getDevicePhoneNumber(Context context)
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm != null ? tm.getLine1Number() : null;
			return number != null ? number : "";
		}
		catch (SecurityException e)
		{
			return "";
		}
	}
}
