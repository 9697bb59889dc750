/*
 * Checked exception for protocol errors. Every constructor funnels into the two-argument one,
 * passing null for any message or cause left out.
 */
package com.mivilin.rescuesdk.internal;

public class ProtocolException extends Exception {
        public ProtocolException() {
            this(null, null);
        }

        public ProtocolException(String message) {
            this(message, null);
        }

        public ProtocolException(Throwable cause) {
            this(null, cause);
        }

        public ProtocolException(String message, Throwable cause) {
            super(message, cause);
        }
}
