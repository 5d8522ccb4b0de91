/** Stand-in for Cobblemon's CobblemonEntities: the Pokémon, NPC and Poké Ball entity types. */
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class CobblemonEntities {
    public static final CobblemonEntities INSTANCE = new CobblemonEntities();
    /**
     * The Pokémon entity factory passes null for the Pokémon, so an entity the game spawns from
     * this type starts with no Pokémon attached.
     */
    public static final EntityType<PokemonEntity> POKEMON = register("pokemon",
            EntityType.Builder.<PokemonEntity>of((type, level) -> new PokemonEntity(level, null, type), MobCategory.CREATURE).sized(1f, 1f));
    public static final EntityType<NPCEntity> NPC = register("npc",
            EntityType.Builder.<NPCEntity>of(NPCEntity::new, MobCategory.CREATURE).sized(0.6f, 1.8f));
    public static final EntityType<EmptyPokeBallEntity> EMPTY_POKEBALL = register("empty_pokeball",
            EntityType.Builder.<EmptyPokeBallEntity>of(EmptyPokeBallEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));

    private CobblemonEntities() {
    }

    private static <T extends net.minecraft.world.entity.Entity> EntityType<T> register(String path, EntityType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("cobblemon", path), builder.build(path));
    }
}
