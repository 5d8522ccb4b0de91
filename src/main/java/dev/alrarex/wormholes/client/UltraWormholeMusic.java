package dev.alrarex.wormholes.client;

import dev.alrarex.wormholes.Wormholes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Looping music for the wormhole ride. It stops vanilla's music once it has
 * played a while, ducks while the ride is covered, and fades out when the
 * ride ends or never starts.
 */
public final class UltraWormholeMusic extends AbstractTickableSoundInstance {

    /** Ticks a full fade-out takes. */
    private static final float FADE_TICKS = 40F;
    /** Ticks a full duck takes while the ride is covered. */
    private static final float DUCK_TICKS = 50F;
    /** Ticks to rise back to full level. */
    private static final float BACK_TICKS = 20F;
    /** Level the music ducks to while the ride is covered. */
    private static final float DUCKED = 0.6F;
    /**
     * Ticks of ours before vanilla's music is stopped.
     */
    private static final int VANILLA_OFF_TICKS = 40;

    private static UltraWormholeMusic current;

    public static boolean isPlaying() {
        return current != null
                && !current.isStopped()
                && Minecraft.getInstance().getSoundManager().isActive(current);
    }

    /** Whether it is playing and not fading out. */
    public static boolean isPlayingForRide() {
        return isPlaying() && !current.fading;
    }

    /** The current instance, or null. */
    public static UltraWormholeMusic current() {
        return current;
    }

    public static void start() {
        // Playing but fading: it is revived in place. ticks and rideSeen are reset, so the
        // 200-tick wait for a ride starts over.
        if (isPlayingForRide()) return;
        if (isPlaying()) {
            current.rideSeen = false;
            current.fading = false;
            current.ticks = 0;
            return;
        }
        // A stale instance is stopped before it is replaced.
        if (current != null) current.stop();
        current = new UltraWormholeMusic();
        Minecraft.getInstance().getSoundManager().play(current);
        // Ask Reactive Music to hold its own music back.
        UltraWorldMusic.holdReactiveMusic(current);
    }

    /**
     * Stops vanilla's music, once per instance.
     */
    public static void stopVanilla() {
        // Once per instance; each new instance stops vanilla's music again.
        if (current == null || current.vanillaOff) return;
        current.vanillaOff = true;
        Minecraft.getInstance().getMusicManager().stopPlaying();
    }

    /** Eases out instead of hard-stopping. */
    public static void fadeOut() {
        if (current != null) current.fading = true;
    }

    /** Stops it at once. */
    public static void stopNow() {
        if (current != null) current.stop();
        current = null;
    }

    private boolean vanillaOff;
    private float level = 1F;
    private int ticks;
    /** Whether the ride has been active since this instance (re)started. */
    private boolean rideSeen;

    private UltraWormholeMusic() {
        super(Wormholes.ULTRA_WORMHOLE_MUSIC, SoundSource.MUSIC, RandomSource.create());
        this.looping = true;
        // Music is a relative sound without attenuation.
        this.relative = true;
        this.attenuation = SoundInstance.Attenuation.NONE;
    }

    private boolean fading;

    @Override
    public void tick() {
        ticks++;
        // Fade out if no ride has shown up within 200 ticks.
        if (RideClient.isActive()) rideSeen = true;
        else if (!rideSeen && ticks > 200) fading = true;
        // Vanilla's music is stopped only after 40 of our ticks, and not while fading.
        if (ticks > VANILLA_OFF_TICKS && !fading) stopVanilla();

        if (!fading) {
            // Rises 0.05 per tick, so it goes from 0 to 1 in 20 ticks.
            level = Math.min(1F, level + 1F / BACK_TICKS);
        } else if (RideClient.isCovered() && !UltraWorldMusic.isPlayingHere()) {
            // While covered, sink only down to the ducked level.
            level = Math.max(Math.min(level, DUCKED), level - 1F / DUCK_TICKS);
        } else {
            level -= 1F / FADE_TICKS;
        }
        // Smoothstep the level into the volume.
        volume = level <= 0F ? 0F : level * level * (3F - 2F * level);
        if (level <= 0F) {
            stop();
            // start() may already have replaced current, so only our own reference is cleared.
            if (current == this) current = null;
        }
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
