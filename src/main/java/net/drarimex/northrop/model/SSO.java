/*
 * Holds one mutable record of six strings, id, SSOCode, SSOType, remoteEndPointUrl,
 * localCallBackUrl and lastUpdate, each null until its setter runs.
 */
package net.drarimex.northrop.model;

public class SSO {
	private String id;
	private String SSOCode;
	private String SSOType;
	/**
	 * Both URL fields are plain strings; nothing here checks that they form a valid URL.
	 */
	private String remoteEndPointUrl;
	private String localCallBackUrl;
	/**
	 * Kept as text, not a date type, so nothing here parses it or orders records by it.
	 */
	private String lastUpdate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSSOCode() {
		return SSOCode;
	}

	public void setSSOCode(String SSOCode) {
		this.SSOCode = SSOCode;
	}

	public String getSSOType() {
		return SSOType;
	}

	public void setSSOType(String SSOType) {
		this.SSOType = SSOType;
	}

	public String getRemoteEndPointUrl() {
		return remoteEndPointUrl;
	}

	public void setRemoteEndPointUrl(String remoteEndPointUrl) {
		this.remoteEndPointUrl = remoteEndPointUrl;
	}

	public String getLocalCallBackUrl() {
		return localCallBackUrl;
	}

	public void setLocalCallBackUrl(String localCallBackUrl) {
		this.localCallBackUrl = localCallBackUrl;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

}
