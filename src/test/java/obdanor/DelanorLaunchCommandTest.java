/*
 * Tests a launch command that turns a server profile into a client command line and reports the
 * client's exit code. Each test writes its profile into a temporary directory through command. The
 * launch test builds a tiny runnable JAR around ExitThree and waits for the listener to receive
 * that process's exit code.
 */
package obdanor;

import com.vainbot.core.ServerProfile;
import com.vainbot.ui.DashboardFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DelanorLaunchCommandTest {
    @TempDir
    Path dir;

    /** The main class of the small client JAR that the launch test builds. */
    public static final class ExitThree {
        public static void main(String[] args) {
            System.exit(3);
        }
    }

    /**
     * Writes the profile text as profile.properties in the temporary directory, loads it, and
     * pairs it with the listener.
     */
    private DelanorLaunchCommand command(String profile, DashboardFrame.ClientListener listener) throws IOException {
        return new DelanorLaunchCommand(
                ServerProfile.load(Files.writeString(dir.resolve("profile.properties"), profile)), listener);
    }

    @Test
    void buildsTheWholeCommandLineFromTheProfile() throws IOException {
        Path jar = Files.createFile(dir.resolve("client.jar"));
        List<String> arguments = command("client.jar=" + jar + "\nclient.serverBeta=true\n", exitCode -> { })
                .buildArguments();
        // The expected list fixes the whole order. It starts with the running JVM's java and the
        // JVM options, then developerMode as false when the profile omits it, and serverBeta
        // copied from the profile. Heap and stack sizes and the add-opens flag follow, and it ends
        // with -jar and the profile's JAR path.
        assertEquals(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-XX:-OmitStackTraceInFastThrow", "-Drunelite.launcher.nojvm=true",
                "-Ddelanor.developerMode=false", "-Ddelanor.serverBeta=true", "-Xmx4g", "-Xms1g", "-Xss2m",
                "--add-opens=java.base/java.lang.reflect=ALL-UNNAMED", "-jar", jar.toString()), arguments);
    }

    @Test
    void refusesAProfileWithoutAClientJarFile() throws IOException {
        DelanorLaunchCommand noJar = command("client.developerMode=true\n", exitCode -> { });
        // Both a missing client.jar key and a key naming a file that does not exist must throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, noJar::buildArguments);
        DelanorLaunchCommand noFile = command("client.jar=" + dir.resolve("none.jar") + "\n", exitCode -> { });
        assertThrows(IllegalStateException.class, noFile::buildArguments);
    }

    @Test
    void launchTellsTheListenerTheClientsExitCode() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, ExitThree.class.getName());
        Path jar = dir.resolve("client.jar");
        String entry = ExitThree.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream output = new JarOutputStream(Files.newOutputStream(jar), manifest);
             InputStream input = ExitThree.class.getResourceAsStream("/" + entry)) {
            output.putNextEntry(new JarEntry(entry));
            // Copies ExitThree's compiled bytes from the test classpath into the JAR as its only
            // entry.
            input.transferTo(output);
        }
        CompletableFuture<Integer> exited = new CompletableFuture<>();
        command("client.jar=" + jar + "\n", exited::complete).launch();
        // The listener completes the future with ExitThree's exit code 3. The timeout keeps a
        // client that never exits from hanging the test.
        assertEquals(3, exited.get(60, TimeUnit.SECONDS));
    }
}
