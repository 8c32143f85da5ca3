package net.velrirel.framework.codes;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Calling codes of a country (ISO code such as "KR" gives 82) and the device's own number.
 */
public class PhoneUtils {

    public static int getConutryNumberCode(String country) {
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(country == null ? null : country.toUpperCase());
    }

    /**
     * The calling code as text, or "" for an unknown country.
     */
    public static String getPhone(String country) {
        int code = getConutryNumberCode(country);
        return code > 0 ? String.valueOf(code) : "";
    }

    /**
     * Null when the device has no number or the phone permission is missing.
     */
    public static String getDevicePhoneNumber(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return manager == null ? null : manager.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }
}
