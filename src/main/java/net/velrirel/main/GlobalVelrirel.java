/*
 * Holds the app-wide state as the Application subclass: settings kept in one SharedPreferences
 * file, the current auth record, push and sync counters, and the per-service SQLite database with
 * its table helpers. onCreate sets the preference and service names first, so GetStorageSetting,
 * SetStorageSetting and StorageClear then all work on the same file. setAuthRecord takes the
 * logged-in record, derives nick, full name and REST URL from it, and calls openDatabase, which
 * opens or migrates the database and builds each table helper. resetAccount tears this down in
 * order: storage files, database, preferences, auth record and cache files.
 */
package net.velrirel.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import app.util.Base64Encoder;
import app.util.DateUtil;
import app.util.ItemCategory;
import app.util.StringUtils;
import app.auth.AuthRecord;
import app.auth.AssignStatus;
import app.auth.ServiceRecord;
import app.auth.ServiceSettings;
import activesync.folder.SyncConstants;

import androidx.multidex.MultiDex;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Setup.LoginDialog;
import net.velrirel.framework.bulletin.BulletinDatabase;
import net.velrirel.framework.bulletin.FriendsTable;
import net.velrirel.framework.bulletin.MemberWorkgroupDatabase;
import net.velrirel.framework.bulletin.ToDoTable;
import net.velrirel.framework.calendar.AccountInfo;
import net.velrirel.framework.sync.Segment2;
import net.velrirel.framework.sync.SyncState;
import net.velrirel.story.recorder.R;

/**
 * Builds on CommonVariables, which supplies the m_-prefixed fields, authRecord, mSoundManager and
 * the storage helpers used below; static fields here are shared process-wide and keep their values
 * until the process ends.
 */
public class GlobalVelrirel extends CommonVariables {
    public static String appName = "Story Recorder";
    public static String databaseName = "story.recorder.db";
    public static String actionBarTitleKey = "ACTION_BAR_TITLE";
    public static ItemCategory defaultCategory = ItemCategory.CONFERENCE;
    /**
     * Static, so it is parsed from preferences only on the first GetStorageSetting call in a
     * process, and later reloads keep the in-memory value.
     */
    public static AccountInfo calendarAccount = null;
    /**
     * Static, yet still loaded and saved with the other settings under the CommentOption key.
     */
    public static int commentOption = 0;
    public String tempText;
    public boolean idCheck;
    public boolean passwordCheck;
    public boolean autoLogin;
    public boolean restInitial;
    public boolean expand;
    public boolean skipIsolated;
    public boolean sslCheck;
    public boolean pushCheck;
    public boolean soundCheck;
    public boolean syncCheck;
    public boolean helpCheck;
    public int language;
    public int colorPosition;
    public int pendingCount;
    public String company = null;
    public Date lastRecordDate;
    public Date purchaseDate;
    public String pushToken = null;
    public int defaultOption = SyncConstants.zeroValue;
    public static SyncState appState;
    public boolean cloudFlagA = false;
    public boolean loginSettingsChanged = false;
    /**
     * Target of requestSync; while it is null, sync requests are dropped.
     */
    public Handler handler;
    /**
     * updateAccountResetCount caps this at 99 from above but sets no lower bound.
     */
    public int accountResetCount = 0;
    /**
     * addTalkPushCount keeps this within 0..99, and it is persisted under TalkPushCount.
     */
    public int talkPushCount = 0;
    public int bulletinPushCount = 0;
    public int todoPushCount = 0;
    public int contactKey = 0;
    public int selectedTabIndex = 0;
    public boolean cloudSupported = false;
    public FriendsTable friendsTable = null;
    public MemberWorkgroupDatabase workgroupTable = null;
    public ToDoTable todoTable = null;
    public BulletinDatabase bulletinTable = null;
    /**
     * The one open connection: closeDatabase closes and nulls it, and openDatabase closes any
     * previous one before reopening.
     */
    public SQLiteDatabase database = null;
    /**
     * A negative value makes openDatabase rebuild the matching tables with upgradeTables instead
     * of creating only the missing ones; updateFriendsSyncKey and updateWorkgroupSyncKey only ever
     * raise their keys.
     */
    public long friendsSyncKey = 0;
    public long workgroupSyncKey = 0;
    public long bulletinSyncKey = 0;
    public long todoSyncKey = 0;
    public static final AccountInfo NO_ACCOUNT = new AccountInfo();
    public int shareType = 0;
    public String shareData = null;
    public boolean pushRegistered = false;
    public int collaborationOption = 0;
    /**
     * Built by loadMemberInfo from the current full name and the given nick.
     */
    public Segment2 memberInfo = null;

