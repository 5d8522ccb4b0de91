/** Stand-in for Minecraft's ParticleType: one kind of particle. */
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    /**
     * The flag is dropped here, unlike Minecraft, which keeps it for getOverrideLimiter.
     */
    protected ParticleType(boolean overrideLimiter) {}
}
