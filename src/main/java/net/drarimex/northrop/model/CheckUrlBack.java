/*
 * Holds one string, urlBackend, set and read as is with no parsing or validation.
 */
package net.drarimex.northrop.model;

public class CheckUrlBack {
    private String urlBackend;

    public String getUrlBackend() {
        return urlBackend;
    }

    public void setUrlBackend(String urlBackend) {
        this.urlBackend = urlBackend;
    }
}
