/*
 * Holds a conversation's id and selfUri strings behind plain getters and setters, with no
 * validation.
 */
package net.drarimex.northrop.pojos;

public class Conversation {
	
	private String id;
	private String selfUri;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSelfUri() {
		return selfUri;
	}
	public void setSelfUri(String selfUri) {
		this.selfUri = selfUri;
	}
}
