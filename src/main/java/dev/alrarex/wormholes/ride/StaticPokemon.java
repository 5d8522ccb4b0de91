package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/** Shared static-Pokemon policy: unowned still or statue Pokemon in the Ultra dimensions,
 * and a met Ruin Guzzlord, are tracked for the whole server view distance. */
public final class StaticPokemon {
    private StaticPokemon() {}

    public static boolean is(Entity entity) {
        // Unowned, in an Ultra dimension, and either AI is off or the statue aspect is set.
        return entity instanceof PokemonEntity pokemon
                && UltraDimensions.isUltra(pokemon.level())
                && pokemon.getOwnerUUID() == null
                && (pokemon.isNoAi()
                || pokemon.getEntityData().get(PokemonEntity.getASPECTS())
                        .contains("hyperspace_statue"));
    }

    public static int trackingRange(Entity entity) {
        MinecraftServer server = entity.level().getServer();
        // Returns 0 when there is no server or neither rule applies.
        if (server == null || !(is(entity) || RuinGuzzlord.met(entity))) return 0;
        // View distance in chunks times 16 blocks; for example, 10 chunks gives 160 blocks.
        return server.getPlayerList().getViewDistance() * 16;
    }
}
