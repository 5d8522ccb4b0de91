/** Stand-in for Minecraft's ParticleEngine: keeps and ticks the particles added; vanilla particle providers are not rebuilt, so createParticle makes none. */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    public final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) { particles.add(particle); }

    /**
     * Always null and adds nothing here; Minecraft builds the particle from its registered
     * provider and adds it.
     */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) { return null; }

    public void tick() {
        for (Particle p : new ArrayList<>(particles)) p.tick();
        particles.removeIf(p -> !p.isAlive());
    }

    public void render(LightTexture lightTexture, Camera camera, float partialTick) {}
}
