package app.auth;

import android.os.Handler;
import android.util.Log;

import app.file.CipherUtils;
import app.util.RequestType;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.util.DateUtil;
import activesync.settings.SettingType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Requests the authentication settings and parses the response.
 */
public class AuthSyncClient extends RestSyncClient {

    private String rowKey;

    public AuthSyncClient(Handler handler) {
        super(handler);

    }


    protected SettingType settingType = SettingType.NONE;

    protected enum ResponseStatus {
        NONE,
        SUCCESS,
        PROTOCOL_ERROR,
        ACCESS_DENIED,
        SERVICE_UNABAILABLE,
        INVALID_ARGUMENTS,
        CONFLICT_ARGUMENTS,
        DENIED_POLICY
    }

    @Override
    public void FileDelete(String uri) {

        super.FileDelete(uri);
    }

    /**
     * read from the file.
     */
    @Override
    public void FileReader(String uri, RequestType nRequestType) {

        String strLine = "", strException = null;
        StringBuilder builder = new StringBuilder();
        FileReader filereader;
        File file = null;

        file = new File(uri);

        this.m_nRequestType = nRequestType;
        this.m_nResponseCode = HttpURLConnection.HTTP_OK;

        try {

            filereader = new FileReader(file);
            BufferedReader reader = new BufferedReader(filereader);

            while ((strLine = reader.readLine()) != null) {

                builder.append(strLine);
            }

        } catch (FileNotFoundException e) {

            strException = e.getMessage();
            Log.d("#############", String.format("FileNotFoundException IOException %s -> %s", uri, e.getMessage()));

        } catch (IOException e) {

            Log.d("#############", String.format("FileReader IOException %s -> %s", uri, e.getMessage()));
            strException = e.getMessage();
        }


        strLine = builder.toString();
        if (StringUtils.isEmpty(strLine)) {

            strException = StringUtils.isEmpty(strException) ? "Unknown error" : strException;
            ExceptionMessage(0, strException);
            return;
        }

        Log.d("..........", String.format("ROW KEY %s", StringUtils.isEmpty(rowKey) ? "unset" : "set"));

        if (!StringUtils.isEmpty(rowKey)) {

            try {

                strLine = CipherUtils.decrypt(rowKey, strLine);

            } catch (Exception e) {
                e.printStackTrace();
            }


            Log.d("..........", String.format("ROW KEY DESCRIPT %d", strLine == null ? 0 : strLine.length()));
        }


        Log.d("........", String.format("STREAMER READ -> %d", strLine == null ? 0 : strLine.length()));


        RequestReady();
        ResponseReader(strLine);
        RequestRelease();
    }


    @Override
    protected void Filesave(String uri, String data) {

        File file = null;

        file = new File(uri);

        if (!file.exists()) {

            try {
                file.createNewFile();

            } catch (IOException e) {

                Log.d("#############", String.format("Filesave IOException %s", uri));
                return;
            }
        }

        Log.d("........", String.format("STREAMER SAVE -> %d", data == null ? 0 : data.length()));


        Log.d("..........", String.format("ROW KEY %s", StringUtils.isEmpty(rowKey) ? "unset" : "set"));

        if (!StringUtils.isEmpty(rowKey)) {

            try {

                data = CipherUtils.encrypt(rowKey, data);

            } catch (Exception e) {
                e.printStackTrace();
            }


            Log.d("..........", String.format("ROW KEY ENCRIPT %s", data));
        }


        try {

            FileWriter filewriter = new FileWriter(file);

            filewriter.write(data);
            filewriter.close();

        } catch (IOException e) {

            Log.d("#############", String.format("Filesave IOException %s", uri));
        }
    }


    @Override
    protected SyncRecord GetRecord(Element element) {

        ServiceRecord record = new ServiceRecord();
        Element node = null;


        record.m_key = GetSyncKey(element);


        if ((node = GetElement(element, "ServiceName")) != null) {

            record.serviceName = GetElementValue(node);
        }

        if ((node = GetElement(element, "ServiceType")) != null) {

            record.serviceType = Integer.parseInt(GetElementValue(node));
        }

        if ((node = GetElement(element, "ServiceOption")) != null) {

            record.serviceOption = Integer.parseInt(GetElementValue(node));
        }

        if ((node = GetElement(element, "ServiceAssign")) != null) {

            record.serviceAssign = Integer.parseInt(GetElementValue(node));
        }

        if ((node = GetElement(element, "OrganizeID")) != null) {

            record.organizeId = Integer.parseInt(GetElementValue(node));
        }

        if ((node = GetElement(element, "PushStatus")) != null) {

            record.pushStatus = Integer.parseInt(GetElementValue(node));
        }

        if ((node = GetElement(element, "RestUrl")) != null) {

            record.restUrl = GetElementValue(node);
        }

        if ((node = GetElement(element, "HtmlUrl")) != null) {

            record.htmlUrl = GetElementValue(node);
        }

        if ((node = GetElement(element, "Version")) != null) {

            record.version = GetElementValue(node);
        }

        Log.d("...............", String.format("Authentication ServiceName %s", record.serviceName));
        Log.d("...............", String.format("Authentication RestUrl %s", record.restUrl));
        Log.d("...............", String.format("Authentication HtmlUrl %s", record.htmlUrl));


        return record;
    }


