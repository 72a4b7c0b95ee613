/*
 * Loads a development script JAR named by three environment variables, checks it against an
 * expected SHA-256, and reads and validates its embedded JSON manifest. On start with a matching
 * grant, it loads the entrypoint class, compares that class's runtime metadata with the manifest
 * and hands out a session whose factory creates new script instances. The build path is
 * fromEnvironment, then create, then readManifest. The JAR bytes and the ticket stay in memory
 * only until the session exists or the launch is closed, after which they are overwritten. start
 * and close are synchronized, and a closed launch rejects every further use through ensureOpen.
 */
package obdanor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vainbot.api.BotScript;
import com.vainbot.api.ScriptConfiguration;
import com.vainbot.api.ScriptManifest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public final class DevelopmentLaunch implements AutoCloseable {
    /**
     * With unknown properties set to fail, any JSON key not declared in DevScriptManifest makes
     * readManifest throw.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

    public String ticket;
    /**
     * Holds the raw JAR until start succeeds or close runs; then it is zero-filled and replaced
     * with an empty array.
     */
    private byte[] scriptJar;
    public final String scriptSha256;
    public final DevScriptManifest manifest;
    private ScriptClassLoader loader;
    /**
     * Created once by start and returned again by later calls until close sets it back to null.
     */
    private ScriptSession session;
    private boolean closed;

    private DevelopmentLaunch(String ticket, byte[] scriptJar, String scriptSha256, DevScriptManifest manifest) {
        this.ticket = ticket;
        this.scriptJar = scriptJar;
        this.scriptSha256 = scriptSha256;
        this.manifest = manifest;
    }

    /**
     * Returns empty only when all three variables are unset or blank. A partial set throws, as
     * does a ticket outside 43 to 128 characters or a hash that is not 64 lowercase hex digits, so
     * an uppercase "A" in the hash is rejected. Lengths are counted after readEnv trims.
     */
    public static Optional<DevelopmentLaunch> fromEnvironment() {
        String ticket = readEnv("VAINBOT_DEVELOPMENT_TICKET");
        String script = readEnv("VAINBOT_DEVELOPMENT_SCRIPT");
        String sha256 = readEnv("VAINBOT_DEVELOPMENT_SCRIPT_SHA256");
        if (ticket == null && script == null && sha256 == null) {
            return Optional.empty();
        }
        if (ticket == null || script == null || sha256 == null
                || ticket.length() < 43 || ticket.length() > 128
                || !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Incomplete VainBot development launch data");
        }
        return Optional.of(create(ticket, Path.of(script), sha256));
    }

    private static DevelopmentLaunch create(String ticket, Path scriptJar, String expectedSha256) {
        if (ticket == null || ticket.length() < 43 || ticket.length() > 128
                || scriptJar == null || expectedSha256 == null || !expectedSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid VainBot development launch data");
        }
        byte[] bytes = null;
        try {
            Path scriptPath = scriptJar.toAbsolutePath().normalize();
            // NOFOLLOW_LINKS makes a symbolic link fail this check instead of being followed to
            // its target.
            if (!Files.isRegularFile(scriptPath, LinkOption.NOFOLLOW_LINKS)) {
                throw new IllegalArgumentException("Development script JAR does not exist");
            }
            long size = Files.size(scriptPath);
            // The upper bound is 16 * 1024 * 1024 = 16,777,216 bytes; an empty file is also
            // rejected here.
            if (size <= 0 || size > 16L * 1024L * 1024L) {
                throw new IllegalArgumentException("Development script JAR exceeds 16 MB");
            }
            bytes = Files.readAllBytes(scriptPath);
            String actualSha256 = sha256Hex(bytes);
            // MessageDigest.isEqual compares the whole array instead of stopping at the first
            // differing byte.
            if (!MessageDigest.isEqual(actualSha256.getBytes(StandardCharsets.US_ASCII),
                    expectedSha256.getBytes(StandardCharsets.US_ASCII))) {
                throw new IllegalArgumentException("Development script JAR hash does not match the Gradle launch");
            }
            DevScriptManifest manifest = readManifest(bytes);
            return new DevelopmentLaunch(ticket, bytes, actualSha256, manifest);
        } catch (IOException exception) {
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
            }
            throw new IllegalArgumentException("Could not read the development script JAR", exception);
        } catch (RuntimeException exception) {
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
            }
            throw exception;
        }
    }

    /**
     * The grant is checked on every call, even when a session already exists.
     */
    public synchronized ScriptSession start(DevelopmentGrant grant) {
        ensureOpen();
        checkGrant(grant);
        if (session != null) {
            return session;
        }
        try {
            loader = new ScriptClassLoader(scriptJar);
            // This probe instance is used only to read metadata; the session gets its script
            // instances through instantiateScript.
            BotScript probe = loader.loadScript(manifest.entrypoint());
            ScriptManifest runtimeManifest = Objects.requireNonNull(probe.manifest(), "script manifest");
            Map<String, String> defaults = Map.copyOf(probe.defaultConfig());
            ScriptConfiguration config = Objects.requireNonNull(probe.configuration(), "script configuration");
            var snapshot = ConfigSnapshots.capture(manifest.defaultConfig());
            // Every manifest field listed must equal its runtime counterpart, the captured default
            // config must match both the script's defaults and its configuration, and the
            // manifest's single server must be in the runtime server set.
            if (!manifest.id().equals(runtimeManifest.id())
                    || !manifest.name().equals(runtimeManifest.name())
                    || !manifest.description().equals(runtimeManifest.description())
                    || !manifest.category().equals(runtimeManifest.category())
                    || !manifest.version().equals(runtimeManifest.version())
                    || !manifest.minimumClientVersion().equals(runtimeManifest.minimumClientVersion())
                    || !manifest.supportedServers().equals(runtimeManifest.supportedServers())
                    || !snapshot.defaultConfig().equals(defaults)
                    || !snapshot.configuration().equals(config)
                    || !runtimeManifest.supportedServers().contains(manifest.selectedServer())) {
                throw new IllegalArgumentException("Runtime script metadata differs from META-INF/vainbot-script.json");
            }
            session = new ScriptSession(runtimeManifest, defaults, config, this::instantiateScript);
            // The bytes are wiped only after the session is built; later script instances come
            // from the loader.
            Arrays.fill(scriptJar, (byte) 0);
            scriptJar = new byte[0];
            ticket = "";
            return session;
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError exception) {
            close();
            throw new IllegalArgumentException("Development script could not be loaded", exception);
        }
    }

    public void checkGrant(DevelopmentGrant grant) {
        ensureOpen();
        // Six fields must match through textEquals, where null counts as "". An expired or null
        // grant fails before any comparison.
        if (grant == null || grant.isExpired()
                || !textEquals(manifest.id(), grant.scriptId())
                || !textEquals(manifest.name(), grant.scriptName())
                || !textEquals(manifest.version(), grant.scriptVersion())
                || !textEquals(manifest.entrypoint(), grant.entrypoint())
                || !textEquals(scriptSha256, grant.scriptSha256())
                || !textEquals(manifest.selectedServer(), grant.serverId())) {
            throw new IllegalArgumentException("Development grant does not match this script JAR");
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        ticket = "";
        if (scriptJar != null) {
            Arrays.fill(scriptJar, (byte) 0);
            scriptJar = new byte[0];
        }
        if (loader != null) {
            loader.close();
            loader = null;
        }
        session = null;
    }

    /**
     * Serves as the session's factory, loading a new instance of the entrypoint class for each
     * call.
     */
    private BotScript instantiateScript() {
        ensureOpen();
        try {
            return Objects.requireNonNull(loader, "development script loader").loadScript(manifest.entrypoint());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create development script", exception);
        }
    }

    private static DevScriptManifest readManifest(byte[] jarBytes) throws IOException {
        byte[] manifestBytes = null;
        int entries = 0;
        Set<String> names = new LinkedHashSet<>();
        try (JarInputStream input = new JarInputStream(new ByteArrayInputStream(jarBytes))) {
            JarEntry entry;
            while ((entry = input.getNextJarEntry()) != null) {
                // Directories are skipped and do not count toward the entry limit.
                if (entry.isDirectory()) {
                    continue;
                }
                // At most 2048 non-directory entries are allowed, so the 2049th throws.
                if (++entries > 2048) {
                    throw new IOException("Development script JAR contains too many entries");
                }
                String name = entry.getName();
                // The split limit of -1 keeps empty segments, so "a/../b" yields ["a", "..", "b"]
                // and is rejected. A name seen twice fails through the set add.
                if (name == null || name.isBlank() || name.startsWith("/") || name.contains("\\")
                        || name.indexOf('\0') >= 0 || Arrays.asList(name.split("/", -1)).contains("..")
                        || !names.add(name)) {
                    throw new IOException("Development script JAR contains an unsafe entry");
                }
                // Class files inside these packages are refused, so a script JAR cannot carry its
                // own copies of these classes.
                if (name.endsWith(".class") && (name.startsWith("com/vainbot/api/")
                        || name.startsWith("com/vainbot/auth/")
                        || name.startsWith("com/vainbot/core/")
                        || name.startsWith("com/vainbot/developer/")
                        || name.startsWith("com/vainbot/servers/")
                        || name.startsWith("com/vainbot/ui/")
                        || name.startsWith("com/vainbot/update/"))) {
                    throw new IOException("Development script JAR contains protected VainBot classes");
                }
                if ("META-INF/vainbot-script.json".equals(name)) {
                    if (manifestBytes != null) {
                        throw new IOException("Duplicate development script manifest");
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the current entry. The 128 * 1024 =
                    // 131,072-byte cap is checked before each write.
                    for (int read; (read = input.read(buffer)) >= 0; ) {
                        if (output.size() + read > 128 * 1024) {
                            throw new IOException("Development script manifest is too large");
                        }
                        output.write(buffer, 0, read);
                    }
                    manifestBytes = output.toByteArray();
                }
            }
        }
        if (manifestBytes == null) {
            throw new IOException("Development script manifest is missing");
        }
        final DevScriptManifest manifest;
        try {
            manifest = mapper.readValue(manifestBytes, DevScriptManifest.class);
        } finally {
            // The manifest bytes are wiped even when parsing throws.
            Arrays.fill(manifestBytes, (byte) 0);
        }
        // An entrypoint "com.example.Main" must appear in the JAR as "com/example/Main.class".
        if (!names.contains(manifest.entrypoint().replace('.', '/') + ".class")) {
            throw new IOException("Development script entrypoint class is missing");
        }
        manifest.validate();
        return manifest;
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            // HexFormat.of() emits lowercase digits, matching the format required of the expected
            // hash.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static boolean textEquals(String left, String right) {
        byte[] leftBytes = Objects.toString(left, "").getBytes(StandardCharsets.UTF_8);
        byte[] rightBytes = Objects.toString(right, "").getBytes(StandardCharsets.UTF_8);
        // Lengths are compared first, and isEqual then compares all bytes.
        return leftBytes.length == rightBytes.length && MessageDigest.isEqual(leftBytes, rightBytes);
    }

    private static String readEnv(String name) {
        String value = System.getenv(name);
        // Blank values count as unset; other values are trimmed.
        return value == null || value.isBlank() ? null : value.trim();
    }

    public void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Development launch is closed");
        }
    }

    /** Contents of META-INF/vainbot-script.json. */
    public record DevScriptManifest(
            @JsonProperty("schema") int schema,
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("description") String description,
            @JsonProperty("category") String category,
            @JsonProperty("status") String status,
            @JsonProperty("version") String version,
            @JsonProperty("minimum_client_version") String minimumClientVersion,
            @JsonProperty("entrypoint") String entrypoint,
            @JsonProperty("supported_servers") Set<String> supportedServers,
            @JsonProperty("default_config") Map<String, String> defaultConfig
    ) {
        /**
         * Replaces null collections with empty ones and stores immutable copies; Set.copyOf and
         * Map.copyOf throw on null elements, keys or values.
         */
        public DevScriptManifest {
            supportedServers = supportedServers == null ? Set.of() : Set.copyOf(supportedServers);
            defaultConfig = defaultConfig == null
                    ? Map.of()
                    : Map.copyOf(defaultConfig);
        }

        void validate() {
            // Requires schema 1, an id of 1 to 80 characters, a version such as "1.2.3" or
            // "1.2.3-beta.1", exactly one supported server, and no more than 256 default config
            // entries.
            if (schema != 1
                    || id == null || !id.matches("[a-z0-9][a-z0-9._-]{0,79}")
                    || name == null || name.isBlank() || name.length() > 120
                    || description == null || description.isBlank() || description.length() > 2000
                    || category == null || !Set.of("combat", "skilling", "bossing", "tools", "external")
                    .contains(category)
                    || !"enabled".equals(status)
                    || version == null || !version.matches("[0-9]+(?:\\.[0-9]+){2}(?:[-+][A-Za-z0-9.-]+)?")
                    || minimumClientVersion == null || !minimumClientVersion
                    .matches("[0-9]+(?:\\.[0-9]+){2}(?:[-+][A-Za-z0-9.-]+)?")
                    || entrypoint == null || !entrypoint.matches("[A-Za-z_$][A-Za-z0-9_$.]{2,254}")
                    || supportedServers.size() != 1
                    || supportedServers.stream().anyMatch(server -> !server.matches("[a-z0-9][a-z0-9._-]{0,39}"))
                    || defaultConfig.size() > 256) {
                throw new IllegalArgumentException("Invalid development script manifest");
            }
        }

        public String selectedServer() {
            // Depends on the single-server rule in validate; on an empty set, next() throws
            // NoSuchElementException.
            return supportedServers.iterator().next();
        }
    }
}
