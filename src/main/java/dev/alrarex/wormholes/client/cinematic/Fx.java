package dev.alrarex.wormholes.client.cinematic;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.PrimaryAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockActiveAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers shared by the cinematics: easing curves, screen tints, camera placement checks, and held animations.
 */
final class Fx {
    private Fx() {
    }

    /**
     * animation group the cinematic motions are taken from.
     */
    static final String MOTIONS = "necrozma_ultraburst";

    /**
     * A primary animation held on a posable state for the length of a cinematic.
     */
    static final class Motion {
        @Nullable private PrimaryAnimation primary;
        @Nullable private BedrockActiveAnimation active;
        @Nullable private String name;

        /**
         * An identity check on primary: once anything else becomes the primary animation, this
         * reports false.
         */
        boolean playing(PosableState state, String name) {
            return state.getPrimaryAnimation() == primary && name.equals(this.name)
                    && primary != null && active != null;
        }

        /**
         * Reads the active animation, so call it only after start() or a true playing().
         */
        float length() {
            return (float) active.getAnimation().getAnimationLength();
        }

        /** pins the animation's start time to {@code started}. */
        void hold(float started) {
            // The 0.001 s tolerance avoids rewriting the start time every frame. Both objects are
            // kept in step.
            if (Math.abs(active.getStartedSeconds() - started) > 0.001f) {
                active.setStartedSeconds(started);
                primary.setStarted(started);
            }
        }

        @Nullable
        static BedrockAnimation find(String name) {
            // Looks up "animation.necrozma_ultraburst.<name>"; null if that animation is not
            // loaded.
            return BedrockAnimationRepository.INSTANCE.getAnimationOrNull(MOTIONS, "animation." + MOTIONS + "." + name);
        }

        /**
         * installs a primary animation playing the given animation from {@code started}.
         */
        void start(PosableState state, BedrockAnimation animation, String name, float started) {
            BedrockActiveAnimation active = new BedrockActiveAnimation(animation);
            // Constant weight of 1 and no excluded labels.
            PrimaryAnimation primary = new PrimaryAnimation(active, t -> 1.0f, Set.of(), false);
            state.addPrimaryAnimation(primary);
            active.setStartedSeconds(started);
            primary.setStarted(started);
            this.primary = primary;
            this.active = active;
            this.name = name;
        }

        /**
         * stops the motion, re-resolving the entity so there's no stale reference.
         */
        void stop(int entityId) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null && mc.level.getEntity(entityId) instanceof PokemonEntity necrozma
                    && necrozma.getDelegate() instanceof PosableState state
                    && primary != null && state.getPrimaryAnimation() == primary) state.setPrimaryAnimation(null);
            primary = null;
            active = null;
            name = null;
        }
    }

    /**
     * 0 before start, 1 after finish.
     */
    static float ramp(double f, double from, double to) {
        // Example: ramp(15, 10, 20) = 0.5.
        return (float) Mth.clamp((f - from) / (to - from), 0, 1);
    }

    /**
     * ramp with ease-in-out.
     */
    static float smooth(double f, double from, double to) {
        float t = ramp(f, from, to);
        // Smoothstep: 0.25 maps to 0.15625 and 0.5 stays 0.5. Slopes are flat at both ends.
        return t * t * (3 - 2 * t);
    }

    /**
     * 0 before in, 1 from full to out, 0 after gone.
     */
    static float window(double f, double in, double full, double out, double gone) {
        // Expects in ≤ full ≤ out ≤ gone.
        return smooth(f, in, full) * (1 - smooth(f, out, gone));
    }

    /**
     * ARGB with the given alpha on an RGB color.
     */
    static int argb(float alpha, int rgb) {
        // The alpha byte is truncated (0.5 gives 127), and any high byte in rgb is dropped.
        return (int) (Mth.clamp(alpha, 0, 1) * 255) << 24 | rgb & 0x00FFFFFF;
    }

    /**
     * fills the whole screen with an RGB tint at the given alpha.
     */
    static void tint(GuiGraphics g, int w, int h, float alpha, int rgb) {
        // Skips fills whose alpha would round to about zero.
        if (alpha > 0.002f) g.fill(0, 0, w, h, argb(alpha, rgb));
    }

    /**
     * the fade out of black: full black, clearing linearly over the given ticks.
     */
    static void fadeBack(GuiGraphics g, int fadeAge, float partialTick, int ticks) {
        // Example: ticks = 20, age 10, partial 0.5 gives black = 0.475.
        float black = 1 - Mth.clamp((fadeAge + partialTick) / ticks, 0, 1);
        if (black > 0) g.fill(0, 0, g.guiWidth(), g.guiHeight(), argb(black, 0x000000));
    }

    /** vertical offsets checked around a camera position. */
    private static final double[] BLOCK_CHECKS = {-0.2, 0.0, 0.2};

    /**
     * true if any checked point around the position lies inside a block's collision shape.
     */
    static boolean blocked(Vec3 pos) {
        Minecraft mc = Minecraft.getInstance();
        for (double dy : BLOCK_CHECKS) {
            BlockPos block = BlockPos.containing(pos.x, pos.y + dy, pos.z);
            if (!mc.level.getBlockState(block).getCollisionShape(mc.level, block).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Ray test between two points, ignoring fluids: true if no block is in the way.
     */
    static boolean sees(Vec3 from, Vec3 to) {
        Minecraft mc = Minecraft.getInstance();
        // Casts from the target back to the start against visual shapes; any hit counts as
        // blocked.
        return mc.level.clip(new ClipContext(to, from, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.MISS;
    }

    /**
     * largest fraction of the subject-to-camera offset, stepping down by 0.05 and floored at {@code min}, whose spot
     * is clear of blocks and sees the subject.
     */
    static double keep(Vec3 pos, Vec3 subject, double min) {
        double keep = 1.0;
        // Tries 1.0, 0.95, … down toward min. If no spot is clear, the loop runs out and min is
        // used.
        for (; keep > min; keep -= 0.05) {
            // keep scales the offset from the subject. Example: 0.5 puts the camera halfway to its
            // planned spot.
            Vec3 at = subject.add(pos.subtract(subject).scale(keep));
            if (!blocked(at) && sees(at, subject)) break;
        }
        // Float stepping can end just under min; this clamps it back.
        return Math.max(keep, min);
    }

}
