package dev.alrarex.wormholes.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.sound.BattleMusicController;
import com.cobblemon.mod.common.client.sound.instances.BattleMusicInstance;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.cinematic.Cinematics;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.LoopingAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Plays the current biome's background music itself when that music belongs
 * to this mod, in place of vanilla's music manager. The theme stays off while
 * Cobblemon's battle music, a cinematic or Necrozma's weakened hold is in
 * control, for a short while after that, and longer while an unowned fused
 * form is near. It fades out when the biome's theme changes or goes away.
 *
 * Each track plays its own "_intro.ogg" first when the resources supply one,
 * then loops the rest.
 */
public final class UltraWorldMusic extends AbstractTickableSoundInstance {

    /** Resource-name addition that names a track's one-shot intro. */
    private static final String INTRO = "_intro.ogg";
    /**
     * Set on every start attempt, even a successful one, so a theme that ends at once is retried
     * at most every 40 ticks.
     */
    private static final int RETRY_TICKS = 40;
    /** Volume change per tick when fading, so a full fade takes 40 ticks. */
    private static final float FADE_PER_TICK = 0.025F;
    /**
     * Faster fade-in, used when the wormhole music is still playing on arrival.
     */
    private static final float ARRIVE_PER_TICK = 0.05F;
    /**
     * Ticks after the last hold during which the theme stays off.
     */
    private static final int AFTER_HOLD = 20;
    /**
     * Ticks after the last hold during which a nearby fused form keeps the
     * theme off.
     */
    private static final int FIGHT_HOLD = 200;
    /** How near a fused form has to be to keep the theme off. */
    private static final double FIGHT_RANGE = 64D;
    private static final Set<String> FUSED = Set.of(
            "dusk-fusion",
            "dawn-fusion",
            "ultra-fusion"
    );

    /**
     * At most one instance; it is cleared once the sound manager no longer reports it active.
     */
    @Nullable private static UltraWorldMusic current;
    /** Ticks before the next start attempt, so a missing resource is not spun on. */
    private static int wait;
    /** Ticks since the last hold; MAX_VALUE when there was none. */
    private static int sinceHold = Integer.MAX_VALUE;
    /** Reactive Music's music-hold method, looked up once. */
    @Nullable private static Method reactiveHold;
    private static boolean reactiveLooked;

    private final float rise;
    private boolean fading;

    /**
     * rise is the volume added per tick: 0.025 reaches full in 40 ticks, 0.05 in 20. Without
     * fadeIn the instance starts at its default volume.
     */
    private UltraWorldMusic(SoundEvent theme, boolean fadeIn, float rise) {
        super(theme, SoundSource.MUSIC, RandomSource.create());
        // Music is a relative sound without attenuation.
        this.looping = true;
        this.relative = true;
        this.attenuation = Attenuation.NONE;
        if (fadeIn) this.volume = 0F;
        this.rise = rise;
    }

    /**
     * Registers the client tick that drives the music.
     */
    public static void register() {
        // Runs every client tick, even with no level loaded; update handles a null player.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> update(Minecraft.getInstance()));
    }

    public static boolean isPlaying() {
        return current != null && Minecraft.getInstance().getSoundManager().isActive(current);
    }

    /**
     * Whether our theme is playing and not fading out.
     */
    static boolean isPlayingHere() {
        // isPlaying() being true guarantees current is non-null here.
        return isPlaying() && !current.fading;
    }

    /** The playing instance, if any. */
    @Nullable
    public static UltraWorldMusic current() {
        return current;
    }

