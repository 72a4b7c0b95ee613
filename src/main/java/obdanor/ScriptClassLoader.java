/*
 * Reads every .class entry of an in-memory JAR into a map keyed by binary class name, and defines
 * each class from those bytes the first time it is asked for. The loader of this code is consulted
 * first, as ClassLoader delegation does before findClass. Each byte array is zeroed once its class
 * is defined, or when close runs, so every class can be defined from it only once.
 */
package obdanor;

import com.vainbot.api.BotScript;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/** Defines the classes of a script JAR held in memory. */
final class ScriptClassLoader extends ClassLoader {
    private final Map<String, byte[]> classes = new HashMap<>();

    ScriptClassLoader(byte[] jarBytes) throws IOException {
        super(ScriptClassLoader.class.getClassLoader());
        try (JarInputStream input = new JarInputStream(new ByteArrayInputStream(jarBytes))) {
            for (JarEntry entry; (entry = input.getNextJarEntry()) != null; ) {
                String name = entry.getName();
                if (!entry.isDirectory() && name.endsWith(".class")) {
                    // Strips the six-character .class suffix and turns slashes into dots, so
                    // sample/SampleScript.class is stored as sample.SampleScript.
                    classes.put(name.substring(0, name.length() - 6).replace('/', '.'), input.readAllBytes());
                }
            }
        }
    }

    BotScript loadScript(String className) throws ReflectiveOperationException {
        return loadClass(className).asSubclass(BotScript.class).getDeclaredConstructor().newInstance();
    }

    @Override
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        // Removing the entry means a later request for the same name finds nothing and throws
        // ClassNotFoundException.
        byte[] bytes = classes.remove(name);
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        try {
            return defineClass(name, bytes, 0, bytes.length);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    synchronized void close() {
        classes.values().forEach(bytes -> Arrays.fill(bytes, (byte) 0));
        classes.clear();
    }
}
