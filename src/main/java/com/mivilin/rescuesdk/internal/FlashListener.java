package com.mivilin.rescuesdk.internal;

/**
 * Told when the flash is switched on or off.
 */
public interface FlashListener {
    void onFlashOn();

    void onFlashOff();
}
