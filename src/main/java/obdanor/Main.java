package obdanor;

import com.vainbot.core.ServerProfile;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

/** Verifies a development launch from the environment, then starts the Delanor client of a profile. */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Optional<DevelopmentLaunch> development;
        try {
            development = DevelopmentLaunch.fromEnvironment();
        } catch (IllegalArgumentException exception) {
            System.err.println(exception.getMessage());
            // The return only satisfies definite assignment of development; exit status 1 marks
            // invalid launch data.
            System.exit(1);
            return;
        }
        // A session needs a DevelopmentGrant from the platform's account service, which is not part
        // of this program; the verified launch is only reported here.
        try (DevelopmentLaunch launch = development.orElse(null)) {
            if (launch != null) {
                System.out.println("Development script " + launch.manifest.id() + " " + launch.manifest.version()
                        + " for server " + launch.manifest.selectedServer() + ", SHA-256 " + launch.scriptSha256);
            }
            // The verified launch is reported before the arguments are checked, so a usage error
            // still prints it.
            if (args.length != 1) {
                System.err.println("Usage: java obdanor.Main <profile.properties>");
                return;
            }
            CountDownLatch exited = new CountDownLatch(1);
            new DelanorLaunchCommand(ServerProfile.load(Path.of(args[0])), exitCode -> {
                System.out.println("Delanor client exited with code " + exitCode);
                exited.countDown();
            }).launch();
            // Blocks until the listener fires, since launch returns while the client is still
            // running.
            exited.await();
        }
    }
}
