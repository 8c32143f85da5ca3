package app.auth;

import android.content.SharedPreferences;
import android.util.Log;

import activesync.contacts.Contact;
import activesync.folder.SyncConstants;
import activesync.folder.SyncStates;
import app.file.BasicCredentials;
import app.util.CustomBase64;
import app.util.DateUtil;
import app.util.FolderKey;
import app.util.StringUtils;
import app.util.SyncRecord;

import java.util.ArrayList;
import java.util.Date;

/**
 * Authentication record of an account with the services it may use.
 */
public class AuthRecord extends SyncRecord {

    public String serviceType;
    public String host;
    private String password;    // stored encoded
    public String serviceName;
    public String endpoint;
    public String realm;
    public String accountName;
    public long memberId = 0;
    public int imageSync = 0;
    public int privilege = PrivilegeLevel.GENERAL.ordinal();
    public int masterType = SyncStates.stateNone;
    public int masterOption = SyncStates.stateNone;
    public int organization = 0;
    public int assign = AssignStatus.REQUEST.ordinal();
    public String pushToken;
    public String androidVersionCode;
    public String serviceVersion;
    public String driverToken;
    public String licenceToken;
    public Date created;
    public Date revision;

    public ArrayList<ServiceRecord> services;
    private String fallbackName = null;
    private int fallbackLevel = 0;


    protected ServiceSettings settings;


    public AuthRecord() {
        m_key = new FolderKey();

        services = new ArrayList<ServiceRecord>();
        settings = new ServiceSettings();
    }


    public AuthRecord copy() {
        AuthRecord record = new AuthRecord();

        record.m_key.copyFrom(m_key);
        record.nSyncType = nSyncType;

        record.serviceName = this.serviceName;
        record.serviceType = this.serviceType;
        record.endpoint = this.endpoint;
        record.realm = this.realm;
        record.driverToken = this.driverToken;
        record.licenceToken = this.licenceToken;

        record.accountName = this.accountName;
        record.host = this.host;
        record.password = this.password;

        record.memberId = this.memberId;
        record.imageSync = this.imageSync;
        record.privilege = this.privilege;
        record.assign = this.assign;

        record.masterType = this.masterType;
        record.masterOption = this.masterOption;
        record.organization = this.organization;

        record.pushToken = this.pushToken;
        record.androidVersionCode = this.androidVersionCode;
        record.serviceVersion = this.serviceVersion;

        record.created = this.created;
        record.revision = this.revision;

        record.services = copyServices();

        return record;
    }


    public ArrayList<ServiceRecord> copyServices() {

        ArrayList<ServiceRecord> serviceRecords = new ArrayList<ServiceRecord>();

        for (ServiceRecord serviceRecord : services) {

            serviceRecords.add(serviceRecord.duplicate());
        }

        return serviceRecords;
    }

    public boolean meetsLevel(int level) {

        return masterOption >= level;
    }


    public boolean HasOption(int option) {

        return (masterOption & option) != 0;
    }

    public void configure(String authUrl, String providerName, String syncUsername, String authRealm) {


        endpoint = authUrl;

        settings.url = authUrl;
        settings.provider = StringUtils.isEmpty(providerName) ? "RestSyncWare" : providerName;
        settings.host = host;
        settings.password = password;

        settings.accountName = syncUsername;
        settings.realm = authRealm;

        settings.pushToken = null;
        settings.serviceKey = null;
        settings.licenceToken = null;
        settings.driverToken = null;

    }


    public void setFallback(String serviceName, int serviceLevel) {

        fallbackName = serviceName;
        fallbackLevel = serviceLevel;
    }


    public Contact toSyncItem() {

        Contact item = new Contact();

        item.m_key.copyFrom(m_key);
        item.nSyncType = nSyncType;

        item.accountName = this.accountName;
        item.host = this.host;
        item.nickname = this.host;
        item.fullName = this.accountName;
        item.imageSync = this.imageSync;
        item.organization = String.valueOf(this.organization);
        item.purchaseDate = DateUtil.formatDate(this.revision, "yyyyMMdd'T'HHmmss'Z'");

        return item;
    }


