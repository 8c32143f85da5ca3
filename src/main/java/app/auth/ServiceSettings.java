package app.auth;

public class ServiceSettings {

    public String url;
    public String host;
    public String password;
    public String accountName;
    public String provider;
    public String realm;
    public String pushToken;
    public String serviceKey;
    public String licenceToken;
    public String driverToken;
    public int option;


    public ServiceSettings() {

    }

    public ServiceSettings duplicate() {

        ServiceSettings settings = new ServiceSettings();


        settings.url = this.url;
        settings.provider = this.provider;
        settings.host = this.host;
        settings.password = this.password;

        settings.accountName = this.accountName;
        settings.realm = this.realm;

        settings.pushToken = this.pushToken;
        settings.serviceKey = this.serviceKey;

        settings.licenceToken = this.licenceToken;
        settings.driverToken = this.driverToken;
        settings.option = this.option;


        return settings;
    }


}
