/** Stand-in for Minecraft's Language: en_us translations read from every assets/<ns>/lang/en_us.json on the classpath. */
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.IoSupplier;

public class Language {
    /**
     * Only these few vanilla strings are built in, while Minecraft's default language holds the
     * whole vanilla en_us table.
     */
    private static final Map<String, String> VANILLA = Map.of("chat.square_brackets", "[%s]", "gui.done", "Done",
            "gui.cancel", "Cancel", "options.on", "ON", "options.off", "OFF");
    private static volatile Language instance;
    private final Map<String, String> storage;

    protected Language(Map<String, String> storage) { this.storage = storage; }

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
            }
        }
        return instance;
    }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>(VANILLA);
        for (PackResources pack : PathPackResources.classpathPacks()) {
            for (String ns : pack.getNamespaces(PackType.CLIENT_RESOURCES)) {
                IoSupplier<InputStream> file = pack.getResource(PackType.CLIENT_RESOURCES, ResourceLocation.fromNamespaceAndPath(ns, "lang/en_us.json"));
                if (file == null) continue;
                try (InputStream in = file.get()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    // Values are kept as written, unlike Minecraft, which rewrites unsupported
                    // format specifiers such as %d to %s.
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) out.put(e.getKey(), e.getValue().getAsString());
                } catch (Exception e) {
                    // A broken lang file stops loading here, whereas Minecraft logs the error and
                    // carries on.
                    throw new IllegalStateException("Couldn't read lang file of " + ns, e);
                }
            }
        }
        return out;
    }

    public boolean has(String key) { return storage.containsKey(key); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return storage.getOrDefault(key, fallback); }
}
