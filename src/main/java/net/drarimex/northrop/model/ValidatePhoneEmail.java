package net.drarimex.northrop.model;

/**
 * Reply of ValidatePhoneEmail: status "OK" (password login) or "SSO" with the SSO code. ssoCode is
 * null unless the status is "SSO". Field names are the JSON names.
 */
public class ValidatePhoneEmail {

    private String status;
    private String ssoCode;

    public String getStatus() {
        return status;
    }

    public String getSsoCode() {
        return ssoCode;
    }
}
