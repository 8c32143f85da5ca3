/*
 * Application subclass that holds app-wide state: server URLs, the current AuthRecord, drawing pen
 * settings, recording limits and video options, many of them as public or static fields shared
 * across the app. GetStorageSetting loads these from one private SharedPreferences file, and
 * SetStorageSetting writes a subset back, but only once m_bInitialCheck is true. StorageClear
 * rewrites a few keys with defaults and removes others. Static helpers create and delete
 * directories and files, usually resolving paths through BasicApplication.getStorageFilename
 * first. The URL, auth-header and sender helpers all read authRecord, which setAuthRecord replaces
 * while refreshing the nick name, full name and URL.
 */
package net.velrirel.framework;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import app.util.StringUtils;
import app.auth.AuthRecord;
import app.auth.AssignStatus;
import app.auth.ServiceRecord;
import app.auth.ServiceSettings;
import app.mail.activesync.AddressKind;
import app.mail.activesync.Recipient;

import java.io.File;
import java.util.Date;

import net.velrirel.framework.bulletin.RecordDatabase;
import net.velrirel.framework.codes.SoundManager;
import net.velrirel.framework.sync.SyncState;
import net.velrirel.framework.withnote.StringResources;

/**
 * Created by Android as the Application instance, so per-instance fields live as long as the
 * process, and static fields are shared by every caller.
 */
public class CommonVariables extends BasicApplication {
    /**
     * Null until setAuthRecord is first called; after any call it is non-null, because a null
     * argument is replaced by an empty AuthRecord.
     */
    public AuthRecord authRecord = null;
    /**
     * Loaded from the "InitialCheck" key with default true; it gates SetStorageSetting and
     * IsInitialized, but SetStorageSetting never writes it back.
     */
    public boolean m_bInitialCheck = false;
    public int m_nNotifyMinutes = 0;
    public int m_nReceiveRecords = 0;
    /**
     * Rebuilt from the "AsyncNavigate" milliseconds; a missing key gives 0, which is the epoch
     * rather than null.
     */
    public Date m_dtAsyncNavigate = null;
    public String m_szFullName = null;
    public String m_szUrl = null;
    public String m_szRestUrl = null;
    public String m_szDomain = null;

    public Date m_dtLastSync = null;

    /**
     * 90 * 60 * 1000 = 5,400,000 ms, which is 90 minutes.
     */
    public static final int AUDIO_RECORD_TIMEOUT = 90 * 60 * 1000;
    public static final int INTERVAL_MAX_VALUE = Integer.MAX_VALUE;
    /**
     * The drawing constants and the message constants are separate groups, so START/PAUSE and
     * SEND/NOTIFY/SHUTTER reuse overlapping numbers such as 1.
     */
    public static final int RECORD_DRAWING_START = 0;
    public static final int RECORD_DRAWING_PAUSE = 1;
    public static final int RECORD_MESSAGE_SEND = 1;
    public static final int RECORD_MESSAGE_NOTIFY = 2;
    public static final int RECORD_SHUTTER_SOUND = 3;
    public static final String DEFAULT_PHOTO = "Photo";
    public static final String DEFAULT_IMAGE_CROP = "Crop";
    public static final String DEFAULT_DRAWING_FILENAME = "withnote";
    public static final String SHOWCASE_ID = "drawing.board";
    public static final String SHOWCASE_UPLOAD = "drawing.upload";
    public static final String DEFAULT_VIDEO = "Video";
    /**
     * Not final; setAuthRecord uses this name to pick which ServiceRecord supplies m_szUrl.
     */
    public static String DEFAULT_SERVICENAME = "WithNote";

    public static String DEFAULT_BULLETIN_SERVICE = "WithNote";
    public static String DEFAULT_MEMBER_SERVICE = "Member";

    /**
     * Static and persisted under "LimitRecordCount"; GetStorageSetting overwrites this initial
     * value with the stored value, or with 100 when the key is missing.
     */
    public static int nLimitRecordCount = 100;

    /**
     * The pen colour and widths are static so every drawing screen shares them, and they
     * round-trip through the "LineColor", "LineWidth" and "ErazeWidth" keys.
     */
    public static int nLineColor = Color.parseColor("#000000");
    public static int nLineWidth = 5;
    public static int nErazeWidth = 48;

