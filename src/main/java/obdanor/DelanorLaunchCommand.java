/*
 * Turns a server profile into the argument list for starting the client process: the Java
 * executable from the superclass, fixed JVM flags, two system properties read from profile
 * properties with "false" as the fallback, and finally -jar with the profile's client JAR path.
 * The list is built only after the JAR is confirmed to be a regular file.
 */
package obdanor;

import com.vainbot.core.ServerProfile;
import com.vainbot.ui.DashboardFrame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Builds the Delanor RuneLite client command line. */
public final class DelanorLaunchCommand extends ClientLauncher {
    public DelanorLaunchCommand(ServerProfile profile, DashboardFrame.ClientListener parent) {
        super(profile, parent);
    }

    @Override
    public List<String> buildArguments() {
        // The profile must name a client JAR, and that JAR must exist as a regular file.
        Path jar = profile().clientJar().orElseThrow(() -> new IllegalStateException("Delanor profile requires client.jar"));
        if (!Files.isRegularFile(jar)) throw new IllegalStateException("Delanor client jar is missing: " + jar);
        List<String> arguments = new ArrayList<>();
        arguments.add(javaExecutable());
        arguments.add("-XX:-OmitStackTraceInFastThrow");
        arguments.add("-Drunelite.launcher.nojvm=true");
        // Both property values are placed into the flag as given, so whatever string the profile
        // holds becomes the system property value.
        arguments.add("-Ddelanor.developerMode=" + profile().property("client.developerMode", "false"));
        arguments.add("-Ddelanor.serverBeta=" + profile().property("client.serverBeta", "false"));
        arguments.add("-Xmx4g");
        arguments.add("-Xms1g");
        arguments.add("-Xss2m");
        arguments.add("--add-opens=java.base/java.lang.reflect=ALL-UNNAMED");
        // These two must stay last, because anything after the JAR path is handed to the client as
        // a program argument rather than read by the JVM.
        arguments.add("-jar");
        arguments.add(jar.toString());
        return arguments;
    }
}