    public ServiceSettings buildSettings(String serviceKey, ServiceRecord record) {

        ServiceSettings baseSettings = new ServiceSettings();

        if (record == null) {

            baseSettings.url = settings.url;
            baseSettings.password = settings.password;


            baseSettings.licenceToken = null;
            baseSettings.driverToken = null;
        } else {

            if (record.serviceOption == SyncStates.stateReady) {

                baseSettings.url = record.restUrl;
                baseSettings.password = settings.password;

            } else {

                baseSettings.url = record.restUrl;
            }

            baseSettings.licenceToken = licenceToken;
            baseSettings.driverToken = driverToken;
        }

        baseSettings.host = settings.host;
        baseSettings.provider = settings.provider;
        baseSettings.accountName = settings.accountName;
        baseSettings.realm = settings.realm;

        baseSettings.pushToken = settings.pushToken;

        baseSettings.serviceKey = serviceKey;


        return baseSettings;
    }


    public String getAuthHeader(String providerKey, int organizeId) {


        if (organizeId > 0)
            Log.d("..........", String.format("SERVICE RECORD (getAuthParam): %s -> %d", providerKey, organizeId));

        String retCode = "";
        ServiceSettings bindings = findSettings(providerKey, organizeId);

        if (bindings != null) {

            if (!StringUtils.isEmpty(bindings.password)) {

                // password bound to the service: basic credentials
                BasicCredentials cred = new BasicCredentials();
                retCode = String.format("Basic=%s", cred.encode(host, bindings.password));

            } else {

                // server level authentication credentials

                String domain = getDomainFromUser(host);

                retCode = String.format("%s%s%s",

                                StringUtils.isEmpty(domain) ? "" : String.format("Domain=%s&", domain),
                                StringUtils.isEmpty(bindings.driverToken) ? "" : String.format("Driver=%s&", bindings.driverToken),
                                StringUtils.isEmpty(bindings.licenceToken) ? "" : String.format("Licence=%s", bindings.licenceToken)

                );
            }

        } else {

            BasicCredentials cred = new BasicCredentials();
            retCode = String.format("Basic=%s", cred.encode(host, password));
        }

        return retCode;
    }


    protected String getDomainFromUser(String userName) {

        String domainPart = "";

        if (!StringUtils.isEmpty(userName)) {

            int divide = userName.indexOf('@');
            if (divide >= 0) {

                domainPart = userName.substring(divide + 1);
            }
        }

        return domainPart;
    }

    /**
     * Encodes the password for storage.
     */
    protected String encodePassword(String password) {

        if (StringUtils.isEmpty(password))
            return password;

        CustomBase64 base64 = new CustomBase64();

        return base64.encode(password);
    }

    public int indexOfPushed(int nSearch) {

        int nFind = -1;
        if (nSearch < 0) nSearch = 0;

        for (int nIndex = nSearch; nIndex < services.size(); nIndex++) {

            ServiceRecord record = services.get(nIndex);
            if (record.pushStatus == 1) {

                nFind = nIndex;
                break;
            }
        }

        return nFind;
    }

    public int countPushServices() {

        int nPushed = 0;

        for (int nSearch = 0; nSearch < services.size(); nSearch++) {

            ServiceRecord record = services.get(nSearch);
            if (record.pushStatus == 1)
                nPushed++;


            Log.d("........", String.format("SERVICE LIST PUSH %s %d (%d)", record.serviceName, nSearch, nPushed));
        }

        return nPushed;
    }


    /**
     * Finds a service by name; a record of the same organization ends the search.
     */
    public ServiceRecord getServiceRecord(String serviceName, int organizeId) {

        ServiceRecord findRecord = null;

        if (StringUtils.isEmpty(serviceName)) {

        } else {

            if (organizeId > 0)
                Log.d("..........", String.format("SERVICE RECORD (getServiceRecord): %s -> %d", serviceName, organizeId));

            for (int nSearch = 0; nSearch < services.size(); nSearch++) {

                ServiceRecord record = services.get(nSearch);


                if (record.organizeId > 0 && masterOption == SyncConstants.fourValue) {

                    findRecord = record;
                    break;
                }


                if (!StringUtils.isEmpty(record.serviceName) && serviceName.compareTo(record.serviceName) == 0) {


                    if (record.organizeId == organizeId) {

                        Log.d("..........", String.format("SERVICE RECORD BREAK: %s %s -> %d %d -> %s", record.serviceName, serviceName, record.organizeId, organizeId, record.restUrl));

                        findRecord = record;
                        break;
                    }

                    if (findRecord == null) {

                        findRecord = record;
                    }
                }


                if (organizeId > 0 && record.organizeId == organizeId) {


                    if (masterOption <= SyncConstants.threeValue) {

                        findRecord = record;
                    }
                }
            }

        }

        return findRecord;
    }


