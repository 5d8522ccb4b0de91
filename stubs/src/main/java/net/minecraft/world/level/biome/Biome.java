/** Stand-in for Minecraft's Biome: its background music and the features placed in it, step by step. */
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.Music;

public class Biome {
    /**
     * Encoding writes 0 for both delays here, where Minecraft's Music codec writes the music's own
     * delays.
     */
    private static final Codec<Music> MUSIC_CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.<Holder<net.minecraft.sounds.SoundEvent>>xmap(id -> Holder.direct(BuiltInRegistries.SOUND_EVENT.get(id)), h -> BuiltInRegistries.SOUND_EVENT.getKey(h.value())).fieldOf("sound").forGetter(Music::getEvent),
            Codec.INT.fieldOf("min_delay").forGetter(m -> 0),
            Codec.INT.fieldOf("max_delay").forGetter(m -> 0),
            Codec.BOOL.fieldOf("replace_current_music").forGetter(Music::replaceCurrentMusic)
    ).apply(i, Music::new));
    // The effects are read for their music only; the rest of a biome's file (climate, spawns, carvers) isn't kept.
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            MUSIC_CODEC.optionalFieldOf("music").codec().fieldOf("effects").forGetter(Biome::getBackgroundMusic),
            BiomeGenerationSettings.CODEC.forGetter(Biome::getGenerationSettings)
    ).apply(i, Biome::new));

    private final Optional<Music> backgroundMusic;
    private final BiomeGenerationSettings generationSettings;

    public Biome(Optional<Music> backgroundMusic) { this(backgroundMusic, new BiomeGenerationSettings(List.of())); }
    public Biome(Optional<Music> backgroundMusic, BiomeGenerationSettings generationSettings) { this.backgroundMusic = backgroundMusic; this.generationSettings = generationSettings; }

    public Optional<Music> getBackgroundMusic() { return backgroundMusic; }
    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }
}
