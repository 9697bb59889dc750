/*
 * Interface that supplies one float aspect ratio on each call.
 */
package com.mivilin.rescuesdk.internal;

public interface AspectRatioProvider {
    float getAspectRatio();
}
