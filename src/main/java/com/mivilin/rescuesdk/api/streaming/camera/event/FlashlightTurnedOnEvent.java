package com.mivilin.rescuesdk.api.streaming.camera.event;

/**
 * Sent when the camera's torch has been switched on.
 */
public class FlashlightTurnedOnEvent {
}
