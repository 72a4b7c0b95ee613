package obdanor;

import com.vainbot.api.BotScript;
import com.vainbot.api.ScriptConfiguration;
import com.vainbot.api.ScriptManifest;

import java.util.Map;
import java.util.function.Supplier;

/** A started development script: its runtime metadata, and the factory of its scripts. */
public record ScriptSession(
        ScriptManifest manifest,
        Map<String, String> defaultConfig,
        ScriptConfiguration configuration,
        Supplier<BotScript> scripts
) {
    public BotScript newScript() {
        // Each call goes to the supplier; the tests expect a new instance every time.
        return scripts.get();
    }
}
