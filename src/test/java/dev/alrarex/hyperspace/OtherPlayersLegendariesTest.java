package dev.alrarex.hyperspace;

import static dev.alrarex.hyperspace.TripsTest.PLAYER;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class OtherPlayersLegendariesTest {
    static PokemonEntity boss(ServerLevel level, UUID owner, double x) {
        PokemonEntity boss = SpawnsTest.wild(level, "moltres", 70, x, 100, 30500);
        boss.getPokemon().getPersistentData().putBoolean(Spawns.BOSS, true);
        if (owner != null) boss.getPokemon().getPersistentData().putUUID(Spawns.OWNER, owner);
        level.addFreshEntity(boss);
        return boss;
    }

    @Test
    void onlyBossesOwnedByOtherPlayersAreHiddenFromThePlayer() {
        ServerLevel hyperspace = TripsTest.hyperspace();
        PLAYER.teleportTo(hyperspace, -8000.5, 100, 30500.5, Set.of(), 0f, 0f);
        PokemonEntity theirs = boss(hyperspace, UUID.randomUUID(), -8003);
        PokemonEntity mine = boss(hyperspace, PLAYER.getUUID(), -8006);
        PokemonEntity nobodys = boss(hyperspace, null, -8009);
        try {
            OtherPlayersLegendaries.sync(hyperspace);
            assertEquals(Set.of(theirs.getId()), OtherPlayersLegendaries.hidden);
            theirs.discard();
            OtherPlayersLegendaries.sync(hyperspace);
            assertEquals(Set.of(), OtherPlayersLegendaries.hidden);
        } finally {
            for (PokemonEntity boss : new PokemonEntity[] {theirs, mine, nobodys}) boss.discard();
            OtherPlayersLegendaries.sync(hyperspace);
            TripsTest.home();
        }
    }
}
