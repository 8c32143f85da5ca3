package app.file;

import app.util.Base64Strings;

/**
 * Basic credentials: user and password joined by a colon, in one line of Base64.
 */
public class BasicCredentials {
    public String encode(String user, String password) {
        return Base64Strings.encodeBase64NoWrap(user + ":" + password);
    }
}