    /**
     * SetStorageSetting saves only the screen type, background type and frame rate of these video
     * fields; the rest are read by GetStorageSetting but never written here.
     */
    public int m_nVideoScreenType = 1;
    public int m_nVideoBackgroundType = 0;
    public int m_nDisplayBackgroundColor = Color.parseColor("#000000");
    public int m_nVideoFrameRate = 10;
    public int m_nVideoPageWaitMilliseconds = 1000;
    public int m_nVideoCaptureOrientation = 0;
    public int m_nTemporaryAction = 1;

    /**
     * 15 * 60 * 1000 = 900,000 ms; setVoiceRecordTime replaces it in memory.
     */
    public static int nLimitRecordMilliseconds = 15 * 60 * 1000;

    /**
     * Static and set from authRecord.host; getFrom also uses it as the local part of the sender's
     * mail address.
     */
    public static String m_szNickName = null;
    public int m_nContentMakeOption = 0;

    public static boolean IsApplicationLoaded = false;

    /**
     * Does nothing until m_bInitialCheck is true. Each value is written under the same key
     * GetStorageSetting reads, so a load followed by a save keeps them unchanged.
     */
    public void SetStorageSetting() {
        if (!this.m_bInitialCheck)
            return;

        SharedPreferences.Editor editor = getSharedPreferences(DEFAULT_PREFERENCE_NAME,
                MODE_PRIVATE).edit();

        editor.putString("RestUrl", m_szRestUrl);
        editor.putString("Url", m_szUrl);
        // A null nick removes the "Nick" key, because Editor.putString treats null like remove.
        editor.putString("Nick", m_szNickName);
        editor.putInt("NotifyMinutes", this.m_nNotifyMinutes);
        editor.putInt("ReceiveRecords", this.m_nReceiveRecords);

        editor.putInt("LimitRecordCount", nLimitRecordCount);
        editor.putInt("LimitRecordMilliseconds", nLimitRecordMilliseconds);

        editor.putInt("LineColor", CommonVariables.nLineColor);
        editor.putInt("LineWidth", CommonVariables.nLineWidth);
        editor.putInt("ErazeWidth", CommonVariables.nErazeWidth);

        editor.putInt("VideoScreenType", this.m_nVideoScreenType);
        editor.putInt("VideoBackgroundType", this.m_nVideoBackgroundType);
        editor.putInt("VideoFrameRate", this.m_nVideoFrameRate);
        // The static nBackgroundColor is written here, but nStylusType is not, so "StylusType"
        // changes only through SetStorageEditInt.
        editor.putInt("BackgroundColor", nBackgroundColor);

        // commit writes synchronously on the calling thread; its boolean result is ignored.
        editor.commit();
    }

    /**
     * Only the preferences file changes; the in-memory fields keep their values until the next
     * GetStorageSetting. Removed keys then fall back to that method's defaults, while the video
     * keys, "InitialCheck" and "SyncDate" remain.
     */
    public void StorageClear() {
        SharedPreferences.Editor editor = getSharedPreferences(DEFAULT_PREFERENCE_NAME,
                MODE_PRIVATE).edit();

        editor.putString("RestUrl", getString(StringResources.rest_url));
        editor.putString("Url", getString(StringResources.home_url));
        editor.putString("Nick", null);
        editor.putInt("NotifyMinutes", 30);
        editor.putInt("ReceiveRecords", 25);

        editor.remove("Nick");
        editor.remove("Password");
        editor.remove("LimitRecordCount");
        editor.remove("LimitRecordMilliseconds");

        editor.remove("LineColor");
        editor.remove("LineWidth");
        editor.remove("ErazeWidth");

        editor.remove("BackgroundColor");

        editor.commit();
    }

    /**
     * Each single-key setter opens its own editor and commits at once, so many calls in a row mean
     * many synchronous writes.
     */
    public void SetStorageEditBoolean(String name, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(DEFAULT_PREFERENCE_NAME,
                MODE_PRIVATE).edit();

        editor.putBoolean(name, value);

        editor.commit();
    }

