/*
 * Callback interface that receives text through its single onText method.
 */
package com.mivilin.rescuesdk.internal;

public interface TextSink {
    void onText(String text);
}
