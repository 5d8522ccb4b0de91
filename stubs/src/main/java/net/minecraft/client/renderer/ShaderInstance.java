/** Stand-in for Minecraft's ShaderInstance: a named core shader; its uniforms are read from its JSON, nothing is compiled. */
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms;

    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws IOException {
        this(id.toString(), format, uniforms(provider, id.withPath("shaders/core/" + id.getPath() + ".json")));
    }

    public ShaderInstance(String name, VertexFormat format, Map<String, Uniform> uniforms) {
        this.name = name;
        this.format = format;
        this.uniforms = uniforms;
    }

    static Map<String, Uniform> uniforms(ResourceProvider provider, ResourceLocation file) throws IOException {
        Map<String, Uniform> out = new LinkedHashMap<>();
        try (Reader reader = provider.openAsReader(file)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("uniforms")) for (JsonElement u : json.getAsJsonArray("uniforms")) {
                String n = u.getAsJsonObject().get("name").getAsString();
                out.put(n, new Uniform(n));
            }
        }
        return out;
    }

    public String getName() { return name; }

    public Uniform getUniform(String name) { return uniforms.get(name); }

    public Uniform safeGetUniform(String name) { return uniforms.getOrDefault(name, new Uniform(name)); }

    /**
     * Closing does nothing, unlike Minecraft, which frees the compiled shader program.
     */
    @Override public void close() {}
}