    /**
     * Makes the storage root before any settings or files are read.
     */
    public void prepareStorage() {
        // The context must be set before getStorageFilename runs; without it the path falls back
        // to a folder under the shared external storage root.
        BasicApplication.applicationContext = getApplicationContext();
        setDirecotory(getStorageFilename(null));
    }

    /**
     * DEFAULT_SERVICENAME also names the database that setAuthRecord opens, so changing it before
     * login changes which database file is used.
     */
    public void setServiceName(String serviceName) {
        DEFAULT_SERVICENAME = serviceName;
    }

    /**
     * Keeps the nick of the member now logged in, in memory and in the stored settings.
     */
    public void applyNickName(String nick) {
        // Memory and the stored Nick key are updated together, so a later GetStorageSetting reload
        // returns the same nick.
        m_szNickName = nick;
        SetStorageEditString("Nick", nick);
    }

    /**
     * syncCheck also gates openDatabase: while it is false, no database is opened.
     */
    public boolean isAsyncEnabled() {
        return syncCheck;
    }

    /**
     * A logged-in member whose account the server has assigned.
     */
    public boolean isAccountReady() {
        // Both checks must hold: a non-empty host in the auth record, and getMemberAssign equal to
        // the ordinal of ASSIGN.
        return IsOnline() && getMemberAssign() == AssignStatus.ASSIGN.ordinal();
    }

    /**
     * createParticipant already copies m_szNickName into szNick; the following line overwrites it
     * with the given nick, while szName keeps the full name or the old nick.
     */
    public void loadMemberInfo(String nick) {
        memberInfo = createParticipant();
        memberInfo.szNick = nick;
    }

    public static String[] getWeekdayNames(Context context) {
        // Sunday is index 0 and Saturday index 6; the array is rebuilt from resources on each
        // call, so it follows the context's current locale.
        String[] weekdaysFullName = {
                context.getString(R.string.CODE_SUNDAY),
                context.getString(R.string.CODE_MONDAY),
                context.getString(R.string.CODE_TUESDAY),
                context.getString(R.string.CODE_WEDNESDAY),
                context.getString(R.string.CODE_THUSDAY),
                context.getString(R.string.CODE_FRIDAY),
                context.getString(R.string.CODE_SATURDAY)
        };
        return weekdaysFullName;
    }

