/** Stand-in for Minecraft's EffectInstance: a post-processing program; uniforms come from its JSON, samplers are kept, nothing is compiled. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class EffectInstance implements AutoCloseable {
    private final Map<String, Uniform> uniforms;
    public final Map<String, IntSupplier> samplers = new HashMap<>();

    public EffectInstance(ResourceProvider provider, String name) throws IOException {
        ResourceLocation id = ResourceLocation.parse(name);
        ResourceLocation file = id.withPath("shaders/program/" + id.getPath() + ".json");
        // Vanilla programs (blit, ...) are not on the classpath; they have no uniforms the mod reads.
        this.uniforms = id.getNamespace().equals("minecraft") && provider.getResource(file).isEmpty() ? new HashMap<>() : ShaderInstance.uniforms(provider, file);
    }

    public Uniform getUniform(String name) { return uniforms.get(name); }

    public void setSampler(String name, IntSupplier texture) { samplers.put(name, texture); }

    /**
     * Releases nothing; Minecraft frees the compiled program here.
     */
    @Override public void close() {}
}
