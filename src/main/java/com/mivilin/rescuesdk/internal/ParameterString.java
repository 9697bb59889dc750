package com.mivilin.rescuesdk.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters given as "key=value" lines, for example "InitialChatState=1\nLanguage=en". A line
 * without '=' is skipped; a repeated key keeps its last value.
 */
public class ParameterString {
    private final Map<String, String> values = new HashMap<>();

    public ParameterString(String params) {
        for (String line : params.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                values.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
    }

    /**
     * Returns the value for key, or null when the key is absent.
     */
    public String get(String key) {
        return values.get(key);
    }
}