    /** Starts, keeps or fades the theme for this tick. */
    private static void update(Minecraft mc) {
        // Counted down first, so a wait of 40 means 40 ticks before the next attempt.
        if (wait > 0) wait--;

        // Own battle music, a cinematic or Necrozma's hold resets the hold count.
        if (mc.player == null || mc.level == null) {
            // With no player, the count is cleared, so the next start is not treated as coming
            // after a hold.
            sinceHold = Integer.MAX_VALUE;
        } else if (CobblemonClient.INSTANCE.getBattle() != null && ownBattleMusic(mc)
                || Cinematics.isShowing()
                || NecrozmaWeakened.holdsDown()) {
            sinceHold = 0;
        } else if (sinceHold < Integer.MAX_VALUE) {
            // Stops below MAX_VALUE, so the count never overflows.
            sinceHold++;
        }

        // Held shortly after a hold, and longer while an unowned fused form is near.
        boolean held = sinceHold < AFTER_HOLD || sinceHold < FIGHT_HOLD && near(mc, FUSED);
        if (held && current != null) {
            // A hold stops the theme at once, with no fade.
            mc.getSoundManager().stop(current);
            current = null;
        }

        SoundEvent theme = mc.player != null && mc.level != null
                && !UltraWormholeMusic.isPlayingForRide()
                && !held ? themeAt(mc) : null;
        // Drops an instance the manager has finished, including one that faded itself out.
        if (current != null && !mc.getSoundManager().isActive(current)) {
            current = null;
        }
        if (current != null) {
            // Theme changed or gone: ease out.
            current.fading = theme == null || !theme.getLocation().equals(current.getLocation());
            return;
        }
        if (theme == null || wait > 0) return;
        wait = RETRY_TICKS;
        // Vanilla's music manager is stopped before ours starts, so both never play together.
        mc.getMusicManager().stopPlaying();
        if (sinceHold < Integer.MAX_VALUE) {
            Wormholes.LOGGER.debug(
                    "[music] {} fades back in {} ticks after the last hold",
                    theme.getLocation(),
                    sinceHold
            );
        }
        // Fade in after a hold or on arrival from the wormhole, faster on arrival.
        boolean arriving = UltraWormholeMusic.isPlaying();
        // Past the hold check, a count below MAX_VALUE means a hold ended earlier; the start then
        // fades in. Otherwise it starts at once unless the ride music is still playing.
        current = new UltraWorldMusic(theme, arriving || sinceHold < Integer.MAX_VALUE,
                arriving ? ARRIVE_PER_TICK : FADE_PER_TICK);
        // Cleared so later starts do not count as coming after this hold.
        sinceHold = Integer.MAX_VALUE;
        mc.getSoundManager().play(current);
        holdReactiveMusic(current);
    }

    /**
     * Whether an unowned Pokémon with one of the given aspects is within
     * FIGHT_RANGE of the player.
     */
    private static boolean near(Minecraft mc, Set<String> forms) {
        // The inflated box is a cube, so corners reach about 111 blocks (64 times the square root
        // of 3). The player is excluded.
        for (var e : mc.level.getEntities(
                mc.player,
                mc.player.getBoundingBox().inflate(FIGHT_RANGE)
        )) {
            if (e instanceof PokemonEntity beast
                    && beast.getOwner() == null
                    && beast.getEntityData().get(PokemonEntity.getASPECTS()).stream()
                    .anyMatch(forms::contains)) {
                return true;
            }
        }
        return false;
    }

    /** Whether Cobblemon's battle music is playing and not fading out. */
    private static boolean ownBattleMusic(Minecraft mc) {
        BattleMusicInstance music = BattleMusicController.INSTANCE.getMusic();
        return !music.isFading() && mc.getSoundManager().isActive(music);
    }