    /**
     * Builds an absolute path under the storage root, and an empty or null name returns the root
     * itself. With the application context set, the root is the app-specific external Documents
     * folder, so the name a.wav gives <Documents dir>/a.wav; without it, the root is <external
     * storage>/<DEFAULT_PREFERENCE_NAME>. The path is only formatted, never created here.
     */
    public static String getStorageFilename(String szFilename) {
        String szFullPathname = null;

        if(BasicApplication.applicationContext != null){
            Log.d("..........",String.format("getStorageFilename : %s %s",BasicApplication.applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsoluteFile(),szFilename));
            if(StringUtils.isEmpty(szFilename) == true)
                szFullPathname = String.format("%s",BasicApplication.applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsoluteFile());
            else
                szFullPathname = String.format("%s/%s",BasicApplication.applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsoluteFile(), szFilename);
        }
        else{
            // Fallback used before prepareStorage or onCreate has set the context.
            if(StringUtils.isEmpty(szFilename)==true)
                szFullPathname = String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsoluteFile(),BasicApplication.DEFAULT_PREFERENCE_NAME);
            else
                szFullPathname = String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getAbsoluteFile(),BasicApplication.DEFAULT_PREFERENCE_NAME,szFilename);
        }
        return szFullPathname;
    }

    @Override
    public String GetAuthParam(final String param, boolean bCurrentService) {
        String returnValue = null;

        if (authRecord != null)
            returnValue = authRecord.getAuthHeader(param, bCurrentService ? authRecord.organization : 0);
        return returnValue;
    }

    @Override
    public ServiceSettings GetServiceLoginInfo(String serviceName, boolean bCurrentOrganization) {
        // Without an auth record, a blank settings object is built that carries only the trace URL
        // resource and the requested service name as its key.
        ServiceSettings serviceRecord = null;

        if (authRecord == null) {
            serviceRecord = new ServiceSettings();
            serviceRecord.url = this.getString(R.string.trace_url);
            serviceRecord.provider = null;
            serviceRecord.host = null;
            serviceRecord.password = null;
            serviceRecord.accountName = null;
            serviceRecord.realm = null;
            serviceRecord.pushToken = null;
            serviceRecord.serviceKey = serviceName;
            serviceRecord.licenceToken = null;
            serviceRecord.driverToken = null;
        } else {
            // Organization 0 is used when the current organization is not wanted, the same rule as
            // GetAuthParam.
            int nOrganizationId = bCurrentOrganization ? authRecord.organization : 0;
            Log.d("..........", String.format("RESTURL SERVICE RECORD (getServiceRecord): %s (%s) -> %d %d", serviceName, (bCurrentOrganization == true ? "TRUE" : "FALSE"), nOrganizationId, authRecord.organization));
            serviceRecord = authRecord.findSettings(serviceName, nOrganizationId);
            // An empty per-service URL falls back to the REST URL loaded from settings.
            if (StringUtils.isEmpty(serviceRecord.url) == true)
                serviceRecord.url = m_szRestUrl;
        }
        return serviceRecord;
    }

    @Override
    public void GetStorageSetting() {
        // The parent loads its own keys first, and the fields below then take their values from
        // the same preference file.
        super.GetStorageSetting();

        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);

        m_szRestUrl = settings.getString("RestUrl", getString(R.string.rest_url));
        // m_szUrl is read from storage only while empty, so a URL already set from a service
        // record in setAuthRecord survives a reload.
        if (StringUtils.isEmpty(m_szUrl) == true)
            m_szUrl = settings.getString("Url", getString(R.string.home_url));
        m_szNickName = settings.getString("Nick", null);
        m_szDomain = settings.getString("Domain", "service.example");
        company = settings.getString("Company", "Copyright Example Team. All rights reserved.");

        // Only the first load in a process parses the stored account; the AccountInfo made on the
        // next line is replaced by the StringToAccount result.
        if (calendarAccount == null) {
            calendarAccount = new AccountInfo();
            calendarAccount = calendarAccount.StringToAccount(settings.getString("CalendarAccount", null));
        }

        idCheck = settings.getBoolean("IDCheck", true);
        passwordCheck = settings.getBoolean("PasswordCheck", true);
        autoLogin = settings.getBoolean("AutoLogin", false);
        restInitial = settings.getBoolean("RestInitial", false);
        expand = settings.getBoolean("Expand", false);
        skipIsolated = settings.getBoolean("SkipIsolated", false);
        sslCheck = settings.getBoolean("SSLCheck", false);
        pushCheck = settings.getBoolean("PushCheck", false);
        soundCheck = settings.getBoolean("SoundCheck", true);
        language = settings.getInt("Language", 0);
        colorPosition = settings.getInt("ColorPosition", 0);
        pushToken = settings.getString("PushToken", null);
        // A missing SyncDate or AsyncNavigate gives the epoch date (0 ms), not null.
        m_dtLastSync = new Date(settings.getLong("SyncDate", 0));
        m_dtAsyncNavigate = new Date(settings.getLong("AsyncNavigate", 0));
        m_nContentMakeOption = 0;

        Log.d(".........",String.format("..CONTENT OPTIONS : %d",0));
        // ContentMakeOptions is read and assigned inside the log argument, so removing this log
        // line would leave m_nContentMakeOption at 0.
        Log.d(".........",String.format("..CONTENT OPTIONS : %d",m_nContentMakeOption = settings.getInt("ContentMakeOptions",m_nContentMakeOption)));

        syncCheck = settings.getBoolean("SyncCheck", true);
        helpCheck = settings.getBoolean("HelpCheck", false);
        m_bInitialCheck = settings.getBoolean("InitialCheck", true);
        selectedTabIndex = settings.getInt("SelectedTabIndex", 0);
        // The push counts default to their in-memory values, so when a key is absent (as after
        // StorageClear) the counter keeps whatever it holds.
        talkPushCount = settings.getInt("TalkPushCount", talkPushCount);
        bulletinPushCount = settings.getInt("BulletinPushCount", bulletinPushCount);
        todoPushCount = settings.getInt("TodoPushCount", todoPushCount);
        commentOption = settings.getInt("CommentOption", 0);
        m_nBackgroundImageType = settings.getInt("BackgroundImageType", 0);
        m_nTemporaryAction = settings.getInt("TemporaryAction", 1);
        Log.d(".............", String.format("SELECTED INDEX GET %d", selectedTabIndex));

        // Without a stored purchase date, DateUtil.LOADED_AT is the default; the key is read
        // exactly as spelled, and any other spelling would find no value.
        purchaseDate = new Date(settings.getLong("PurcharseDate", DateUtil.LOADED_AT.getTime()));
        cloudSupported = settings.getBoolean("CloudSupported",false);

        Log.d("...........",String.format("SET nLimitRecordCount WIDTH %d",nLimitRecordCount));
        Log.d("...........",String.format("SET nLimitRecordMilliseconds WIDTH %d",nLimitRecordMilliseconds));
        Log.d("...........",String.format("SET nLineColor WIDTH %d",nLineColor));
        Log.d("...........",String.format("SET nLineWidth WIDTH %d",nLineWidth));
        Log.d("...........",String.format("SET nErazeWidth WIDTH %d",nErazeWidth));

    }

    @Override
    public boolean IsOnline() {
        Log.d("........",String.format("IsOnline : %s",m_szNickName));
        // Online here only means that an auth record with a non-empty host exists; no network
        // check is made.
        return authRecord != null && StringUtils.isEmpty(authRecord.host) == false;
    }

    @Override
    public boolean IsInitialized() {
        // Returns m_bInitialCheck, which defaults to true when InitialCheck was never stored.
        if (m_bInitialCheck == false)
            return false;
        return true;
    }

    @Override
    public void SetStorageSetting() {
        // The parent saves its own keys before this method's edits are made.
        super.SetStorageSetting();
        Log.d(".............", String.format("SELECTED INDEX PUT %d", selectedTabIndex));

        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("RestUrl", m_szRestUrl);
        editor.putString("Url", m_szUrl);
        editor.putString("Nick", m_szNickName);
        if (calendarAccount != null)
            editor.putString("CalendarAccount", calendarAccount.AccountToString());
        editor.putString("Domain", m_szDomain);
        editor.putString("Company", company);
        editor.putBoolean("IDCheck", idCheck);
        editor.putBoolean("PasswordCheck", passwordCheck);
        editor.putBoolean("AutoLogin", autoLogin);
        editor.putBoolean("RestInitial", restInitial);
        editor.putBoolean("Expand", expand);
        // skipIsolated is forced to true here, so after any save the next GetStorageSetting reads
        // true whatever the field held before.
        skipIsolated = true;
        editor.putBoolean("SkipIsolated", skipIsolated);
        editor.putBoolean("SSLCheck", sslCheck);
        editor.putBoolean("PushCheck", pushCheck);
        editor.putBoolean("SoundCheck", soundCheck);
        editor.putInt("Language", language);
        editor.putInt("ColorPosition", colorPosition);
        // An empty or null token is stored as an empty string, which later reads back as an empty
        // value rather than null.
        editor.putString("PushToken", ((StringUtils.isEmpty(pushToken)) ? "" : pushToken));
        editor.putInt("TalkPushCount", talkPushCount);
        editor.putInt("BulletinPushCount", bulletinPushCount);
        editor.putInt("TodoPushCount", todoPushCount);
        editor.putInt("CommentOption", commentOption);
        editor.putBoolean("SyncCheck", syncCheck);
        editor.putBoolean("HelpCheck", helpCheck);
        editor.putBoolean("InitialCheck", m_bInitialCheck);
        editor.putInt("SelectedTabIndex", selectedTabIndex);

        Log.d(".............", String.format("SELECTED INDEX PUT %d -> %d %d %d",
                selectedTabIndex,
                talkPushCount,
                todoPushCount,
                bulletinPushCount));

        // Commit the edits!
        editor.commit();
    }

    @Override
    public void StorageClear() {
        // The parent clears its state first; this method then writes default values and removes
        // per-account keys through one editor.
        super.StorageClear();

        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("RestUrl", getString(R.string.rest_url));
        editor.putString("Url", getString(R.string.home_url));
        editor.putString("Nick", null);
        editor.putString("Password", null);
        editor.putString("Domain", "vendor.example");
        editor.putString("Company", "Copyright @ Vendor Labs. All rights reserved.");
        editor.putBoolean("IDCheck", true);
        editor.putBoolean("PasswordCheck", true);
        editor.putBoolean("AutoLogin", false);
        editor.putBoolean("RestInitial", false);
        editor.putBoolean("Expand", false);
        editor.putBoolean("SkipIsolated", false);
        editor.putBoolean("SSLCheck", false);
        editor.putBoolean("PushCheck", false);
        editor.putBoolean("SoundCheck", true);
        editor.putInt("Language", 0);
        editor.putString("PushToken", null);
        editor.putBoolean("SyncCheck", true);
        editor.putBoolean("HelpCheck", false);

        // These sync keys are stored as -1 rather than removed.
        editor.putLong("FriendsSyncKey", -1l);
        editor.putLong("WithTalkSyncKey", -1l);
        editor.putLong("MembersSyncKey", -1l);

        // Removed keys make GetStorageSetting fall back to its defaults on the next load; for
        // example, SelectedTabIndex becomes 0.
        editor.remove("Nick");
        editor.remove("Password");
        editor.remove("MemberID");
        editor.remove("PrivilegeType");
        editor.remove("Organization");
        editor.remove("Assign");
        editor.remove("SyncDate");
        editor.remove("AsyncNavigate");
        editor.remove("lastUpdateTime");
        editor.remove("SelectedTabIndex");
        editor.remove("TalkPushCount");
        editor.remove("BulletinPushCount");
        editor.remove("TodoPushCount");
        editor.commit();
    }

    /** Asks the sync handler, when one is set, to run sync step what. */
    public void requestSync(int what) {
        if (handler != null) handler.sendEmptyMessage(what);
    }

    /**
     * Shows the dialog at once and returns it, so the caller can dismiss it later.
     */
    public LoginDialog showLoginDialog(Context context, Handler handler) {
        LoginDialog loginDialog = new LoginDialog(context, handler);
        loginDialog.show();
        return loginDialog;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super so that the base context is already attached when MultiDex receives
        // the application.
        MultiDex.install(GlobalVelrirel.this);
    }

    /**
     * Returns 0 if the package cannot be found; openDatabase passes this value to alterTables as
     * the database version.
     */
    public int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Checks only for null; after GetStorageSetting the field holds a Date (the epoch) even when
     * no sync date was stored, so this then returns true.
     */
    public boolean hasLastSync() {
        return (m_dtLastSync != null);
    }

    //////////////////////////////////////////////
    // PUSH TOKEN CHANGED
    ///////////////////////////////////////////////

    public boolean isPushTokenStale() {
        // Decides whether the push token needs registering again. With push off, it is true only
        // when the local token is empty. With push on, it is true when the local token is empty,
        // when the auth record's token is empty, or when the two differ, and false when there is
        // no auth record or the tokens match; for example, push on with local abc and server abd
        // gives true.
        Log.d(".............",String.format("PUSH TOKEN %s -> %s",(pushCheck==true?"true":"false"),pushToken));
        if (StringUtils.isEmpty(pushToken) == true && !pushCheck)
            return true;
        else if (pushCheck) {
            if (StringUtils.isEmpty(pushToken) == true)
                return true;

            // Without an auth record there is nothing to compare, so a non-empty local token
            // counts as current.
            if (authRecord == null)
                return false;

            Log.d(".............",String.format("PUSH TOKEN COMPARE %s -> [%s]",(pushCheck==true?"true":"false"),authRecord.pushToken));
            if (StringUtils.isEmpty(authRecord.pushToken) == true)
                return true;

            Log.d(".............",String.format("PUSH TOKEN COMPARE %s -> [%s]",(pushCheck==true?"true":"false"),authRecord.pushToken));
            if (StringUtils.isEmpty(authRecord.pushToken) == false && authRecord.pushToken.compareTo(pushToken) != 0) {
                Log.d("##################", String.format("PUSH TOKEN NOT EQUAL [%s] [%s] ...............", authRecord.pushToken, pushToken));
                return true;
            }
            Log.d(".............",String.format("PUSH TOKEN FALSE %s -> %s",(!pushCheck==true?"false":"true"),authRecord.pushToken));
        }
        return false;
    }

    public void resetAccount() {
        // Order matters: the whole storage root goes first, the database is closed before its file
        // is deleted, and preferences are cleared before GetStorageSetting reloads, so the fields
        // take their default values.
        DeleteRecursive(getStorageFilename(null));
        setStorageDirecotory("Temporary");
        closeDatabase();
        // databaseName is the name openDatabase last set, so the per-service file is the one
        // deleted.
        deleteDatabase(databaseName);

        GlobalVelrirel.this.StorageClear();

        // The old record is marked REQUEST and its imageSync reset before this reference is
        // dropped, so any other holder of the same object sees those values.
        if (authRecord != null) {
            authRecord.assign = AssignStatus.REQUEST.ordinal();
            authRecord.imageSync = 0;
            authRecord = null;
        }
        m_szNickName = null;
        m_szFullName = null;
        GlobalVelrirel.this.GetStorageSetting();

        deleteCacheFiles();

        Log.d(".............", String.format("ResetAccount %d", accountResetCount));
        // The step of -1000000 is added, and because updateAccountResetCount only caps values
        // above 99, the count ends far below zero.
        updateAccountResetCount(-1000000);
    }

    /**
     * A null account clears the in-memory value but leaves the stored CalendarAccount unchanged;
     * commit writes synchronously.
     */
    public void setCalendarAccount(AccountInfo account) {
        if (account != null) {
            SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("CalendarAccount", account.AccountToString());
            editor.commit();
        }
        calendarAccount = account;
    }

    /**
     * Keeps the highest key seen: with 5 stored, 3 is ignored and 8 replaces it.
     */
    public void updateFriendsSyncKey(long syncKey) {
        if (syncKey > friendsSyncKey)
            friendsSyncKey = syncKey;
    }

    public void updateWorkgroupSyncKey(long syncKey) {
        if (syncKey > workgroupSyncKey)
            workgroupSyncKey = syncKey;
    }

    /**
     * Adds nCount to accountResetCount and caps the sum at 99, so 95 plus 10 gives 99. A zero step
     * leaves the count unchanged and clears talkPushCount instead.
     */
    public void updateAccountResetCount(int nCount) {
        accountResetCount += nCount;
        if (nCount == 0) {
            talkPushCount = 0;
        } else if (accountResetCount > 99)
            accountResetCount = 99;
    }

    /**
     * A zero step clears the count, and any sum is clamped to 0..99: 3 plus -10 gives 0, 98 plus 5
     * gives 99, and 10 plus 4 gives 14.
     */
    public void addTalkPushCount(int nCount) {
        int nPushCount = talkPushCount + nCount;
        if (nCount == 0 || nPushCount < 0)
            talkPushCount = 0;
        else if (nPushCount > 99)
            talkPushCount = 99;
        else talkPushCount = nPushCount;
    }

    /**
     * Deletes every entry in the parent folder of the cache directory, the cache itself included,
     * except an entry named lib.
     */
    public void deleteCacheFiles() {
        File cacheDir = getCacheDir();
        File dir = new File(cacheDir.getParent());
        String[] children = null;

        if (dir.exists()) {
            children = dir.list();
            for (String path : children) {
                if (path.equals("lib") == true)
                    continue;
                // The result of deleteRecursive is not checked, so one failing entry does not stop
                // the loop.
                deleteRecursive(new File(dir, path));
            }
        }
    }

    /**
     * Does nothing when no database is open, so repeated calls are harmless.
     */
    public void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Opens only while syncCheck is set. With a non-empty name, the file becomes the Base64 of
     * that name followed by .story.recorder.db, and a file still under the previous databaseName
     * is renamed to it. Each table helper is then built: a negative sync key makes it run
     * upgradeTables, and otherwise only missing tables or columns are handled.
     */
    public void openDatabase(String szDatabase) {
        if (syncCheck == false)
            return;

        Log.d("---------------", String.format("DATABASE NICKNAME %s : %s -> %s", szDatabase, databaseName, appName));
        if (StringUtils.isEmpty(szDatabase) == false) {
            Log.d("---------------", String.format("DATABASE %s : %s", szDatabase, databaseName));
            // The encoded prefix gives one database per name; databaseName is static, so later
            // calls and resetAccount use the new name.
            String szNewDatabase = String.format("%s.%s", Base64Encoder.encodeDefault(szDatabase.getBytes(), false), "story.recorder.db");
            File file = getDatabasePath(szNewDatabase);
            // The rename runs only while the new file does not exist yet, so an existing database
            // under the new name is never replaced.
            if (file.exists() == false) {
                Log.d("---------------", String.format("DATABASE EXIST %s : %s", szNewDatabase, databaseName));
                File oldFile = new File(file.getParentFile(), databaseName);
                if (oldFile.exists() == true)
                    oldFile.renameTo(file);
            }
            databaseName = szNewDatabase;
        }
        Log.d("---------------", String.format("DATABASE (%s) : %s", szDatabase, databaseName));

        int nDatabaseVersion = getVersionCode();
        // Any open connection is closed before the new one is assigned to the field.
        closeDatabase();
        database = openOrCreateDatabase(databaseName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
        if (database != null) {
            friendsTable = new FriendsTable(this, database, databaseName);
            // A negative sync key rebuilds the table set; otherwise only a missing Friends table
            // is created.
            if (friendsSyncKey < 0)
                friendsTable.upgradeTables(database);
            else if (friendsTable.isTableExists(database, "Friends") == false)
                friendsTable.createFriendsTable(database);

            workgroupTable = new MemberWorkgroupDatabase(this, database, databaseName);
            // The same rule covers both the Withgroup and Members tables.
            if (workgroupSyncKey < 0)
                workgroupTable.upgradeTables(database);
            else {
                if (workgroupTable.isTableExists(database, "Withgroup") == false)
                    workgroupTable.createWorkgroup(database);
                if (workgroupTable.isTableExists(database, "Members") == false)
                    workgroupTable.createMember(database);
            }

            todoTable = new ToDoTable(this, database);
            if (todoSyncKey < 0)
                todoTable.upgradeTables(database);
            else {
                // An existing VelrirelToDo table that lacks the nCount column is passed to
                // upgradeTables.
                if (todoTable.isTableExists(database, "VelrirelToDo") == false)
                    todoTable.createToDoTable(database);
                else if (todoTable.existsColumnInTable(database, "VelrirelToDo", "nCount") == false)
                    todoTable.upgradeTables(database);
            }

            bulletinTable = new BulletinDatabase(this, database);
            if (bulletinSyncKey < 0)
                bulletinTable.upgradeTables(database);
            else {
                // An existing Bulletin table that lacks dtDuration goes to alterTables with the
                // app's version code, and each missing companion table is created on its own.
                if (bulletinTable.isTableExists(database, "Bulletin") == false)
                    bulletinTable.createBulletinTable(database);
                else if (bulletinTable.existsColumnInTable(database, "Bulletin", "dtDuration") == false)
                    bulletinTable.alterTables(database, nDatabaseVersion);

                if (bulletinTable.isTableExists(database, "BulletinRecipient") == false)
                    bulletinTable.createRecipientTable(database);
                if (bulletinTable.isTableExists(database, "BulletinComment") == false)
                    bulletinTable.createCommentTable(database);
                if (bulletinTable.isTableExists(database, "YoutubeTable") == false)
                    bulletinTable.createYoutubeTable(database);
            }
            // Exposes the bulletin helper through the inherited dbBulletinRecord field.
            dbBulletinRecord = bulletinTable;
        }
    }

    /**
     * Deletes children depth first and stops at the first child that cannot be deleted, returning
     * false and leaving the rest in place; otherwise it returns the result of deleting the entry
     * itself.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++)
                if (deleteRecursive(new File(fileOrDirectory, children[i])) == false)
                    return false;
        }

        return fileOrDirectory.delete();
    }

    @Override
    public void onCreate() {
        // The preference and service names are set right after super, so every later settings read
        // and database open uses these names.
        super.onCreate();

        Log.d("CREATE","--------------------");
        BasicApplication.applicationContext = this.getApplicationContext();
        BasicApplication.DEFAULT_PREFERENCE_NAME = "Story.Recorder";
        DEFAULT_SERVICENAME = "WithNote";
        new ArrayList<>();
        // appState is replaced with a new SyncState on each process start.
        appState = new SyncState();

        // Sound initialize.
        mSoundManager.addSound(0, R.raw.audiorecord);
        // The ids 0 to 3 registered in these lines are the values that playSound passes on to the
        // sound manager.
        mSoundManager.addSound(1, R.raw.tik);
        mSoundManager.addSound(2, R.raw.tok);
        mSoundManager.addSound(3, R.raw.camera_click);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.d("TERMINATE","-------onLowMemory-------------");
    }

    @Override
    public void onTerminate() {
        // The database is closed before settings are saved; Android calls onTerminate only in
        // emulated processes, so this save is not reached on real devices.
        closeDatabase();
        SetStorageSetting();
        Log.d("TERMINATE","--------------------");

        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        Log.d("TERMINATE",String.format("Story.Recorder onTrimMemory : %d %d",level,TRIM_MEMORY_UI_HIDDEN));

    }

    /**
     * Uses the full name as display name when present, otherwise the nick; for example, an empty
     * full name with nick x gives name x.
     */
    public Segment2 createParticipant() {
        Segment2 item = new Segment2();
        item.szName = StringUtils.isEmpty(m_szFullName) ? m_szNickName : m_szFullName;
        item.szNick = m_szNickName;
        return item;
    }

    public void playSound(int sound) {
        mSoundManager.playSound(sound);
    }

    public String loadAppName() {
        // Reads the label from the application info, updates the static appName, and sets
        // IsApplicationLoaded.
        appName = getString(getApplicationInfo().labelRes);

        IsApplicationLoaded = true;
        return appName;
    }

    @Override
    public void setAuthRecord(AuthRecord authRecord, boolean bToList) {
        // The nick comes from the record's host and the full name from its accountName. A null
        // record is replaced by a new empty AuthRecord, so authRecord is not null after this call.
        // Either way, openDatabase then runs with DEFAULT_SERVICENAME, so the database file
        // follows the service name rather than the member.
        this.authRecord = authRecord;
        if (authRecord != null) {
            m_szNickName = authRecord.host;
            m_szFullName = authRecord.accountName;
            Log.d("---------------", String.format("..setAuthRecord.. SZURL %s", m_szUrl));
            ServiceRecord serviceRecord = authRecord.findService(GlobalVelrirel.DEFAULT_SERVICENAME);
            // The REST URL from the DEFAULT_SERVICENAME service record replaces m_szUrl only when
            // it is non-empty.
            if (serviceRecord != null && StringUtils.isEmpty(serviceRecord.restUrl) == false)
                m_szUrl = serviceRecord.restUrl;
            Log.d("---------------", String.format("..setAuthRecord.. SZURL %s", m_szUrl));
        } else {
            this.authRecord = new AuthRecord();
            m_szNickName = null;
            m_szFullName = null;
        }
        Log.d("---------------", String.format("..DATABASE FULLNAME EXIST %s -> %s : %s", m_szFullName, GlobalVelrirel.m_szNickName, GlobalVelrirel.databaseName));
        openDatabase(DEFAULT_SERVICENAME);
    }

    /**
     * Opens the login screen (LoginActivity, named by class name) from a screen
     * that found no auth record; the caller closes itself afterwards.
     */
    public void startLogin(Context context, Handler handler) {
        // The target is named by a string, so this class holds no compile-time reference to the
        // login screen's class.
        context.startActivity(new Intent().setClassName(context, "net.velrirel.story.recorder.LoginActivity"));
    }
}
