/** Stand-in for Minecraft's Particle: position, motion, age and colour; ticking moves it, drawing does nothing. */
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo, yo, zo, x, y, z, xd, yd, zd;
    protected int age, lifetime;
    protected boolean hasPhysics = true, removed;
    protected float gravity, friction = 0.98F, bbWidth = 0.6F, bbHeight = 1.8F;
    protected float rCol = 1, gCol = 1, bCol = 1;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd; this.yd = yd; this.zd = zd;
    }

    public void setParticleSpeed(double xd, double yd, double zd) { this.xd = xd; this.yd = yd; this.zd = zd; }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public Particle scale(float scale) { setSize(0.2F * scale, 0.2F * scale); return this; }

    protected void setSize(float width, float height) { bbWidth = width; bbHeight = height; }

    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }

    public void setLifetime(int lifetime) { this.lifetime = lifetime; }

    /**
     * hasPhysics is ignored and motion is never collided with blocks, so particles pass through
     * terrain, unlike Minecraft's tick.
     */
    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        yd -= 0.04 * gravity;
        x += xd; y += yd; z += zd;
        xd *= friction; yd *= friction; zd *= friction;
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    /**
     * Always full bright here; Minecraft reads the level's light at the particle's position.
     */
    protected int getLightColor(float partialTick) { return 0xF000F0; }

    public void remove() { removed = true; }

    public boolean isAlive() { return !removed; }
}
