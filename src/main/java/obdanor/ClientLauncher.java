package obdanor;

import com.vainbot.core.ServerProfile;
import com.vainbot.ui.DashboardFrame;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/** Starts a game client for a server profile and tells the parent when it exits. */
public abstract class ClientLauncher {
    private final ServerProfile profile;
    private final DashboardFrame.ClientListener parent;

    protected ClientLauncher(ServerProfile profile, DashboardFrame.ClientListener parent) {
        this.profile = profile;
        this.parent = parent;
    }

    public ServerProfile profile() {
        return profile;
    }

    /** The java executable of the running JVM. */
    protected String javaExecutable() {
        // This is the JVM running the launcher, so the client starts on the same Java
        // installation.
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    public abstract List<String> buildArguments();

    /** Starts the client with its output shown; parent gets the exit code once the client exits. */
    public Process launch() throws IOException {
        // buildArguments runs first, so its exceptions propagate before any process exists.
        // inheritIO sends the client's output to this console.
        Process process = new ProcessBuilder(buildArguments()).inheritIO().start();
        // Runs asynchronously, and launch returns at once. A caller that must outlive the client
        // has to wait itself; Main uses a latch.
        process.onExit().thenAccept(exited -> parent.clientExited(exited.exitValue()));
        return process;
    }
}
