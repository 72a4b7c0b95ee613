/*
 * Reads a .properties file once into memory and answers lookups from it. Instances come only from
 * load, and nothing here changes the properties afterwards.
 */
package com.vainbot.core;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/** A server profile, read from a .properties file. */
public final class ServerProfile {
    private final Properties properties;

    private ServerProfile(Properties properties) {
        this.properties = properties;
    }

    public static ServerProfile load(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return new ServerProfile(properties);
    }

    public Optional<Path> clientJar() {
        // A missing client.jar key gives an empty Optional. A path that is present is not checked
        // for existence here.
        return Optional.ofNullable(properties.getProperty("client.jar")).map(Path::of);
    }

    public String property(String key, String fallback) {
        return properties.getProperty(key, fallback);
    }
}
