/*
 * Interface that returns the session feature set from the media client library.
 */
package com.mivilin.rescuesdk.internal;

import com.mivilin.mediaclientlibjava.SessionFeatures;

public interface FeaturesProvider {

    SessionFeatures getFeatures();

}
