// Stand-in for the Delanor game client, which is a host program and not part of this project:
// it prints the delanor.* and runelite.* system properties and the JVM options it got, then exits.
import java.lang.management.ManagementFactory;

public final class DelanorClient {
    public static void main(String[] args) {
        System.getProperties().stringPropertyNames().stream().sorted()
                .filter(key -> key.startsWith("delanor.") || key.startsWith("runelite."))
                .forEach(key -> System.out.println(key + "=" + System.getProperty(key)));
        ManagementFactory.getRuntimeMXBean().getInputArguments()
                .forEach(option -> System.out.println("JVM option: " + option));
    }
}