    public void SetStorageEditInt(String name, int value) {
        SharedPreferences.Editor editor = getSharedPreferences(DEFAULT_PREFERENCE_NAME,
                MODE_PRIVATE).edit();

        editor.putInt(name, value);

        editor.commit();
    }

    public void SetStorageEditLong(String name, long value) {
        SharedPreferences.Editor editor = getSharedPreferences(DEFAULT_PREFERENCE_NAME,
                MODE_PRIVATE).edit();

        editor.putLong(name, value);

        editor.commit();
    }

    public void SetStorageEditString(String name, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(DEFAULT_PREFERENCE_NAME,
                MODE_PRIVATE).edit();

        editor.putString(name, value);

        editor.commit();
    }

    /**
     * The argument is relative to the storage root; the resolved directory and everything inside
     * it are deleted.
     */
    public static void deleteDirecotory(String path) {
        path = BasicApplication.getStorageFilename(path);
        DeleteRecursive(path);
    }

    /**
     * Empties the resolved directory but keeps the directory itself; subdirectories are removed
     * through DeleteRecursive.
     */
    public static void ClearFolder(String path) {
        path = BasicApplication.getStorageFilename(path);

        File threadFile = new File(path);

        if (!threadFile.exists())
            return;

        File[] threadFolder = threadFile.listFiles();

        for (int i = 0; i < threadFolder.length; i++) {
            if (threadFolder[i].isDirectory()) {
                String deletePath = threadFolder[i].getPath();

                DeleteRecursive(deletePath);
            } else
                threadFolder[i].delete();
        }
    }

    /**
     * Takes a full path with no storage mapping. Children are deleted depth-first because
     * File.delete fails on a non-empty directory, and any failed delete is skipped silently.
     */
    public static void DeleteRecursive(String path) {
        File threadFile = new File(path);

        if (!threadFile.exists())
            return;

        Log.d("#############", String.format("onDelte EXISTS %s", path));

        File[] threadFolder = threadFile.listFiles();

        for (int i = 0; i < threadFolder.length; i++) {
            if (threadFolder[i].isDirectory()) {
                String deletePath = threadFolder[i].getPath();

                DeleteRecursive(deletePath);
            } else
                threadFolder[i].delete();
        }

        threadFile.delete();
    }

    /**
     * When isPathname is true the path is used as given; otherwise it is resolved under the
     * storage root first. A missing file returns quietly in both cases.
     */
    public static void deleteFilename(String path, boolean isPathname) {
        if (isPathname) {
            Log.d(".............", String.format("deleteFilename %s", path));

            File threadFile = new File(path);

            if (!threadFile.exists())
                return;

            threadFile.delete();
        } else {
            String storageFilename = BasicApplication.getStorageFilename(path);

            Log.d(".............", String.format("deleteFilename %s -> %s", path, storageFilename));

            File threadFile = new File(storageFilename);

            if (!threadFile.exists())
                return;

            threadFile.delete();
        }
    }

    /**
     * Makes sure each parent exists by recursing on the text before the last '/'. For "/a/b/c" it
     * checks "/a/b", then "/a"; there the slash index is 0, so if "/a" is missing it returns
     * false. A path with no slash fails unless it already exists.
     */
    public static boolean setDirecotory(String path) {
        Log.d("...........", String.format("setDirecotory %s", path));

        File file = new File(path);
        if (file.exists()) {
            Log.d("...........", String.format("setDirecotory EXIST %s", path));
            return true;
        }

        int i = path.lastIndexOf('/');
        if (i <= 0) {
            Log.d("...........", String.format("...setDirecotory POSITION (%d) %s", i, path));

            return false;
        }

        String tmpPath = path.substring(0, i);

        File fileSub = new File(tmpPath);

        if (!fileSub.exists()) {
            if (!setDirecotory(tmpPath)) {
                Log.d("...........", String.format("...setDirecotory RETURN (%d) %s", i, path));

                return false;
            }
        }

        // If mkdirs fails, the result becomes whether the storage root itself could be created,
        // not whether path was.
        boolean result = file.mkdirs();
        if (!result) {
            File fileRoot = new File(getStorageFilename(null));
            result = fileRoot.mkdirs();
        }

        Log.d("...........", String.format("...setDirecotory MAKE (%s) %s", result ? "TRUE" : "FALSE", path));

        return result;
    }

