// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/** Reads "data/..." (or "assets/...") files from every classpath root, folders and jars alike. */
public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;

    public ClasspathResourceManager(String root) {
        this(root, Thread.currentThread().getContextClassLoader());
    }

    public ClasspathResourceManager(String root, ClassLoader loader) {
        this.root = root;
        this.loader = loader;
    }

    @Override
    public Map<ResourceLocation, String> listResources(String dir, String suffix) {
        // Entries sort by "namespace:path" text, so the namespace comes first. Minecraft's
        // resource listing sorts by ResourceLocation order, which compares the path first.
        Map<ResourceLocation, String> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) scanFolder(Paths.get(url.toURI()), dir, suffix, found);
                else if (url.getProtocol().equals("jar")) scanJar(((JarURLConnection) url.openConnection()).getJarFile(), dir, suffix, found);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private void scanFolder(Path base, String dir, String suffix, Map<ResourceLocation, String> found) throws IOException {
        try (Stream<Path> namespaces = Files.list(base)) {
            for (Path namespace : namespaces.toList()) {
                Path folder = namespace.resolve(dir);
                if (!Files.isDirectory(folder)) continue;
                try (Stream<Path> files = Files.walk(folder)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        String path = dir + "/" + folder.relativize(file).toString().replace('\\', '/');
                        if (path.endsWith(suffix)) {
                            // A file name with a character outside [a-z0-9/._-] throws here and
                            // ends the whole listing, while Minecraft's packs log and skip such a
                            // path.
                            found.put(new ResourceLocation(namespace.getFileName().toString(), path), Files.readString(file, StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        }
    }

    private void scanJar(JarFile jar, String dir, String suffix, Map<ResourceLocation, String> found) throws IOException {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String[] parts = entry.getName().split("/", 3);
            if (entry.isDirectory() || parts.length < 3 || !parts[0].equals(root)) continue;
            if (!parts[2].startsWith(dir + "/") || !parts[2].endsWith(suffix)) continue;
            try (InputStream in = jar.getInputStream(entry)) {
                found.put(new ResourceLocation(parts[1], parts[2]), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Override
    public Optional<String> read(ResourceLocation location) {
        try (InputStream in = loader.getResourceAsStream(root + "/" + location.m_135827_() + "/" + location.m_135815_())) {
            return in == null ? Optional.empty() : Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
