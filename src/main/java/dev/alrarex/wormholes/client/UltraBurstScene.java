/*
 * Plays a client-side charge-up effect on the entity named by a payload, unless the cinematic
 * accepts the payload first. start sets age to 0, and each unpaused client tick then advances it,
 * moves centre to the entity, spawns particles and timed sounds up to the burst at age == total,
 * and afterwards keeps only the screen flash for HOLD plus FLASH_OUT more ticks. The HUD callback
 * reads the same age and total to work out the white overlay, and logging out sets age to -1,
 * which stops both.
 */
package dev.alrarex.wormholes.client;

import dev.alrarex.wormholes.client.cinematic.UltraBurstCinematic;
import dev.alrarex.wormholes.network.UltraBurstPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side Ultra Burst effect: particles gather on an entity while sounds build up, then a white
 * flash covers the screen and fades out.
 */
public final class UltraBurstScene {
    /** Ticks the white flash takes to fade in before the burst. */
    private static final int FLASH_IN = 20;

    /**
     * Ticks the flash takes to fade back out after the hold.
     */
    private static final int FLASH_OUT = 24;
    /**
     * Ticks the screen stays fully white right after the burst.
     */
    private static final int HOLD = 4;

    private static int entityId = -1;

    /**
     * Length of the charge in ticks, taken from the payload; the burst happens on the tick where
     * age equals it.
     */
    private static int total;
    /** {@code -1} = idle. */
    private static int age = -1;
    /**
     * Point about 55% up the entity's height; it keeps its last value when the entity cannot be
     * found, so the effect carries on where it was last seen.
     */
    private static Vec3 centre = Vec3.ZERO;

    private UltraBurstScene() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> tick());
        WormholesClient.onHud(UltraBurstScene::render);
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> age = -1);
    }

    public static void start(UltraBurstPayload payload) {
        // The cinematic takes over when it can play; otherwise the scene runs on its own.
        if (UltraBurstCinematic.play(payload.entityId(), -1)) {
            return;
        }
        entityId = payload.entityId();
        total = payload.ticks();
        age = 0;
        follow();
    }

    private static void follow() {
        Minecraft mc = Minecraft.getInstance();
        Entity entity = mc.level == null ? null : mc.level.getEntity(entityId);
        if (entity != null) {
            centre = entity.position().add(0, entity.getBbHeight() * 0.55, 0);
        }
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (age < 0 || mc.level == null || mc.isPaused()) return;
        age++;
        // With total = 100, the scene goes idle on the tick where age reaches 129, past 100 + 4 +
        // 24.
        if (age > total + HOLD + FLASH_OUT) {
            age = -1;
            return;
        }
        follow();
        if (age > total) return; // After the burst only the flash remains.

        // Runs from 1/total up to 1, so gather grows from 2 to 12 particles per tick.
        float t = (float) age / total;

        // Particles flying in towards the centre, more as the charge builds.
        int gather = (int) (2 + 10 * t);
        RandomSource random = mc.level.getRandom();
        for (int i = 0; i < gather; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            // Random point on a sphere shell of radius 5 to 9 around centre, launched inward at 9%
            // of its offset per tick.
            double b = (random.nextDouble() - 0.5) * Math.PI;
            double r = 5 + random.nextDouble() * 4;
            Vec3 from = centre.add(Math.cos(a) * Math.cos(b) * r, Math.sin(b) * r, Math.sin(a) * Math.cos(b) * r);
            Vec3 v = centre.subtract(from).scale(0.09);
            mc.level.addParticle(ParticleTypes.END_ROD, from.x, from.y, from.z, v.x, v.y, v.z);
        }
        // Three sparks circling on a shrinking radius.
        double spin = age * (0.15 + 0.5 * t);
        for (int k = 0; k < 3; k++) {
            double a = spin + k * Math.PI * 2 / 3;
            // Shrinks from 3.2 blocks at the start to 1.28 at the burst.
            double r = 3.2 * (1 - 0.6 * t);
            mc.level.addParticle(
                    ParticleTypes.ELECTRIC_SPARK,
                    centre.x + Math.cos(a) * r,
                    centre.y + Math.sin(age * 0.2 + k) * 1.2,
                    centre.z + Math.sin(a) * r,
                    0,
                    0.02,
                    0);
        }

        // Sounds rise in pitch as the charge builds, ending in the burst.
        if (age == 1) sound(SoundEvents.BEACON_POWER_SELECT, 2.0f, 0.5f);
        // Integer division: with total = 100 these fire at ages 40 and 80; the second one only
        // plays when total is above 20.
        if (age == total * 2 / 5) sound(SoundEvents.BEACON_AMBIENT, 3.0f, 0.7f);
        if (age == total - 20) sound(SoundEvents.BEACON_ACTIVATE, 3.0f, 1.4f);
        if (age == total) {
            sound(SoundEvents.TOTEM_USE, 2.0f, 1.2f);
            // Eighty particles spread evenly around a horizontal ring; i % 5 gives five vertical
            // speeds from -0.24 to 0.24.
            for (int i = 0; i < 80; i++) {
                double a = i * Math.PI * 2 / 80;
                mc.level.addParticle(
                        ParticleTypes.END_ROD,
                        centre.x,
                        centre.y,
                        centre.z,
                        Math.cos(a) * 0.6,
                        (i % 5 - 2) * 0.12,
                        Math.sin(a) * 0.6);
            }
        }
    }

    private static void sound(SoundEvent event, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            mc.level.playLocalSound(centre.x, centre.y, centre.z, event, SoundSource.NEUTRAL, volume, pitch, false);
        }
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        if (age < 0) return;
        // Adds the partial tick so the fade changes smoothly between ticks.
        float now = age + delta.getGameTimeDeltaPartialTick(false);
        float white;
        // With total = 100: white is 0 before 80, 0.5 at 90, 1 from 100 to 104, 0.5 at 116, and 0
        // from 128.
        if (now < total - FLASH_IN) white = 0;
        else if (now < total) white = (now - (total - FLASH_IN)) / FLASH_IN;
        else if (now < total + HOLD) white = 1;
        else white = 1 - (now - total - HOLD) / FLASH_OUT;
        white = Mth.clamp(white, 0, 1);
        if (white <= 0) return;
        // Puts the alpha in the top byte over white RGB.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), ((int) (white * 255)) << 24 | 0x00FFFFFF);
    }
}
