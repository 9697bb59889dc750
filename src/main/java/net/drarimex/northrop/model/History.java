package net.drarimex.northrop.model;

import java.io.Serializable;

/**
 * One entry of the contact history, parsed by Gson from GetHistoryOneContact. It travels between
 * screens as a Serializable extra, so it must not also be Parcelable (putExtra would be
 * ambiguous). Field names are the JSON names.
 */
public class History implements Serializable {

    private String id;
    private String genesysRequestID;
    private String status;
    private String actionType;
    private String subject;
    private String target;
    private String requestDateTime;
    private String deviceDatetime;
    private String phone;
    private String email;
    private String location;

    public String getId() {
        return id;
    }

    public String getGenesysRequestID() {
        return genesysRequestID;
    }

    public String getStatus() {
        return status;
    }

    public String getActionType() {
        return actionType;
    }

    public String getSubject() {
        return subject;
    }

    public String getTarget() {
        return target;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    public String getRequestDateTime() {
        return requestDateTime;
    }

    /**
     * An absent value reads as "", since callers test it with isEmpty().
     */
    public String getDeviceDatetime() {
        return deviceDatetime == null ? "" : deviceDatetime;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getLocation() {
        return location;
    }
}
