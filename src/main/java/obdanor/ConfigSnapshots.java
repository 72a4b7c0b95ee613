package obdanor;

import com.vainbot.api.ScriptConfiguration;

import java.util.Map;

/** Captures a script's default configuration in the forms that a running script reports. */
final class ConfigSnapshots {
    private ConfigSnapshots() {
    }

    static Snapshot capture(Map<String, String> defaultConfig) {
        Map<String, String> copy = Map.copyOf(defaultConfig);
        // Both views share one immutable copy, so later changes to the script's own map reach
        // neither of them.
        return new Snapshot(copy, new ScriptConfiguration(copy));
    }

    record Snapshot(Map<String, String> defaultConfig, ScriptConfiguration configuration) {
    }
}
