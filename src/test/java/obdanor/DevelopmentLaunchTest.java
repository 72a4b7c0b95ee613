/*
 * Tests the checking of a development script JAR and the start of its script session. A sample
 * script is compiled once against the API classes. Each test then packs it with a JSON manifest
 * into a temporary JAR, checks that JAR against its SHA-256 through DevelopmentLaunch.create
 * called by reflection, and starts sessions with grants built here. One test runs Main in a child
 * JVM to check the environment-variable path and its error exit.
 */
package obdanor;

import com.vainbot.api.BotScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DevelopmentLaunchTest {
    /**
     * Passed to create as the ticket in every test; the tests vary only the JAR, its hash and the
     * grant.
     */
    private static final String TICKET = "t".repeat(43);
    private static final String SCRIPT = """
            package sample;
            import com.vainbot.api.*;
            import java.util.*;
            public class SampleScript implements BotScript {
                public ScriptManifest manifest() {
                    return new ScriptManifest("sample-script", "Sample", "A sample script", "tools", "1.0.0", "1.0.0",
                            Set.of("delanor"));
                }
                public Map<String, String> defaultConfig() { return Map.of("speed", "fast"); }
                public ScriptConfiguration configuration() { return new ScriptConfiguration(Map.of("speed", "fast")); }
            }
            """;
    /**
     * Matches what SampleScript reports about itself. Tests change one field with replace to build
     * launches that must be refused.
     */
    private static final String MANIFEST = """
            {"schema": 1, "id": "sample-script", "name": "Sample", "description": "A sample script",
             "category": "tools", "status": "enabled", "version": "1.0.0", "minimum_client_version": "1.0.0",
             "entrypoint": "sample.SampleScript", "supported_servers": ["delanor"], "default_config": {"speed": "fast"}}
            """;
    /**
     * Compiled bytes of SampleScript, shared by every JAR the tests build.
     */
    private static byte[] scriptClass;

    @TempDir
    Path dir;

    @BeforeAll
    static void compileScript(@TempDir Path sources) throws Exception {
        Path source = Files.writeString(Files.createDirectories(sources.resolve("sample")).resolve("SampleScript.java"),
                SCRIPT);
        // Locates the directory or JAR holding BotScript so the sample source compiles against the
        // API.
        String api = Path.of(BotScript.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // A result of 0 means the compile succeeded; null streams make the compiler use the
        // standard ones.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", api, "-d", sources.toString(), source.toString()));
        scriptClass = Files.readAllBytes(sources.resolve("sample/SampleScript.class"));
    }

    /** A script JAR holding the sample script and the given manifest, with other entries after them. */
    private Path jar(String manifest, Map<String, byte[]> more) throws IOException {
        // A LinkedHashMap keeps insertion order, so the class and the manifest are written before
        // the entries from more.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("sample/SampleScript.class", scriptClass);
        if (manifest != null) {
            entries.put("META-INF/vainbot-script.json", manifest.getBytes(StandardCharsets.UTF_8));
        }
        // An entry in more whose name is already present replaces those bytes but keeps its
        // earlier place.
        entries.putAll(more);
        Path jar = Files.createTempFile(dir, "script", ".jar");
        try (JarOutputStream output = new JarOutputStream(Files.newOutputStream(jar))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                output.putNextEntry(new JarEntry(entry.getKey()));
                output.write(entry.getValue());
            }
        }
        return jar;
    }

    private static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    /** DevelopmentLaunch.create, which fromEnvironment calls with the three variables. */
    private static DevelopmentLaunch create(Path jar, String sha256) throws Exception {
        Method create = DevelopmentLaunch.class.getDeclaredMethod("create", String.class, Path.class, String.class);
        create.setAccessible(true);
        try {
            return (DevelopmentLaunch) create.invoke(null, TICKET, jar, sha256);
        } catch (InvocationTargetException exception) {
            // Unwraps the exception that create threw, so assertThrows sees its real type, such as
            // IllegalArgumentException.
            throw (Exception) exception.getCause();
        }
    }

    private static DevelopmentGrant grant(String sha256, String server, Instant expiresAt) {
        return new DevelopmentGrant("sample-script", "Sample", "1.0.0", "sample.SampleScript", sha256, server,
                expiresAt);
    }

    private static DevelopmentGrant grant(DevelopmentLaunch launch) {
        // Builds a grant that matches the launch's hash and the delanor server and expires ten
        // minutes from now.
        return grant(launch.scriptSha256, "delanor", Instant.now().plusSeconds(600));
    }

    @Test
    void mainVerifiesTheScriptNamedByTheEnvironment() throws Exception {
        Path jar = jar(MANIFEST, Map.of());
        // With all three variables set, Main prints the verified script line and then its usage
        // message, since no profile path is given.
        Process full = main(Map.of("VAINBOT_DEVELOPMENT_TICKET", TICKET,
                "VAINBOT_DEVELOPMENT_SCRIPT", jar.toString(), "VAINBOT_DEVELOPMENT_SCRIPT_SHA256", sha256(jar)));
        String out = new String(full.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out.contains("Development script sample-script 1.0.0 for server delanor, SHA-256 " + sha256(jar)),
                out);

        // With only one of the three variables, Main must print the incomplete-data message and
        // exit with a non-zero code. The error stream is read to its end before waitFor, so a full
        // pipe cannot stall the child.
        Process partial = main(Map.of("VAINBOT_DEVELOPMENT_SCRIPT", jar.toString()));
        String err = new String(partial.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(partial.waitFor(60, TimeUnit.SECONDS));
        assertNotEquals(0, partial.exitValue());
        assertTrue(err.contains("Incomplete VainBot development launch data"), err);
    }

    private static Process main(Map<String, String> variables) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName());
        // Drops any VAINBOT_ variables inherited from this JVM, so each run sees only the ones
        // given.
        builder.environment().keySet().removeIf(name -> name.startsWith("VAINBOT_"));
        builder.environment().putAll(variables);
        return builder.start();
    }

    @Test
    void startGivesOneSessionWhoseFactoryMakesNewScripts() throws Exception {
        Path jar = jar(MANIFEST, Map.of());
        try (DevelopmentLaunch launch = create(jar, sha256(jar))) {
            ScriptSession session = launch.start(grant(launch));
            BotScript first = session.newScript();
            assertInstanceOf(ScriptClassLoader.class, first.getClass().getClassLoader());
            assertNotSame(first, session.newScript());
            // A second valid grant must return the same session. The factory still makes a new
            // script instance on each call, loaded by ScriptClassLoader.
            assertSame(session, launch.start(grant(launch)));
        }
    }

    @Test
    void refusesAGrantForAnotherJarServerOrTime() throws Exception {
        Path jar = jar(MANIFEST, Map.of());
        try (DevelopmentLaunch launch = create(jar, sha256(jar))) {
            Instant later = Instant.now().plusSeconds(600);
            String sha256 = launch.scriptSha256;
            // Each call changes one thing: a hash other than the JAR's, another server, or an
            // expiry one second in the past. Each must throw IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> launch.start(grant("0".repeat(64), "delanor", later)));
            assertThrows(IllegalArgumentException.class, () -> launch.start(grant(sha256, "other", later)));
            assertThrows(IllegalArgumentException.class,
                    () -> launch.start(grant(sha256, "delanor", Instant.now().minusSeconds(1))));
        }
    }

    @Test
    void closedLaunchRefusesToStart() throws Exception {
        Path differs = jar(MANIFEST.replace("A sample script", "Another script"), Map.of());
        DevelopmentLaunch failed = create(differs, sha256(differs));
        // The manifest's description differs from the one the script reports, so the first start
        // fails. After that the launch refuses any start with IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> failed.start(grant(failed)));
        assertThrows(IllegalStateException.class, () -> failed.start(grant(failed)));

        Path jar = jar(MANIFEST, Map.of());
        DevelopmentLaunch closed = create(jar, sha256(jar));
        DevelopmentGrant grant = grant(closed);
        // Once the launch is closed, even a valid grant is refused.
        closed.close();
        assertThrows(IllegalStateException.class, () -> closed.start(grant));
    }

    @Test
    void refusesUnsafeScriptJars() throws Exception {
        Path good = jar(MANIFEST, Map.of());
        // A hash that is not the JAR's must already fail at create.
        assertThrows(IllegalArgumentException.class, () -> create(good, "0".repeat(64)));
        // Each JAR below must be rejected at create. They carry, in turn: no manifest, a class in
        // the API package, an entry name containing "..", an entrypoint that names an absent
        // class, the category changed to games, and an unknown manifest key.
        for (Path jar : new Path[] {
                jar(null, Map.of()),
                jar(MANIFEST, Map.of("com/vainbot/api/BotScript.class", scriptClass)),
                jar(MANIFEST, Map.of("sample/../Evil.class", scriptClass)),
                jar(MANIFEST.replace("sample.SampleScript", "sample.Missing"), Map.of()),
                jar(MANIFEST.replace("\"tools\"", "\"games\""), Map.of()),
                jar(MANIFEST.replace("\"schema\"", "\"extra\": 1, \"schema\""), Map.of())}) {
            assertThrows(IllegalArgumentException.class, () -> create(jar, sha256(jar)), jar.toString());
        }
    }
}
