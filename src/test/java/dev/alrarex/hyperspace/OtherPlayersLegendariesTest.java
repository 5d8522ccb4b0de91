/*
 * Exercises OtherPlayersLegendaries, which keeps a static set of entity ids for bosses owned by a
 * player other than the local one. sync scans the Hyperspace level and rebuilds that set, so each
 * test calls it after adding or discarding bosses and again during cleanup. The second test shows
 * the client's entity render dispatcher refusing to draw an entity whose id is in the set.
 */
package dev.alrarex.hyperspace;

import static dev.alrarex.hyperspace.TripsTest.PLAYER;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import host.Game;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class OtherPlayersLegendariesTest {
    /**
     * Builds a level-70 moltres at (x, 100, 30500) and marks it with Spawns.BOSS. Only a non-null
     * owner is stored under Spawns.OWNER, so passing null gives a boss with no owner tag. The boss
     * is added to the level before it is returned.
     */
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
            // Only the boss with a random owner is hidden; the player's own boss and the ownerless
            // one stay visible.
            assertEquals(Set.of(theirs.getId()), OtherPlayersLegendaries.hidden);
            // Discarding the hidden boss and syncing again empties the set, so ids of removed
            // entities do not linger.
            theirs.discard();
            OtherPlayersLegendaries.sync(hyperspace);
            assertEquals(Set.of(), OtherPlayersLegendaries.hidden);
        } finally {
            for (PokemonEntity boss : new PokemonEntity[] {theirs, mine, nobodys}) boss.discard();
            // A final sync after the discards leaves the shared set empty for later tests.
            OtherPlayersLegendaries.sync(hyperspace);
            TripsTest.home();
        }
    }

    @Test
    void anotherPlayersBossIsNotDrawnOnThisClient() {
        ServerLevel hyperspace = TripsTest.hyperspace();
        PLAYER.teleportTo(hyperspace, -8000.5, 100, 30500.5, Set.of(), 0f, 0f);
        PokemonEntity theirs = boss(hyperspace, UUID.randomUUID(), -8003);
        Minecraft client = Game.GAME.client;
        ClientLevel before = client.level;
        EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
        // Cobblemon's renderer isn't made here; a plain one stands in, drawing whatever is in view.
        dispatcher.renderers.put(CobblemonEntities.POKEMON, new EntityRenderer<PokemonEntity>(
                new EntityRendererProvider.Context(dispatcher, null)) {
            @Override public ResourceLocation getTextureLocation(PokemonEntity entity) { return null; }
        });
        // A fresh client level for the Hyperspace dimension borrows the current level's dimension
        // type and registries, so the client copy below can be created in it; the original level
        // is put back in finally.
        client.level = new ClientLevel(Hyperspace.HYPERSPACE, before.dimensionType(), before.registryAccess());
        try {
            // The client's copy of the boss, under the server's id, with the camera beside it.
            PokemonEntity seen = PokemonProperties.Companion.parse("moltres").createEntity(client.level);
            // Giving the client entity the server entity's id is what links it to the hidden set,
            // which holds ids.
            seen.setId(theirs.getId());
            seen.setPos(-8003, 100, 30500);
            // Identity matrices with the camera placed at the boss make the first shouldRender
            // call true, so the later false can only come from the hiding.
            Frustum view = new Frustum(new Matrix4f(), new Matrix4f());
            view.prepare(-8003, 100, 30500);
            assertTrue(dispatcher.shouldRender(seen, view, -8003, 100, 30500));
            // The same shouldRender call turns false only after sync has put this id in the hidden
            // set.
            OtherPlayersLegendaries.sync(hyperspace);
            assertFalse(dispatcher.shouldRender(seen, view, -8003, 100, 30500));
        } finally {
            // Removing the added renderer and putting back the level undo the client changes
            // before the server boss is discarded and the set resynced.
            dispatcher.renderers.remove(CobblemonEntities.POKEMON);
            client.level = before;
            theirs.discard();
            OtherPlayersLegendaries.sync(hyperspace);
            TripsTest.home();
        }
    }
}
