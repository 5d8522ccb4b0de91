/** Stand-in for Minecraft's PathPackResources: a pack read from a folder or jar root; classpathPacks() gives one per classpath root holding assets/ or data/. */
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private static List<PackResources> classpath;
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) { this.location = location; this.root = root; }

    /**
     * Not in Minecraft: builds packs from classpath folders and from the roots of jars holding
     * assets/ or data/, scanning once and keeping the list for later calls.
     */
    public static synchronized List<PackResources> classpathPacks() {
        if (classpath != null) return classpath;
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            Path p = Paths.get(entry);
            if (!entry.isEmpty() && Files.isDirectory(p)) roots.add(p.toAbsolutePath().normalize());
        }
        try {
            ClassLoader loader = Optional.ofNullable(Thread.currentThread().getContextClassLoader()).orElse(PathPackResources.class.getClassLoader());
            for (String marker : new String[]{"assets", "data"}) {
                for (URL url : Collections.list(loader.getResources(marker))) {
                    Path p = rootOf(url.toURI(), marker);
                    if (p != null) roots.add(p);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't scan the classpath for packs", e);
        }
        List<PackResources> packs = new ArrayList<>();
        for (Path r : roots) {
            String id = r.toUri().toString();
            if (Files.isDirectory(r.resolve("assets")) || Files.isDirectory(r.resolve("data")))
                packs.add(new PathPackResources(new PackLocationInfo(id, Component.literal(id), PackSource.BUILT_IN, Optional.empty()), r));
        }
        return classpath = List.copyOf(packs);
    }

    private static Path rootOf(URI uri, String marker) throws IOException {
        if ("file".equals(uri.getScheme())) return Paths.get(uri).getParent().toAbsolutePath().normalize();
        if ("jar".equals(uri.getScheme())) {
            FileSystem fs;
            try { fs = FileSystems.getFileSystem(uri); } catch (FileSystemNotFoundException e) { fs = FileSystems.newFileSystem(uri, Map.of()); }
            return fs.getPath("/");
        }
        return null;
    }

    private Path file(PackType type, ResourceLocation id) { return root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath()); }

    @Override public IoSupplier<InputStream> getRootResource(String... path) {
        Path p = root;
        for (String s : path) p = p.resolve(s);
        Path f = p;
        return Files.isRegularFile(f) ? () -> Files.newInputStream(f) : null;
    }

    @Override public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        Path f = file(type, id);
        return Files.isRegularFile(f) ? () -> Files.newInputStream(f) : null;
    }

    @Override public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace), dir = base.resolve(path);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> {
                String rel = base.relativize(f).toString().replace(f.getFileSystem().getSeparator(), "/");
                ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + rel);
                if (id != null) output.accept(id, () -> Files.newInputStream(f));
            });
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override public Set<String> getNamespaces(PackType type) {
        Set<String> out = new TreeSet<>();
        Path dir = root.resolve(type.getDirectory());
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            // Every subfolder becomes a namespace with no name check, unlike Minecraft, which
            // skips and logs folders that aren't valid namespaces.
            s.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString().replace("/", "")));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out;
    }

    /**
     * Always null, so no pack.mcmeta section is read, unlike Minecraft, which parses it from the
     * pack.
     */
    @Override public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) { return null; }
    @Override public PackLocationInfo location() { return location; }
    @Override public void close() {}
}
