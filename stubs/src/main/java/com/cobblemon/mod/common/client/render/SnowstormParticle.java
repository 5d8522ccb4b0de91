/** Stand-in for Cobblemon's SnowstormParticle: one particle of a storm (drawn by nothing here). */
package com.cobblemon.mod.common.client.render;

import com.cobblemon.mod.common.client.particle.ParticleStorm;

public class SnowstormParticle {
    private final ParticleStorm storm;

    public SnowstormParticle(ParticleStorm storm) {
        this.storm = storm;
    }

    public ParticleStorm getStorm() { return storm; }

    /**
     * Draws nothing in this stub, unlike Cobblemon.
     */
    public void render() {}
}
