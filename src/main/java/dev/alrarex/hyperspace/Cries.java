package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Plays per-species Pokemon cries from sound ids of the form
 * {@code hyperspace_wormholes:cry.<dex>.<form>}, falling back to related
 * form sounds or the bare species cry when no exact match is registered.
 */
public class Cries {

    /**
     * Maps {@code <dex>.<form>} to the form suffix whose recording stands in for it.
     */
    private static final Map<String, String> ALIASES = Map.ofEntries(
        Map.entry("658.bond", "battle-bond"),
        Map.entry("678.f", "female"),
        Map.entry("718.10-c", "10-power-construct"),
        Map.entry("718.50-c", "power-construct"),
        Map.entry("744.dusk", "own-tempo"),
        Map.entry("876.f", "female"),
        Map.entry("902.f", "female"),
        Map.entry("916.f", "female"),
        Map.entry("1017.wellspring-tera", "wellspring-mask"),
        Map.entry("1017.hearthflame-tera", "hearthflame-mask"),
        Map.entry("1017.cornerstone-tera", "cornerstone-mask")
    );

    /**
     * With no registered cry, nothing plays.
     */
    public static void play(PokemonEntity entity) {
        ResourceLocation id = find(entity.getPokemon());
        if (id == null) return;
        // Played at the entity's position with linear attenuation, volume 0.8 and normal pitch.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
            id, SoundSource.NEUTRAL, 0.8f, 1.0f,
            RandomSource.create(), false, 0,
            SoundInstance.Attenuation.LINEAR,
            entity.getX(), entity.getY(), entity.getZ(), false));
    }

    private static ResourceLocation find(Pokemon base) {
        int dex = base.getSpecies().getNationalPokedexNumber();
        ResourceLocation stem = Hyperspace.id("cry." + dex);
        // Normalises the form name to match sound ids, e.g. "Battle Bond" becomes "battle-bond".
        String form = base.getForm().getName().toLowerCase(Locale.ROOT)
            .replace(' ', '-').replace('_', '-').replace("'", "").replace("%", "");
        // Alias keys use the normalised form, so aliases must be written in that form.
        form = ALIASES.getOrDefault(dex + "." + form, form);

        // The id path sought, e.g. "cry.658.battle-bond".
        String prefix = stem.getPath() + "." + form;
        // One pass records the exact id if registered, the first hyphen-
        // extension we find, and the deepest registered strict prefix of
        // `prefix`.
        ResourceLocation match = null;
        ResourceLocation parent = null;
        boolean stemRegistered = false;
        for (ResourceLocation sound : Minecraft.getInstance().getSoundManager().getAvailableSounds()) {
            if (!sound.getNamespace().equals("hyperspace_wormholes")) continue;
            String path = sound.getPath();
            // An exact id wins at once, ahead of any extension or parent.
            if (path.equals(prefix)) return sound;
            // The first extension seen wins, so among several, iteration order of the available
            // sounds decides.
            if (match == null && path.startsWith(prefix + "-")) match = sound;
            // A registered id that is a prefix ending at a hyphen, e.g. "cry.718.10" for
            // "cry.718.10-power-construct". The longest one wins.
            if (path.startsWith(stem.getPath() + ".") && prefix.startsWith(path + "-")
                && (parent == null || path.length() > parent.getPath().length())) {
                parent = sound;
            }
            if (sound.equals(stem)) stemRegistered = true;
        }

        // Precedence: exact, then extension, then deepest parent, then the bare species cry, else
        // nothing.
        if (match != null) return match;
        if (parent != null) return parent;
        return stemRegistered ? stem : null;
    }
}
