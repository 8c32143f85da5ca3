/*
 * Reads the calendars stored in the Android CalendarContract provider and picks one for the app to
 * use. getCalendarAccountList queries every calendar row into AccountInfo objects, and the
 * selection methods scan that list by account name, type or owner, each running a fresh query.
 * defaultCalendarAccount links this to the device's first account of type DEFAULT_ACCOUNT_TYPE
 * from AccountManager. When no such account exists, it falls back to a match on the account type.
 * Calendars whose account name equals their owner account are preferred by the name and type
 * lookups, and they are the only rows returned by getCalendarAccountOwnerList.
 */
package net.velrirel.framework.calendar;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.util.StringUtils;

import java.util.ArrayList;

public class CalendarAccountHelper {
    public static final String DEFAULT_ACCOUNT_TYPE = "com.google";

    /**
     * Column order here must match the PROJECTION_*_INDEX constants below; note that owner is at 3
     * and type at 4.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,                             //0
            CalendarContract.Calendars.ACCOUNT_NAME,                    //1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,                    //2
            CalendarContract.Calendars.OWNER_ACCOUNT,            //3
            CalendarContract.Calendars.ACCOUNT_TYPE          //4
    };

// The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_TYPE_INDEX = 4;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;

    private Context context = null;

    public CalendarAccountHelper(Context context) {
        this.context = context;
    }

    /**
     * Builds the Events content URI flagged as a sync-adapter call, carrying the account name and
     * type as query parameters, which the provider requires with that flag.
     */
    private Uri AccountCreate(ContentResolver resolver, String accountName, String strType) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, strType);
        values.put(CalendarContract.Calendars.NAME, accountName);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,accountName);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF00);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_ROOT);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, "Europe/Rome");
        values.put(CalendarContract.Calendars.CAN_PARTIALLY_UPDATE, 1);
        values.put(CalendarContract.Calendars.CAL_SYNC1, "https://www.google.com/calendar/feeds/" + accountName + "/private/full");
        values.put(CalendarContract.Calendars.CAL_SYNC2, "https://www.google.com/calendar/feeds/default/allcalendars/full/" + accountName);
        values.put(CalendarContract.Calendars.CAL_SYNC3, "https://www.google.com/calendar/feeds/default/allcalendars/full/" + accountName);
        values.put(CalendarContract.Calendars.CAL_SYNC4, 1);
        values.put(CalendarContract.Calendars.CAL_SYNC5, 0);
        values.put(CalendarContract.Calendars.CAL_SYNC8, System.currentTimeMillis());
        return CalendarContract.Events.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, strType)
                .build();
    }

    /**
     * 获得第一个google account
     * 通过AccountManager来获得已存在的Account
     * type:com.google 是google的account
     */
    private Account getAccount(AccountManager accountManager) {
        // getAccountsByType returns an empty array when no account of that type exists, which
        // gives null here.
        Account[] accounts = accountManager.getAccountsByType(DEFAULT_ACCOUNT_TYPE);
        Log.d(".........", String.format("ACCOUNT getAccount %d", accounts.length));
        return accounts.length > 0 ? accounts[0] : null;
    }

    public AccountInfo defaultCalendarAccount() {
        // Without READ_CALENDAR the provider cannot be queried, so null is returned before any
        // lookup.
        if ( ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        AccountManager accountManager = AccountManager.get(context);
        Account account = getAccount(accountManager);
        AccountInfo accountInfo = null;
        // With a device account the calendar is chosen by that account's name; otherwise it is
        // chosen by DEFAULT_ACCOUNT_TYPE. Both lookups fall back to the first calendar, so null
        // comes back only when the provider lists none.
        if (account != null) {
            Log.d(".........", String.format("ACCOUNT defaultCalendarAccount %s -> %s", account.name, account.type));
            accountInfo = getCalendarAccountName(account.name);
        } else {
            Log.d(".........", String.format("ACCOUNT defaultCalendarAccount %s -> %s", "start", "end"));

            Log.d(".........", String.format("ACCOUNT defaultCalendarAccount %s -> %s", "start", "end"));

            Log.d(".........", String.format("ACCOUNT defaultCalendarAccount %s -> %s", "start", DEFAULT_ACCOUNT_TYPE));
            accountInfo = getCalendarAccountType(DEFAULT_ACCOUNT_TYPE);
            Log.d(".........", String.format("ACCOUNT defaultCalendarAccount %s -> %s", "....start", "end"));
        }

        return accountInfo;
    }

    /**
     * Returns the first calendar whose type, name and owner all match, each compared with
     * StringUtils.isEqualOrBothEmpty, or null when none does.
     */
    public AccountInfo getCalendarAccount(String accountName, String rsvpemail, String account_type) {
        for(AccountInfo accountInfo : getCalendarAccountList()) {
            if (StringUtils.isEqualOrBothEmpty(accountInfo.accountType, account_type)
                    && StringUtils.isEqualOrBothEmpty(accountInfo.accountName, accountName)
                    && StringUtils.isEqualOrBothEmpty(accountInfo.ownerName, rsvpemail)) {
                return accountInfo;
            }
        }
        return null;
    }
    public ArrayList<AccountInfo> getCalendarAccountList() {
        ArrayList<AccountInfo> result = new ArrayList<AccountInfo>();

        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        Log.d(".............", String.format("getCalendarAccountList %s", "start"));
        Cursor cur = cr.query(uri, EVENT_PROJECTION, null, null, null);
        // A null or empty cursor yields an empty list; the cursor is closed below in either case.
        if (cur != null && cur.getCount() != 0) {
            Log.d(".............", String.format("ACCOUNT %d", cur.getCount()));
            while (cur.moveToNext()) {
                AccountInfo accountInfo = new AccountInfo();
                accountInfo.id = cur.getString(PROJECTION_ID_INDEX);
                accountInfo.displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
                accountInfo.accountName  = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
                accountInfo.ownerName  = cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
                accountInfo.accountType  = cur.getString(PROJECTION_TYPE_INDEX);
                Log.d(".............", String.format("ACCOUNT %s -> %s %s %s %s", accountInfo.id, accountInfo.displayName, accountInfo.accountName, accountInfo.ownerName, accountInfo.accountType));
                result.add(accountInfo);
            }
        }
        if (cur != null) {
            cur.close();
        }
        return result;
    }

    /**
     * Scans all calendars for the name. The last match is kept unless one also has an account name
     * equal to its owner, which stops the scan. For rows (x, owner y), (x, owner x) and (x, owner
     * z), the second is returned; without it, the third is returned. With no match, the first
     * calendar in the list is returned, or null if the list is empty.
     */
    public AccountInfo getCalendarAccountName(String strAccountName) {
        AccountInfo selectID = null;
        ArrayList<AccountInfo> accountInfos = getCalendarAccountList();
        for(AccountInfo accountInfo : accountInfos) {
            if (StringUtils.isEqualOrBothEmpty(accountInfo.accountName, strAccountName)) {
                selectID = accountInfo;
                if(StringUtils.isEqualOrBothEmpty(accountInfo.accountName, accountInfo.ownerName)) {
                    break;
                }
            }
        }
        if (selectID == null) {
            if (accountInfos.size() > 0)
                return accountInfos.get(0);
        }
        return selectID;
    }
    /**
     * Runs the same query as getCalendarAccountList but keeps only rows whose account name equals
     * the owner account, as compared by StringUtils.isEqualOrBothEmpty.
     */
    public ArrayList<AccountInfo> getCalendarAccountOwnerList() {
        ArrayList<AccountInfo> result = new ArrayList<AccountInfo>();

        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        Log.d(".............", String.format("getCalendarAccountOwnerList %s", "start"));
        Cursor cur = cr.query(uri, EVENT_PROJECTION, null, null, null);
        Log.d(".............", String.format("ACCOUNT ...%d", cur != null ? cur.getCount() : 0));
        if (cur != null && cur.getCount() != 0) {
            Log.d(".............", String.format("ACCOUNT %d", cur.getCount()));
            while (cur.moveToNext()) {
                AccountInfo accountInfo = new AccountInfo();
                accountInfo.id = cur.getString(PROJECTION_ID_INDEX);
                accountInfo.displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
                accountInfo.accountName  = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
                accountInfo.ownerName  = cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
                accountInfo.accountType  = cur.getString(PROJECTION_TYPE_INDEX);
                Log.d(".............", String.format("ACCOUNT %s -> %s %s %s %s", accountInfo.id, accountInfo.displayName, accountInfo.accountName, accountInfo.ownerName, accountInfo.accountType));
                if(StringUtils.isEqualOrBothEmpty(accountInfo.accountName, accountInfo.ownerName))
                    result.add(accountInfo);
            }
        }
        if (cur != null) {
            cur.close();
        }
        return result;
    }

    /**
     * Selects by account type with the same rules as getCalendarAccountName. An owner-matching row
     * wins; otherwise the last match is used, otherwise the first calendar, or null when there are
     * none.
     */
    public AccountInfo getCalendarAccountType(String strAccountType) {
        AccountInfo selectID = null;
        Log.d("......", String.format("..getCalendarAccountType %s", strAccountType));
        ArrayList<AccountInfo> accountInfos = getCalendarAccountList();
        Log.d("......", String.format("..ACCOUNT %s", strAccountType));
        for(AccountInfo accountInfo : accountInfos) {
            Log.d("......", String.format("..ACCOUNT %s", strAccountType));
            Log.d("......", String.format("..ACCOUNT %s %s", accountInfo.accountType, strAccountType));
            if (StringUtils.isEqualOrBothEmpty(accountInfo.accountType, strAccountType)) {
                selectID = accountInfo;
                if(StringUtils.isEqualOrBothEmpty(accountInfo.accountName, accountInfo.ownerName)) {
                    break;
                }
            }
        }
        if (selectID == null) {
            if(accountInfos.size() > 0) {
                return accountInfos.get(0);
            }
        }
        return selectID;
    }


}