    /**
     * Whether our theme should keep playing over the given battle music: a
     * player is in a level, no wormhole ride music plays, the battle music is
     * not from this mod and the biome has a theme of ours.
     */
    public static boolean keepsThemeOver(SoundInstance battleMusic) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null
                && mc.level != null
                && !UltraWormholeMusic.isPlayingForRide()
                && !battleMusic.getLocation().getNamespace().equals("hyperspace_wormholes")
                && themeAt(mc) != null;
    }

    /** The current biome's background music if it is one of ours, else null. */
    @org.jetbrains.annotations.Nullable
    private static SoundEvent themeAt(Minecraft mc) {
        // Needs a non-null player and level; both callers check first.
        var biome = mc.level.getBiome(mc.player.blockPosition()).value();
        Music vanilla = biome.getBackgroundMusic().orElse(null);
        if (vanilla == null) return null;
        SoundEvent song = vanilla.getEvent().value();
        // Only this mod's namespace is taken; any other biome music is left to vanilla's manager.
        return song.getLocation().getNamespace().equals("hyperspace_wormholes") ? song : null;
    }

    /**
     * Asks Reactive Music to hold its music back for this sound, through its
     * `trackSoundMuteMusic` method; no-op when the mod is absent.
     */
    public static void holdReactiveMusic(SoundInstance sound) {
        // Looked up once per session; a failed lookup is also remembered, so it is not retried.
        if (!reactiveLooked) {
            reactiveLooked = true;
            if (ModList.get().isLoaded("reactivemusic")) {
                try {
                    reactiveHold = Class.forName("circuitlord.reactivemusic.ReactiveMusic")
                            .getMethod("trackSoundMuteMusic", SoundInstance.class, boolean.class);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    Wormholes.LOGGER.warn("Couldn't find Reactive Music's music hold", e);
                }
            }
        }
        if (reactiveHold == null) return;
        try {
            // A static method, so there is no receiver; true asks it to hold its music.
            reactiveHold.invoke(null, sound, true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Wormholes.LOGGER.warn("Couldn't ask Reactive Music to hold its music", e);
            // After one failed call, it is not called again this session.
            reactiveHold = null;
        }
    }

    @Override
    public void tick() {
        if (!fading) {
            volume = Math.min(1F, volume + rise);
        } else {
            volume -= FADE_PER_TICK;
            // Stops just above zero, so rounding left over from repeated 0.025 steps cannot keep
            // it alive.
            if (volume <= 0.001F) stop();
        }
    }

    @Override
    public boolean canStartSilent() {
        // Lets a fade-in that starts at volume 0 still start playing.
        return true;
    }

    /** Intro-then-loop, or the plain loop for a track without an intro. */
    @Override
    public CompletableFuture<AudioStream> getStream(
            SoundBufferLibrary loader,
            Sound sound,
            boolean repeatInstantly
    ) {
        ResourceLocation id = sound.getPath();
        // Every ".ogg" in the path is replaced: "music/theme.ogg" becomes "music/theme_intro.ogg".
        ResourceLocation intro = id.withPath(path -> path.replace(".ogg", INTRO));
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        // Without an intro, the library's own stream is used, looping as asked.
        if (resources.getResource(intro).isEmpty()) {
            return loader.getStream(id, repeatInstantly);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new IntroThenLoop(
                        new JOrbisAudioStream(resources.open(intro)),
                        new LoopingAudioStream(JOrbisAudioStream::new, resources.open(id))
                );
            } catch (IOException e) {
                // Rethrown unchecked so the future completes exceptionally.
                throw new CompletionException(e);
            }
        }, Util.nonCriticalIoPool());
    }

    /**
     * Plays a track's one-shot intro to its end, then hands over to the
     * looping body.
     */
    private static final class IntroThenLoop implements AudioStream {

        private final AudioStream body;
        @Nullable private AudioStream intro;

        private IntroThenLoop(AudioStream intro, AudioStream body) {
            this.intro = intro;
            this.body = body;
        }

        @Override
        public AudioFormat getFormat() {
            return intro != null ? intro.getFormat() : body.getFormat();
        }

        @Override
        public ByteBuffer read(int expectedSize) throws IOException {
            if (intro != null) {
                ByteBuffer data = intro.read(expectedSize);
                // An empty buffer means the intro has ended; the body is read in the same call, so
                // there is no gap.
                if (data.hasRemaining()) return data;
                intro.close();
                intro = null;
            }
            return body.read(expectedSize);
        }

        @Override
        public void close() throws IOException {
            if (intro != null) intro.close();
            body.close();
        }
    }
}
