package com.mivilin.rescuesdk.api.session.config;

/**
 * What a session connects with: the PIN code the technician gave the user.
 */
public class SessionConfig {

    private final String pinCode;

    private SessionConfig(String pinCode) {
        this.pinCode = pinCode;
    }

    public static SessionConfig createWithPinCode(String pinCode) {
        return new SessionConfig(pinCode);
    }

    public String getPinCode() {
        return pinCode;
    }
}
