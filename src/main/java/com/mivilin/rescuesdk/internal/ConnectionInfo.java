/*
 * Plain mutable holder for host, token, secure flag and label, with no checks.
 */
package com.mivilin.rescuesdk.internal;

public class ConnectionInfo {
    public String host;
    public String token;
    public boolean secure;
    public String label;
}
