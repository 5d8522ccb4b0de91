/** Stand-in for Cobblemon's PokemonProperties: a Pokémon described by a property string ("hoopa level=70 shiny=yes form=unbound"). */
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class PokemonProperties {
    public static final Companion Companion = new Companion();

    private String originalString = "";
    private String species;
    private Integer level;
    private Boolean shiny;
    private String form;
    private String nickname;
    private String ability;
    private ResourceLocation heldItem;
    private Boolean uncatchable;
    private final Set<String> aspects = new LinkedHashSet<>();
    private final Map<String, String> features = new LinkedHashMap<>();

    public static final class Companion {
        private Companion() {
        }

        public PokemonProperties parse(String string) {
            return parse(string, " ", "=");
        }

        /** Reads key=value pairs and bare words: a species name, "shiny", "uncatchable", or an aspect. */
        public PokemonProperties parse(String string, String delimiter, String assigner) {
            PokemonProperties props = new PokemonProperties();
            props.originalString = string;
            List<String> bare = new ArrayList<>();
            for (String token : string.trim().split(java.util.regex.Pattern.quote(delimiter) + "+")) {
                if (token.isBlank()) continue;
                int at = token.indexOf(assigner);
                if (at < 0) {
                    bare.add(token.toLowerCase(Locale.ROOT));
                    continue;
                }
                String key = token.substring(0, at).toLowerCase(Locale.ROOT);
                String value = token.substring(at + assigner.length());
                // Only these keys are read, and any other key becomes a lower-cased feature,
                // whereas the real parser also reads keys such as gender, nature and friendship.
                switch (key) {
                    case "species" -> props.species = value.toLowerCase(Locale.ROOT);
                    case "level", "lvl", "l" -> props.level = Integer.parseInt(value.trim());
                    case "shiny", "s" -> props.shiny = bool(value);
                    case "form", "f" -> props.form = value;
                    case "nickname", "nick" -> props.nickname = value;
                    case "ability" -> props.ability = value.toLowerCase(Locale.ROOT);
                    case "held_item", "helditem" -> props.heldItem = ResourceLocation.tryParse(value.toLowerCase(Locale.ROOT));
                    case UncatchableProperty.KEY -> props.uncatchable = bool(value);
                    case "aspect", "aspects" -> props.aspects.addAll(List.of(value.toLowerCase(Locale.ROOT).split(",")));
                    default -> props.features.put(key, value.toLowerCase(Locale.ROOT));
                }
            }
            for (String word : bare) {
                if (word.equals("shiny")) props.shiny = true;
                else if (word.equals(UncatchableProperty.KEY)) props.uncatchable = true;
                else if (props.species == null && speciesNamed(word) != null) props.species = word;
                else props.aspects.add(word);
            }
            return props;
        }

        private static boolean bool(String value) {
            return switch (value.toLowerCase(Locale.ROOT)) {
                case "yes", "true", "y", "1" -> true;
                default -> false;
            };
        }
    }

    public String getSpecies() {
        return species;
    }

    public void setSpecies(String species) {
        this.species = species;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Boolean getShiny() {
        return shiny;
    }

    public void setShiny(Boolean shiny) {
        this.shiny = shiny;
    }

    public String getForm() {
        return form;
    }

    public Set<String> getAspects() {
        return aspects;
    }

    public void apply(Pokemon pokemon) {
        if (species != null) {
            Species s = speciesNamed(species);
            if (s != null && s != pokemon.getSpecies()) pokemon.setSpecies(s);
        }
        if (level != null) pokemon.setLevel(level);
        if (shiny != null) pokemon.setShiny(shiny);
        if (nickname != null) pokemon.setNickname(Component.literal(nickname));
        if (ability != null) pokemon.updateAbility(new Ability(ability, true));
        if (heldItem != null) pokemon.swapHeldItem(new ItemStack(BuiltInRegistries.ITEM.get(heldItem)), false, false);
        if (uncatchable != null) {
            if (uncatchable) UncatchableProperty.INSTANCE.uncatchable().apply(pokemon);
            else UncatchableProperty.INSTANCE.catchable().apply(pokemon);
        }
        if (form != null) {
            FormData f = pokemon.getSpecies().getFormByName(form);
            if (f != null) pokemon.setForm(f);
        }
        features.forEach(pokemon::setFeature);
        if (!aspects.isEmpty()) {
            Set<String> forced = new LinkedHashSet<>(pokemon.getForcedAspects());
            forced.addAll(aspects);
            pokemon.setForcedAspects(forced);
        }
    }

    public void apply(PokemonEntity entity) {
        apply(entity.getPokemon());
        entity.refreshDimensions();
    }

    /** A new Pokémon with these properties; a random species when none is named. */
    public Pokemon create() {
        Pokemon pokemon = new Pokemon();
        Species s = species == null ? null : speciesNamed(species);
        pokemon.setSpecies(s != null ? s : PokemonSpecies.random());
        apply(pokemon);
        pokemon.initializeMoveset();
        pokemon.heal();
        return pokemon;
    }

    /** A species= value: a namespaced id (cobblemon:magikarp) names the species by id, a bare name by name. */
    private static Species speciesNamed(String species) {
        return species.contains(":") ? PokemonSpecies.getByIdentifier(ResourceLocation.tryParse(species)) : PokemonSpecies.getByName(species);
    }

    public PokemonEntity createEntity(Level level) {
        return createEntity(level, null);
    }

    public PokemonEntity createEntity(Level level, ServerPlayer player) {
        return new PokemonEntity(level, create(), CobblemonEntities.POKEMON);
    }

    public String asString(String separator) {
        List<String> parts = new ArrayList<>();
        if (species != null) parts.add("species=" + species);
        if (level != null) parts.add("level=" + level);
        if (shiny != null) parts.add("shiny=" + shiny);
        if (form != null) parts.add("form=" + form);
        if (nickname != null) parts.add("nickname=" + nickname);
        if (ability != null) parts.add("ability=" + ability);
        if (heldItem != null) parts.add("held_item=" + heldItem);
        if (uncatchable != null) parts.add(UncatchableProperty.KEY + "=" + uncatchable);
        features.forEach((k, v) -> parts.add(k + "=" + v));
        parts.addAll(aspects);
        return String.join(separator, parts);
    }

    @Override
    public String toString() {
        return asString(" ");
    }
}
