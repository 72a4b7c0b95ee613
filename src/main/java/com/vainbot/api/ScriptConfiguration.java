/*
 * Holds a script's configuration as an unmodifiable copy of the map it is given.
 */
package com.vainbot.api;

import java.util.Map;

/** A script's configuration values. */
public record ScriptConfiguration(Map<String, String> values) {
    public ScriptConfiguration {
        values = Map.copyOf(values);
    }
}
