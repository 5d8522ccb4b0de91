/** Stand-in for FML's ModList: which mods are loaded; their files are the classpath. */
package net.neoforged.fml;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    /** Ids of the loaded mods: the host, Cobblemon, this mod and the mods whose stand-ins are here; the host adds or removes ids to say what is installed. */
    public final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "neoforge", "cobblemon",
            "hyperspace_wormholes", "rctapi", "jade", "cobblenav"));

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /**
     * Every loaded id gets a file whose resources are looked up on this one classpath, so all mods
     * share them; NeoForge looks only inside that mod's own file.
     */
    public IModFileInfo getModFileById(String modId) { return isLoaded(modId) ? () -> ModList::resource : null; }

    /** The classpath resource at the joined path, or a path that doesn't exist. */
    private static Path resource(String... path) {
        URL url = ModList.class.getClassLoader().getResource(String.join("/", path));
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    FileSystems.newFileSystem(uri, Map.of());
                }
            }
            return Path.of(uri);
        } catch (Exception e) {
            return Path.of("missing-resource", path);
        }
    }
}
