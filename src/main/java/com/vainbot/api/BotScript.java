package com.vainbot.api;

import java.util.Map;

/** A script class, created through its no-argument constructor. */
public interface BotScript {
    ScriptManifest manifest();

    /**
     * The returned map may be any Map; ConfigSnapshots keeps only an immutable copy of it.
     */
    Map<String, String> defaultConfig();

    ScriptConfiguration configuration();
}