    protected SettingType SettingType(Element element) {

        SettingType getType = SettingType.NONE;
        Element node = null;


        if ((node = GetElement(element, "Authentication")) != null) {

            getType = SettingType.AUTHENTICATION;
        }


        return getType;
    }


    @Override
    protected void ResponseRecordStatus(Element element) {

        Element node = null;


        if (element == null) return;
        if (!GetNodeCompare(element, "Settings", false)) return;


        if ((node = GetElement(element, "Status")) != null) {

            m_nStatus = GetElementInteger(node, 0);
        }

        settingType = SettingType(element);
        switch (settingType) {

            case AUTHENTICATION: {
                node = (Element) element.getLastChild();
                handleAuthentication(node, m_nStatus);
            }

            break;

            default:

                m_nStatus = ResponseStatus.SERVICE_UNABAILABLE.ordinal();
                break;
        }

    }


    private boolean handleAuthentication(Element child
            , int status) {

        boolean bStatus = false;
        Element node = null;
        AuthRecord record = null;


        if (status != ResponseStatus.SUCCESS.ordinal()) return bStatus;
        if (restHander == null) return bStatus;


        // a missing element fails here
        child.getNodeName();

        record = new AuthRecord();
        record.nSyncType = m_nActionSync;

        record.m_key.status = status;


        if (!GetNodeCompare(child, "Authentication", false)) return bStatus;
        Element element = (Element) child.getFirstChild();

        element.getNodeName();

        if (!GetNodeCompare(element, "Get", false)) return bStatus;


        if ((node = GetElement(element, "Status")) != null) {

            record.m_key.status = GetElementInteger(node, 0);
        }

        if ((node = GetElement(element, "Services")) != null) {

            NodeList services = node.getElementsByTagName("Service");
            for (int nPos = 0; nPos < services.getLength(); nPos++) {

                Node svc = services.item(nPos);
                ServiceRecord serviceRecord = (ServiceRecord) GetRecord((Element) svc);

                record.services.add(serviceRecord);
            }
        }

        if ((node = GetElement(element, "Name")) != null) {

            record.accountName = GetElementValue(node);
        }

        if ((node = GetElement(element, "MemberID")) != null) {

            record.memberId = GetElementInteger(node, 0);
        }

        if ((node = GetElement(element, "MasterType")) != null) {

            record.masterType = GetElementInteger(node, 0);
        }

        if ((node = GetElement(element, "MasterOption")) != null) {

            record.masterOption = GetElementInteger(node, 0);
        }

        if ((node = GetElement(element, "Organization")) != null) {

            record.organization = GetElementInteger(node, 0);
        }

        if ((node = GetElement(element, "Assign")) != null) {

            record.assign = GetElementInteger(node, 0);
        }

        if ((node = GetElement(element, "ImageSync")) != null) {

            record.imageSync = GetElementInteger(node, 0);
        }

        if ((node = GetElement(element, "Privilege")) != null) {

            record.privilege = GetElementInteger(node, 0);
        }

        if ((node = GetElement(element, "PushToken")) != null) {

            record.pushToken = GetElementValue(node);
        }

        if ((node = GetElement(element, "LicenceToken")) != null) {

            record.licenceToken = GetElementValue(node);
        }

        if ((node = GetElement(element, "DriverToken")) != null) {

            record.driverToken = GetElementValue(node);
        }

        if ((node = GetElement(element, "AndroidVersionCode")) != null) {

            record.androidVersionCode = GetElementValue(node);
        }

        if ((node = GetElement(element, "ServiceVersion")) != null) {

            record.serviceVersion = GetElementValue(node);
        }

        if ((node = GetElement(element, "Create")) != null) {

            record.created = DateUtil.parseDate(GetElementValue(node), "yyyyMMdd'T'HHmmss'Z'");
        }

        if ((node = GetElement(element, "Revision")) != null) {

            record.revision = DateUtil.parseDate(GetElementValue(node), "yyyyMMdd'T'HHmmss'Z'");
        }

        Log.d("...............", String.format("Authentication PushToken %s", record.pushToken));


        TransactionRecord(record, record.nSyncType);
        bStatus = true;

        return bStatus;
    }

    protected String buildAuthRequest() {

        StringBuilder authString = new StringBuilder(1024);

        authString.append("<?xml version=\"1.0\"?>");

        authString.append("<Settings>");
        authString.append("<Authentication>");
        authString.append("<Get/>");
        authString.append("</Authentication>");
        authString.append("</Settings>");

        return authString.toString();
    }


    public void postAuthentication() {

        m_nRequestType = RequestType.RESPONSE_STATUS;
        Log.d("...........", String.format("PostAuthentication -> %s", "1"));

        RequestRecord(GetConnectUrl("Settings"), "POST", buildAuthRequest(), SyncAction.SYNC_EXISTS);
    }

    public void saveFile(String uri, String tempFile) {

        Filesave(uri, tempFile);
    }

    public void logRowKey(String rowKey) {

        Log.d("..........", String.format("ROW KEY %s", StringUtils.isEmpty(rowKey) ? "unset" : "set"));
    }
}
