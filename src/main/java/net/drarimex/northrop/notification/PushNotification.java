package net.drarimex.northrop.notification;

/**
 * The content of a received push message, kept on App until MainActivity acts on it. msgType is
 * one of FLASH, HTML, URL or FILE.
 */
public class PushNotification {

    private String msgType;
    private String url;
    private String title;
    private String msg;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
