package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.mojang.blaze3d.audio.Channel;

import dev.alrarex.wormholes.mixin.SoundEngineAccessor;
import dev.alrarex.wormholes.mixin.SoundManagerAccessor;
import dev.alrarex.wormholes.client.SeamlessLoopStream;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class HyperspaceMusic {

    // ticks a track takes to fade in, and to fade out.
    private static final int FADE_TICKS = 120;

    /**
     * volume is the track's full level; a fadeOutSeconds of 0 means no timed fade.
     */
    private record Mix(float volume, int fadeOutSeconds) {}

    // mix for a track not listed in MIXES.
    private static final Mix UNKNOWN = new Mix(0.75f, 0);

    // per-track volume and, for tracks without a seamless loop, the length in seconds that
    // decides when they fade out.
    private static final Map<String, Mix> MIXES = Map.of(
            "hyperspace_wormholes:sounds/music/hyperspace.ogg", new Mix(0.75f, 203),
            "hyperspace_wormholes:sounds/music/dream_az.ogg", new Mix(0.6f, 212),
            "hyperspace_wormholes:sounds/music/za/hyperspace_lumiose_field.ogg", new Mix(0.7f, 0),
            "hyperspace_wormholes:sounds/music/za/hyperspace_lumiose_field_2.ogg", new Mix(0.51f, 0),
            "hyperspace_wormholes:sounds/music/za/hyperspace_special_field.ogg", new Mix(1.0f, 0));

    // whether Reactive Music has been told to leave Hyperspace alone
    private static boolean quietened;

    /**
     * fadeAt of -1 means the track never fades out on its own.
     */
    private static class Track extends AbstractTickableSoundInstance {
        private final float level;
        private int age;
        private int fadeAt = -1;

        Track(SoundEvent music, SoundManager manager) {
            super(music, SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            resolve(manager);
            String path = sound == null ? "" : sound.getPath().toString();
            Mix mix = MIXES.getOrDefault(path, UNKNOWN);
            this.level = mix.volume();
            // starts at one tick's share of its level, so the first tick is never at full volume.
            this.volume = level / FADE_TICKS;

            // a track with a seamless loop loops on its own and starts fading out after one more
            // pass of the loop.
            SeamlessLoopStream.Loop loop = sound == null ? null : SeamlessLoopStream.loopFor(sound.getPath());
            if (loop != null) {
                this.looping = true;
                this.delay = 0;
                // one more pass past the loop end: with start 100, end 500 and rate 50, heard is
                // 900 and fading starts at 900 / 50 * 20 = 360 ticks.
                double heard = loop.end() + 1.0 * (loop.end() - loop.start());
                this.fadeAt = (int) Math.round(heard / loop.rate() * 20.0);
            } else if (mix.fadeOutSeconds() > 0) {
                // the fade ends exactly at the track's length: 203 seconds gives 4060 - 120 =
                // 3940.
                this.fadeAt = mix.fadeOutSeconds() * 20 - FADE_TICKS;
            }
        }

        @Override
        public void tick() {
            age++;
            // a glitch takes over volume and pitch and stops the track itself.
            if (glitchLength > 0) { tear(); return; }

            float blend = Math.min(1.0f, age / (float) FADE_TICKS);
            // the lower of the fade-in and fade-out ramps wins, so a fade-out during the fade-in
            // never jumps up.
            if (fadeAt >= 0 && age >= fadeAt) blend = Math.min(blend, 1.0f - (age - fadeAt) / (float) FADE_TICKS);
            // a quarter sine eases the ramp; blend is held at 0 or more so the volume never goes
            // negative.
            volume = level * Mth.sin(Math.max(0.0f, blend) * (float) Math.PI / 2);
            if (fadeAt >= 0 && age >= fadeAt + FADE_TICKS) stop();
        }

        private void tear() {
            // f runs from 0 at the glitch's start towards 1 at its end.
            float f = 1.0f - (float) glitchLeft / glitchLength;
            // a new dropout and pitch every three ticks, more broken as the glitch goes on.
            if (glitchLeft % 3 == 0) {
                // dropout odds rise from 15% to 75%; pitch drifts from 1.0 towards 0.5 with ever
                // wider jitter, held within 0.5 to 1.5.
                dropped = random.nextFloat() < 0.15f + 0.60f * f;
                pitch = Mth.clamp(1.0f - f * 0.5f + (random.nextFloat() - 0.5f) * (0.1f + 0.8f * f), 0.5f, 1.5f);
            }
            // falls quadratically from the volume at the glitch's start to silence.
            volume = dropped ? 0.0f : glitchFrom * (1.0f - f * f);
            if (--glitchLeft <= 0) stop();
        }

        private int glitchLeft;
        private int glitchLength;
        private float glitchFrom;
        private boolean dropped;

        void glitch(int ticks) {
            // ignores zero or negative lengths and a glitch already under way.
            if (ticks <= 0 || glitchLength > 0) return;
            glitchLength = glitchLeft = ticks;
            glitchFrom = volume;
        }

        boolean blending() { return fadeAt >= 0 && age >= fadeAt; }
        void end() { stop(); }
    }

    private static Track playing;
    private static Track leaving;
    /**
     * -1 means no song has played since entering, so the next pick is random.
     */
    private static int song = -1;

    // set while a glitch tears the music; no new track starts then.
    private static boolean silent;

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post t) -> tick(Minecraft.getInstance()));
    }

    static void glitch(int ticks) {
        // glitch(0) only clears silent; it does not end a glitch already running.
        silent = ticks > 0;
        if (playing != null) playing.glitch(ticks);
        if (leaving != null) leaving.glitch(ticks);
    }

    private static void tick(Minecraft client) {
        boolean there = client.level != null && client.level.dimension().equals(Hyperspace.HYPERSPACE);
        if (!there) {
            end(client, playing);
            end(client, leaving);
            // reset so re-entering starts fresh with a random song.
            playing = null; leaving = null; silent = false; song = -1;
            return;
        }

        // once, on first entering Hyperspace: keep Reactive Music from playing over our tracks.
        if (!quietened) { quietened = true; quietenReactiveMusic(); }

        // our track replaces the game's music in here.
        client.getMusicManager().stopPlaying();

        if (leaving != null && !client.getSoundManager().isActive(leaving)) leaving = null;
        if (silent) return;

        // a running track starts blending out before it ends, so the next one enters under it.
        if (playing != null && playing.blending() && leaving == null) { leaving = playing; playing = null; }

        if (playing != null && client.getSoundManager().isActive(playing)) {
            // during a battle, keep our tracks' channels from staying paused.
            if (CobblemonClient.INSTANCE.getBattle() != null) {
                keepRunning(client, playing);
                if (leaving != null) keepRunning(client, leaving);
            }
            return;
        }

        // a random song first, then the rest in order.
        var songs = ModSounds.HYPERSPACE_SONGS;
        // e.g. with 5 songs and a first pick of 3, the order runs 3, 4, 0, 1.
        song = song < 0 ? client.level.getRandom().nextInt(songs.size()) : (song + 1) % songs.size();
        playing = new Track(songs.get(song), client.getSoundManager());
        client.getSoundManager().play(playing);
    }

    private static void end(Minecraft client, Track track) {
        if (track == null) return;
        track.end();
        client.getSoundManager().stop(track);
    }

    // unpauses the channel playing this track, if it has one.
    private static void keepRunning(Minecraft client, Track track) {
        ChannelAccess.ChannelHandle handle = ((SoundEngineAccessor) ((SoundManagerAccessor) client.getSoundManager()).hyperspace_wormholes$getSoundEngine())
                .hyperspace_wormholes$getInstanceToChannel().get(track);
        if (handle != null) handle.execute(Channel::unpause);
    }

    // adds Hyperspace to Reactive Music's blacklisted dimensions, if that mod is present.
    private static void quietenReactiveMusic() {
        try {
            Class<?> reactive = Class.forName("circuitlord.reactivemusic.ReactiveMusic");
            Object config = reactive.getField("config").get(null);
            @SuppressWarnings("unchecked")
            List<String> dimensions = (List<String>) config.getClass().getField("blacklistedDimensions").get(config);
            String name = Hyperspace.HYPERSPACE.location().toString();
            // any failure, including the mod being absent, is ignored, and it is tried only once
            // per game run.
            if (!dimensions.contains(name)) dimensions.add(name);
        } catch (Throwable ignored) {}
    }
}
