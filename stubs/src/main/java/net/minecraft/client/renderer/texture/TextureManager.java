/** Stand-in for Minecraft's TextureManager: textures by id; an unknown id gets an empty texture, the atlases exist from the start. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public TextureManager() {
        register(TextureAtlas.LOCATION_PARTICLES, new TextureAtlas(TextureAtlas.LOCATION_PARTICLES));
    }

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /**
     * An unknown id gets an empty texture with nothing loaded, unlike Minecraft, which loads it
     * from resources.
     */
    public AbstractTexture getTexture(ResourceLocation id) { return textures.computeIfAbsent(id, k -> new AbstractTexture() {}); }
}