    /**
     * Resolves path under the storage root, then creates it and any missing parents.
     */
    public static boolean setStorageDirecotory(String path) {
        Log.d("...........", String.format("setDirecotory %s", path));

        return setDirecotory(BasicApplication.getStorageFilename(path));
    }

    /**
     * Defaults here match the field initializers, except DisplayBackgroundColor, which defaults to
     * 0 instead of the parsed black value.
     */
    public void GetStorageSetting() {
        Log.d("............", String.format("GetStorageSetting : %s", CommonVariables.DEFAULT_PREFERENCE_NAME));

        SharedPreferences prefs = getSharedPreferences(DEFAULT_PREFERENCE_NAME,
                MODE_PRIVATE);

        m_szRestUrl = prefs.getString("RestUrl", getString(StringResources.rest_url));
        // The stored URL is used only when m_szUrl is still empty, so a URL already taken from
        // setAuthRecord is not replaced.
        if (StringUtils.isEmpty(m_szUrl))
            m_szUrl = prefs.getString("Url", getString(StringResources.home_url));

        CommonVariables.m_szNickName = prefs.getString("Nick", null);
        m_bInitialCheck = prefs.getBoolean("InitialCheck", true);
        m_nNotifyMinutes = prefs.getInt("NotifyMinutes", 30);
        m_nReceiveRecords = prefs.getInt("ReceiveRecords", 25);
        // A missing "SyncDate" gives a Date of 0 ms, which is the epoch.
        m_dtLastSync = new Date(prefs.getLong("SyncDate", 0));

        m_dtAsyncNavigate = new Date(prefs.getLong("AsyncNavigate", 0));

        nLimitRecordCount = prefs.getInt("LimitRecordCount", 100);
        nLimitRecordMilliseconds = prefs.getInt("LimitRecordMilliseconds", 15 * 60 * 1000);

        nLineColor = prefs.getInt("LineColor", Color.parseColor("#000000"));
        nLineWidth = prefs.getInt("LineWidth", 5);
        nErazeWidth = prefs.getInt("ErazeWidth", 48);
        CommonVariables.nStylusType = prefs.getInt("StylusType", 0);
        CommonVariables.nBackgroundColor = prefs.getInt("BackgroundColor", Color.parseColor("#FFFFFF"));

        Log.d("---------------", String.format("..GetStorageSetting.. BackgroundColor %d %d", CommonVariables.nBackgroundColor, CommonVariables.nStylusType));

        m_nBackgroundImageType = prefs.getInt("BackgroundImageType", 1080);
        m_nTemporaryAction = prefs.getInt("TemporaryAction", 1);

        m_nVideoScreenType = prefs.getInt("VideoScreenType", 1);
        m_nVideoBackgroundType = prefs.getInt("VideoBackgroundType", 0);
        m_nDisplayBackgroundColor = prefs.getInt("DisplayBackgroundColor", 0);
        m_nVideoFrameRate = prefs.getInt("VideoFrameRate", 10);
        m_nVideoPageWaitMilliseconds = prefs.getInt("VideoPageWaitMilliseconds", 1000);
        m_nVideoCaptureOrientation = prefs.getInt("VideoCaptureOrientation", 0);

        Log.d("...........", String.format("SET nLimitRecordCount WIDTH %d", nLimitRecordCount));
        Log.d("...........", String.format("SET nLimitRecordMilliseconds WIDTH %d", nLimitRecordMilliseconds));
        Log.d("...........", String.format("SET nLineColor WIDTH %d", nLineColor));
        Log.d("...........", String.format("SET nLineWidth WIDTH %d", nLineWidth));
        Log.d("...........", String.format("SET nErazeWidth WIDTH %d", nErazeWidth));
    }

    /**
     * 0x1000000 is 16,777,216, above any 24-bit value.
     */
    public static final int VIDEO_MAKE_COMPLETE = 0x1000000;

    public static int nMaximumPages = 100;

