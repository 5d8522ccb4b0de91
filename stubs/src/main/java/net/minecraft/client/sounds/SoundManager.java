/** Stand-in for Minecraft's SoundManager: plays through its SoundEngine (recorded, not heard); sound events are read from every sounds.json of the client's resources. */
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine(this);
    private Map<ResourceLocation, WeighedSoundEvents> registry;

    public void play(SoundInstance sound) { soundEngine.play(sound); }

    public void stop(SoundInstance sound) { soundEngine.stop(sound); }

    public void stop(ResourceLocation id, SoundSource source) { soundEngine.stop(id, source); }

    public void stop() { soundEngine.stopAll(); }

    public boolean isActive(SoundInstance sound) { return soundEngine.isActive(sound); }

    public void tick(boolean paused) { soundEngine.tick(paused); }

    public SoundEngine engine() { return soundEngine; }

    public WeighedSoundEvents getSoundEvent(ResourceLocation id) { return registry().get(id); }

    public Collection<ResourceLocation> getAvailableSounds() { return registry().keySet(); }

    /**
     * Built on first lookup and then kept; the game rebuilds it on each resource reload.
     */
    private Map<ResourceLocation, WeighedSoundEvents> registry() {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        if (registry != null || resources == null) return registry != null ? registry : Map.of();
        registry = new LinkedHashMap<>();
        for (String ns : resources.getNamespaces())
            for (Resource r : resources.getResourceStack(ResourceLocation.fromNamespaceAndPath(ns, "sounds.json"))) {
                try (Reader reader = r.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    for (String key : json.keySet()) {
                        JsonObject event = json.getAsJsonObject(key);
                        WeighedSoundEvents events = new WeighedSoundEvents();
                        if (event.has("sounds")) for (JsonElement e : event.getAsJsonArray("sounds")) {
                            String name = e.isJsonObject() ? e.getAsJsonObject().get("name").getAsString() : e.getAsString();
                            int weight = e.isJsonObject() && e.getAsJsonObject().has("weight") ? e.getAsJsonObject().get("weight").getAsInt() : 1;
                            // Volume, pitch, stream and event-type fields are dropped, unlike the
                            // game.
                            events.addSound(new Sound(name.contains(":") ? ResourceLocation.parse(name) : ResourceLocation.fromNamespaceAndPath(ns, name)), weight);
                        }
                        // A later pack's entry replaces an earlier one; the game merges them
                        // unless it sets replace.
                        registry.put(ResourceLocation.fromNamespaceAndPath(ns, key), events);
                    }
                } catch (IOException | RuntimeException ignored) {
                    // A broken sounds.json is skipped, as the game logs and skips it.
                }
            }
        return registry;
    }
}
