/*
 * Interface that accepts requests to freeze and unfreeze the video stream.
 */
package com.mivilin.rescuesdk.internal;

public interface FreezeControl {
    void freeze();
    void unfreeze();
}
