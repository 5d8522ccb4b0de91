/** Stand-in for Minecraft's PostChain: reads a post-effect JSON into its targets and passes; processing draws nothing. */
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final Map<String, RenderTarget> targets = new HashMap<>();
    private final List<PostPass> passes = new ArrayList<>();
    private int width, height;

    public PostChain(TextureManager textures, ResourceProvider provider, RenderTarget screenTarget, ResourceLocation id) throws IOException {
        this.screenTarget = screenTarget;
        this.width = screenTarget.width;
        this.height = screenTarget.height;
        targets.put("minecraft:main", screenTarget);
        try (Reader reader = provider.openAsReader(id)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("targets")) for (JsonElement t : json.getAsJsonArray("targets")) {
                String name = t.isJsonPrimitive() ? t.getAsString() : t.getAsJsonObject().get("name").getAsString();
                // Size entries are ignored and every target is screen-sized, where Minecraft
                // honours a target's own width and height.
                targets.put(name, new TextureTarget(width, height, true, false));
            }
            for (JsonElement p : json.getAsJsonArray("passes")) {
                JsonObject pass = p.getAsJsonObject();
                // Auxiliary targets and per-pass uniform values in the JSON are not read, unlike
                // Minecraft.
                passes.add(new PostPass(new EffectInstance(provider, pass.get("name").getAsString()),
                        target(pass.get("intarget").getAsString()), target(pass.get("outtarget").getAsString())));
            }
        }
    }

    private RenderTarget target(String name) throws IOException {
        RenderTarget t = targets.get(name);
        if (t == null) throw new IOException("Output target '" + name + "' does not exist");
        return t;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        for (RenderTarget t : targets.values()) if (t != screenTarget) t.resize(width, height, false);
    }

    public void process(float partialTick) {}

    @Override public void close() { passes.forEach(PostPass::close); }
}