    public ServiceSettings findSettings(String serviceName, int organizeId) {

        ServiceSettings bindings = new ServiceSettings();

        ServiceRecord record = resolveService(serviceName, organizeId);

        if (record == null) {

            bindings.url = settings.url;
            bindings.password = settings.password;
            bindings.licenceToken = null;
            bindings.driverToken = null;
        } else {

            if (record.serviceOption == SyncStates.stateReady) {

                bindings.url = record.restUrl;
                bindings.password = settings.password;

            } else {

                bindings.url = record.restUrl;
            }

            bindings.licenceToken = licenceToken;
            bindings.driverToken = driverToken;
        }

        bindings.host = settings.host;
        bindings.provider = settings.provider;
        bindings.accountName = settings.accountName;
        bindings.realm = settings.realm;

        bindings.pushToken = settings.pushToken;

        bindings.serviceKey = serviceName;


        return bindings;
    }


    public ServiceRecord findService(String recordKey) {

        return resolveService(recordKey, 0);
    }


    public ServiceRecord resolveService(String recordKey, int organizeId) {

        if (StringUtils.isEmpty(recordKey))
            return null;


        ServiceRecord record = getServiceRecord(recordKey, organizeId);
        if (record == null) {

            if (!StringUtils.isEqualOrBothEmpty(recordKey, fallbackName) || organizeId != fallbackLevel) {

                record = getServiceRecord(fallbackName, fallbackLevel);
            }


            if (record == null && services.size() > 0) {

                record = services.get(0);
            }
        }

        return record;
    }


    public String getRestUrl(String serviceName) {

        return resolveRestUrl(serviceName, 0);
    }


    public String resolveRestUrl(String serviceName, int organizeId) {

        String restUrl = null;

        ServiceRecord record = getServiceRecord(serviceName, organizeId);

        if (record != null)
            restUrl = record.restUrl;

        if (StringUtils.isEmpty(restUrl)) {

            if (!StringUtils.isEqualOrBothEmpty(serviceName, fallbackName) || organizeId != fallbackLevel) {

                record = getServiceRecord(fallbackName, fallbackLevel);

                restUrl = record != null ? record.restUrl : null;
            }


            if (StringUtils.isEmpty(restUrl) && services.size() > 0) {

                restUrl = services.get(0).restUrl;
            }

        }


        return restUrl;
    }


    public String getRestUrlForOrganization(String serviceName, boolean useOrganization) {

        return resolveRestUrl(serviceName, useOrganization ? organization : 0);
    }


    public ArrayList<ServiceRecord> getServices() {

        return services;
    }


    public void savePassword(String password, SharedPreferences preferences) {

        SharedPreferences.Editor editor;


        if (preferences == null)
            return;

        editor = preferences.edit();

        if (!StringUtils.isEmpty(password)) {

            password = encodePassword(password);
            this.password = password;
            this.settings.password = password;
            editor.putString("Password", password);

        } else {

            editor.remove("Password");
        }

        editor.commit();
    }


    public void setHost(String host) {

        this.host = host;
    }


    public int findIndex(String enumType) {

        int nIndex = -1;
        return nIndex;
    }


    public void setPassword(String password) {

        password = encodePassword(password);
        this.password = password;

        if (this.settings != null) {

            settings.password = password;
        }
    }


    /**
     * Compares the server's Android version (androidVersionCode) with version, number by number:
     * negative when the server's is older, 0 when equal or when either is unknown.
     */
    public int compareVersion(String version) {
        if (androidVersionCode == null || androidVersionCode.isEmpty() || version == null || version.isEmpty())
            return 0;
        String[] a = androidVersionCode.split("\\."), b = version.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? StringUtils.parseIntOrZero(a[i]) : 0;
            int y = i < b.length ? StringUtils.parseIntOrZero(b[i]) : 0;
            if (x != y)
                return x < y ? -1 : 1;
        }
        return 0;
    }
}