    public static int nStylusType = 0;
    public static int nBackgroundColor = Color.parseColor("#FFFFFF");

    public int m_nBackgroundImageType = 1080;

    /**
     * 16384 is 0x4000, a single bit.
     */
    public static final int HIDDEN_RECORD = 16384;

    /**
     * Static and replaced in each onCreate, so code that reads it before the Application is
     * created sees null.
     */
    public static SyncState RestDataSync = null;
    public RecordDatabase dbBulletinRecord = null;

    public static com.google.api.services.drive.Drive serviceDrive = null;
    public static boolean saveConfirmSupport = false;

    /**
     * super.onCreate runs first; the sound manager then loads its sounds with the base context.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("CREATE", "--------------------");

        RestDataSync = new SyncState();
        mSoundManager = new SoundManager();
        mSoundManager.initSounds(this.getBaseContext());
    }

    /**
     * Saves the settings, so the same m_bInitialCheck gate applies here.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        SetStorageSetting();
        Log.d("TERMINATE", "--------------------");
    }

    public SoundManager mSoundManager;

    /**
     * An empty value means reset to the rest_url resource. No write happens when the new value
     * equals the current one; otherwise the field and the "RestUrl" key are updated together.
     */
    public void setRestMasterUrl(String value) {
        if (StringUtils.isEmpty(value)) {
            if (StringUtils.isEqualOrBothEmpty(this.m_szRestUrl, getString(StringResources.rest_url)))
                return;

            value = getString(StringResources.rest_url);
        } else if (StringUtils.isEqualOrBothEmpty(value, this.m_szRestUrl))
            return;

        this.m_szRestUrl = value;
        SetStorageEditString("RestUrl", value);
    }

    public String getRestMasterUrl() {
        return this.m_szRestUrl;
    }

    /**
     * Only reports m_bInitialCheck, which is set from preferences and defaults to true.
     */
    public boolean IsInitialized() {
        if (!m_bInitialCheck)
            return false;

        return true;
    }

    /**
     * Online means an auth record exists and its host is non-empty; after setAuthRecord(null) the
     * empty record decides the result.
     */
    public boolean IsOnline() {
        Log.d("........", String.format("IsOnline : %s", m_szNickName));
        return !((authRecord == null) || StringUtils.isEmpty(authRecord.host));
    }

    /**
     * A positive organization id selects the tenant URL; zero or a negative id uses the plain
     * service URL.
     */
    public String getServiceUrl(String serviceName) {
        if (authRecord == null)
            return null;
        int organizeId = authRecord.organization;
        if (organizeId > 0)
            return authRecord.resolveRestUrl(serviceName, organizeId);

        return authRecord.getRestUrl(serviceName);
    }

    /**
     * Unlike the one-argument overload, isTenant forces resolveRestUrl even when the organization
     * id is zero.
     */
    public String getServiceUrl(String serviceName, boolean isTenant) {
        if (authRecord == null)
            return null;
        if (isTenant)
            return authRecord.resolveRestUrl(serviceName, authRecord.organization);
        return authRecord.getRestUrl(serviceName);
    }

    public AuthRecord getAuthRecord() {
        return this.authRecord;
    }

    /**
     * Non-tenant requests pass organization 0 to getAuthHeader; this returns null when there is no
     * record.
     */
    public String GetAuthParam(String serviceString, boolean isTenant) {
        if (this.authRecord == null)
            return null;
        int organizeId = isTenant ? authRecord.organization : 0;
        return this.authRecord.getAuthHeader(serviceString, organizeId);
    }

    /**
     * Returns false and changes nothing when no auth record has been set yet.
     */
    public boolean SetConnectPoint(String authUrl, String providerName, String syncUsername, String authRealm) {
        if (this.authRecord == null)
            return false;

        this.authRecord.configure(authUrl, providerName, syncUsername, authRealm);
        return true;
    }

