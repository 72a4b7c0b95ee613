package com.vainbot.api;

import java.util.Set;

/** A script's own metadata. */
public record ScriptManifest(
        String id,
        String name,
        String description,
        String category,
        String version,
        String minimumClientVersion,
        Set<String> supportedServers
) {
}
