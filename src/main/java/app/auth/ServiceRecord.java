package app.auth;

import app.util.FolderKey;
import app.util.SyncRecord;

public class ServiceRecord extends SyncRecord {

    public String serviceName;
    public String restUrl;
    public String htmlUrl;
    public String version;
    public int serviceType = 0;
    public int serviceOption = 0;
    public int serviceAssign = AssignStatus.REQUEST.ordinal();
    public int organizeId = 0;
    public int pushStatus = 0;


    public ServiceRecord() {

        m_key = new FolderKey();
    }

    public ServiceRecord duplicate() {

        ServiceRecord record = new ServiceRecord();


        record.m_key.copyFrom(m_key);
        record.nSyncType = nSyncType;


        record.serviceName = serviceName;
        record.serviceType = serviceType;
        record.serviceOption = serviceOption;
        record.serviceAssign = serviceAssign;
        record.organizeId = organizeId;
        record.pushStatus = pushStatus;
        record.restUrl = restUrl;
        record.htmlUrl = htmlUrl;
        record.version = version;


        return record;
    }

}