    /**
     * With no record, it returns fresh settings that hold only the trace_url address and the
     * requested key. Otherwise the found settings get m_szRestUrl whenever their own URL is empty.
     */
    public ServiceSettings GetServiceLoginInfo(String serviceKey, boolean isTenant) {
        if (this.authRecord == null) {
            ServiceSettings hInfo = new ServiceSettings();
            hInfo.url = getString(StringResources.trace_url);
            hInfo.provider = null;
            hInfo.host = null;
            hInfo.password = null;
            hInfo.accountName = null;
            hInfo.realm = null;
            hInfo.pushToken = null;
            hInfo.serviceKey = serviceKey;
            hInfo.licenceToken = null;
            hInfo.driverToken = null;

            return hInfo;
        }

        Log.d("..........", String.format("RESTURL SERVICE RECORD (getServiceRecord): %s (%s) -> %d %d", serviceKey, isTenant ? "TRUE" : "FALSE", isTenant ? authRecord.organization : 0, authRecord.organization));

        ServiceSettings hInfo = authRecord.findSettings(serviceKey, isTenant ? authRecord.organization : 0);
        if (StringUtils.isEmpty(hInfo.url))
            hInfo.url = m_szRestUrl;

        return hInfo;
    }

    public String getMailAddress(String userId) {
        if (StringUtils.isEmpty(userId))
            return userId;
        if (userId.indexOf('@') > 0)
            return userId;
        return String.format("%s@%s", userId, this.m_szDomain);
    }

    /**
     * notsyncs is not read. m_szUrl changes only when the default service has a non-empty restUrl,
     * so otherwise it keeps its previous value.
     */
    public void setAuthRecord(AuthRecord value, boolean notsyncs) {
        Log.d("---------------", String.format("..setAuthRecord.. CommonVariables %s", CommonVariables.DEFAULT_SERVICENAME));

        authRecord = value;

        if (value != null) {
            m_szNickName = value.host;
            m_szFullName = value.accountName;

            Log.d("---------------", String.format("..setAuthRecord.. SZURL %s", m_szUrl));

            ServiceRecord serviceRecord = value.findService(DEFAULT_SERVICENAME);
            if (serviceRecord != null && !StringUtils.isEmpty(serviceRecord.restUrl))
                m_szUrl = serviceRecord.restUrl;

            Log.d("---------------", String.format("..setAuthRecord.. SZURL %s", m_szUrl));
        } else {
            authRecord = new AuthRecord();
            m_szNickName = null;
            m_szFullName = null;
        }
    }

    /**
     * Returns the ordinal of REQUEST as the default, so reordering AssignStatus changes this value.
     */
    public int getMemberAssign() {
        return authRecord == null ? AssignStatus.REQUEST.ordinal() : authRecord.assign;
    }

    /**
     * 0 means no auth record is set.
     */
    public long getMemberID() {
        return authRecord == null ? 0 : authRecord.memberId;
    }

    /**
     * The seconds are stored as milliseconds in nLimitRecordMilliseconds. It is persisted only by
     * a later SetStorageSetting.
     */
    public void setVoiceRecordTime(int nSecond) {
        // For example, 60 seconds becomes 60,000 ms. The int product overflows above 2,147,483
        // seconds.
        nLimitRecordMilliseconds = nSecond * 1000;
    }

    /**
     * The index wraps around the 14 colours, so 15 % 14 = 1 gives magenta. The index must not be
     * negative, since Java's % keeps the sign of the left operand.
     */
    public int getDefaultColor(int index) {
        int[] colors = {
                Color.YELLOW,
                Color.MAGENTA,
                Color.RED,
                0xFFC0C0C0,
                0xFF808080,
                0xFF808000,
                0xFF800080,
                0xFF800000,
                0xFF00FFFF,
                0xFF00FF00,
                0xFF008080,
                0xFF008000,
                0xFF0000FF,
                0xFF000080};

        index = index % colors.length;
        return colors[index];
    }

    /**
     * The display name is the full name, or the nick when the full name is empty; the address is
     * always built from the nick through getMailAddress.
     */
    public Recipient getFrom() {
        Recipient recipient = new Recipient();
        recipient.recipientType = AddressKind.FROM;

        recipient.displayName = StringUtils.isEmpty(m_szFullName)
                ? m_szNickName
                : m_szFullName;

        recipient.emailAddress = getMailAddress(m_szNickName);

        return recipient;
    }
}
