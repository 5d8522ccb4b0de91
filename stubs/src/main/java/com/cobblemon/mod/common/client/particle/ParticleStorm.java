/** Stand-in for Cobblemon's ParticleStorm: one running particle effect, its emitter matrix, source entity and target (spawns nothing). */
package com.cobblemon.mod.common.client.particle;

import com.bedrockk.molang.runtime.MoLangRuntime;
import com.cobblemon.mod.common.client.render.MatrixWrapper;
import kotlin.jvm.functions.Function0;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ParticleStorm {
    private final BedrockParticleEffect effect;
    private final MatrixWrapper emitterSpaceMatrix;
    private final Entity entity;
    private final MoLangRuntime runtime;
    private final Function0<Vec3> targetPos;

    public ParticleStorm(BedrockParticleEffect effect, MatrixWrapper emitterSpaceMatrix, Entity entity, MoLangRuntime runtime, Function0<Vec3> targetPos) {
        this.effect = effect;
        this.emitterSpaceMatrix = emitterSpaceMatrix;
        this.entity = entity;
        this.runtime = runtime;
        this.targetPos = targetPos;
    }

    public BedrockParticleEffect getEffect() { return effect; }
    public MatrixWrapper getEmitterSpaceMatrix() { return emitterSpaceMatrix; }
    public Entity getEntity() { return entity; }
    public MoLangRuntime getRuntime() { return runtime; }
    public Function0<Vec3> getTargetPos() { return targetPos; }

    /**
     * Spawns nothing in this stub, unlike Cobblemon, which starts the particle effect.
     */
    public void spawn() {}
}
