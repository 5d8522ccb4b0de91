package dev.alrarex.wormholes.client;

import dev.alrarex.wormholes.mixin.SoundEngineAccessor;
import dev.alrarex.wormholes.mixin.SoundManagerAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * The ride's sound balance: other sounds are turned down while the ride's music plays.
 *
 * <p>The factor is applied straight to the playing sound channels, leaving the user's volume settings untouched.
 */
public final class RideHush {
    /** The lowest factor other sounds are turned down to. */
    private static final float LEAST = 0.0005f;

    /** The current volume factor for other sounds. */
    private static float others = 1f;
    private static boolean ride;

    private RideHush() {
    }

    /**
     * The ride flag latches while the wormhole music plays. It clears only once quiet reaches 0,
     * so UltraWorldMusic stays at full volume through the fade.
     */
    static void set(final Minecraft mc, final float quiet) {
        if (UltraWormholeMusic.isPlaying()) {
            ride = true;
        } else if (quiet <= 0f) {
            ride = false;
        }
        // quiet = 1 gives LEAST, not 0. An unchanged factor skips the channel update.
        final float now = Math.max(LEAST, 1f - quiet);
        if (now == others) return;
        others = now;

        // Recompute and apply the volume of every playing sound.
        final SoundEngineAccessor engine = (SoundEngineAccessor) ((SoundManagerAccessor) mc.getSoundManager()).hyperspace_wormholes$getSoundEngine();
        // Before the engine loads there are no channels, but others is already updated for later
        // sounds.
        if (!engine.hyperspace_wormholes$isLoaded()) return;
        engine.hyperspace_wormholes$getInstanceToChannel().forEach((sound, handle) -> {
            final float volume = engine.hyperspace_wormholes$calculateVolume(sound);
            handle.execute(channel -> channel.setVolume(volume));
        });
    }

    /** The volume factor for a sound: the ride's music stays at full volume, everything else is hushed. */
    public static float of(final SoundInstance sound) {
        // && binds tighter than ||: wormhole music always plays at 1, and world music plays at 1
        // only while ride is set.
        return sound instanceof UltraWormholeMusic
                || ride && sound instanceof UltraWorldMusic ? 1f : others;
    }
}
