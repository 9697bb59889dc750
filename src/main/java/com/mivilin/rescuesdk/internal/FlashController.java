/*
 * Interface to switch the flash on or off, observe changes and query state.
 */
package com.mivilin.rescuesdk.internal;

public interface FlashController {
    void flashOn();
    void flashOff();
    void setListener(FlashListener listener);
    boolean isFlashOn();
}
