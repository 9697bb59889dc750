/*
 * Marker interface with no members, implemented by protocol message types.
 */
package com.mivilin.rescuesdk.internal;

public interface ProtocolMessage {
}
