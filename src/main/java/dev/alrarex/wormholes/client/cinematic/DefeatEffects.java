package dev.alrarex.wormholes.client.cinematic;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.UltraWorldMusic;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Effects of the defeat scene: the dim stages, the landing dust and shake, the defeat music and the screen fades.
 */
final class DefeatEffects {
    /** aspect prefix of the dim stages. */
    static final String DIM = "ultra-dim-";
    /** frames at which the dim stage steps up. */
    private static final int[] DIM_AT = {92, 106, 120};
    /** the frame Necrozma lands on. */
    private static final int LAND = 86;

    /**
     * Static state: one defeat scene at a time, and start() resets it.
     */
    private static int dim;
    private static boolean landed;
    private static float size = 1;
    @Nullable
    private static SoundInstance stream;

    private DefeatEffects() {
    }

    /** resets the effects and starts the defeat music. */
    static void start(PokemonEntity necrozma, float sizeFactor) {
        // Scales both the landing dust ring and the shake amplitude.
        size = sizeFactor;
        dim = 0;
        landed = false;
        setDim(necrozma, 0);
        Minecraft mc = Minecraft.getInstance();
        // the regular music stops for the defeat track.
        mc.getMusicManager().stopPlaying();
        // Stops a previous defeat track first so two never overlap.
        if (stream != null) mc.getSoundManager().stop(stream);
        // Non-looping, unattenuated and relative, so it plays at full volume wherever the listener
        // is.
        stream = new SimpleSoundInstance(Wormholes.id("usum.necrozma_defeat"), SoundSource.MASTER, 1.0f, 1.0f,
                SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        mc.getSoundManager().play(stream);
        UltraWorldMusic.holdReactiveMusic(stream);
    }

    /** dim stages on schedule, and the landing dust once. */
    static void tick(double f, @Nullable PokemonEntity necrozma) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Once the ultra form is gone, the dim stage is left as it stands.
        if (necrozma != null && !NecrozmaSceneCinematic.ultraGone()) {
            int want = 0;
            // Counts the thresholds reached. Example: f = 110 gives stage 2. Seeking back lowers
            // it again.
            for (int at : DIM_AT) if (f >= at) want++;
            if (want != dim) setDim(necrozma, want);
        }
        // The landed flag makes the dust fire once per start(), even if the frame later moves back
        // past LAND.
        if (!landed && f >= LAND) {
            landed = true;
            RandomSource random = mc.level.getRandom();
            Vec3 c = NecrozmaSceneCinematic.base();
            // 70 particles on a ring 1 to 6 blocks times size across, every third one POOF,
            // drifting outward.
            for (int i = 0; i < 70; i++) {
                double a = random.nextDouble() * (float) (2 * Math.PI);
                double r = (1 + random.nextDouble() * 5) * size;
                mc.level.addParticle(i % 3 == 0 ? ParticleTypes.POOF : ParticleTypes.CLOUD,
                        c.x + Math.cos(a) * r, c.y + 0.3, c.z + Math.sin(a) * r,
                        Math.cos(a) * 0.12, 0.03 + random.nextDouble() * 0.05, Math.sin(a) * 0.12);
            }
        }
    }

    /**
     * forgets the current dim stage, so the next tick applies it again.
     */
    static void formChanged() {
        // With dim at 0, any stage above 0 differs on the next tick and is written again.
        dim = 0;
    }

    /** stops the music and strips the dim stages from every Pokémon still wearing one. */
    static void stop() {
        Minecraft mc = Minecraft.getInstance();
        if (stream != null) mc.getSoundManager().stop(stream);
        stream = null;
        if (mc.level == null) return;
        for (Entity e : mc.level.entitiesForRendering())
            if (e instanceof PokemonEntity p && p.getEntityData().get(PokemonEntity.getASPECTS()).stream()
                    .anyMatch(a -> a.startsWith(DIM))) setDim(p, 0);
    }

    /**
     * replaces the dim aspect with the given stage; a stage is only added while the ultra-fusion aspect is worn.
     */
    private static void setDim(PokemonEntity necrozma, int stage) {
        dim = stage;
        Set<String> aspects = necrozma.getEntityData().get(PokemonEntity.getASPECTS());
        Set<String> next = new HashSet<>();
        for (String a : aspects) if (!a.startsWith(DIM)) next.add(a);
        // Stage 0, or a Pokémon without ultra-fusion, ends up with no dim aspect at all.
        if (stage > 0 && next.contains("ultra-fusion")) next.add(DIM + stage);
        // Writes entity data only when the set actually changed.
        if (!next.equals(aspects)) necrozma.getEntityData().set(PokemonEntity.getASPECTS(), next);
    }

    /**
     * the camera shake after the landing, fading out over 16 frames.
     */
    static Vec3 shake(double f) {
        if (f < LAND || f > LAND + 16) return Vec3.ZERO;
        // Linear falloff. Example: f = 94 is halfway, so amp = 0.07 × size.
        double amp = 0.14 * size * (1 - (f - LAND) / 16);
        return new Vec3(Math.sin(f * 2.3) * amp, Math.cos(f * 3.1) * amp, Math.sin(f * 1.7 + 2) * amp);
    }

    /**
     * the screen fades in from black over the first 8 frames, and back out to black from frame 400.
     */
    static void screen(GuiGraphics g, double f, int w, int h) {
        Fx.tint(g, w, h, 1 - (float) Mth.clamp(f / 8, 0, 1), 0x000000);
        // Second fade reaches full black at frame 410. Both tints are drawn, and each is skipped
        // when near zero.
        Fx.tint(g, w, h, (float) Mth.clamp((f - 400) / 10, 0, 1), 0x000000);
    }
}
