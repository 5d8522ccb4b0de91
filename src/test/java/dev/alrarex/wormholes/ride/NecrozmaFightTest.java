/*
 * Checks that the Necrozma placed by NecrozmaFight.arrive in the Ultra Megalopolis zone waits
 * until it is clicked. The click is posted as the interact event the game would fire, and a battle
 * must exist once 200 ticks have run. The finally block stops any battle, discards the boss and
 * returns the player to the Overworld spawn, so later tests start clean.
 */
package dev.alrarex.wormholes.ride;

import static dev.alrarex.wormholes.ride.UltraWarpRideTest.PLAYER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.SERVER;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.world.Zone;
import host.Game;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class NecrozmaFightTest {
    @Test
    void aClickOnTheWaitingNecrozmaStartsItsBattleAfterTheOpening() {
        ServerLevel megalopolis = SERVER.getLevel(Wormholes.ULTRA_MEGALOPOLIS);
        Zone zone = UltraZones.of(megalopolis);
        Vec3 arrival = Vec3.atBottomCenterOf(zone.arrival());
        PokemonEntity boss = null;
        try {
            // Gives the player a party Pokémon, so there is one to battle with.
            Game.type("/givepokemon pikachu level=50");
            PLAYER.teleportTo(megalopolis, arrival.x, arrival.y, arrival.z, 0, 0);
            NecrozmaFight.arrive(megalopolis, zone, arrival, null);
            // The boss is picked out by NecrozmaFight.isBoss within 200 blocks of the player.
            // getFirst throws if arrive placed none.
            boss = megalopolis.getEntitiesOfClass(PokemonEntity.class, PLAYER.getBoundingBox().inflate(200), NecrozmaFight::isBoss).getFirst();
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(PLAYER, InteractionHand.MAIN_HAND, boss));
            // The battle starts after the opening, not on the click, so 200 ticks are run before
            // checking.
            Game.GAME.tick(200);
            assertNotNull(BattleRegistry.getBattleByParticipatingPlayer(PLAYER));
        } finally {
            var battle = BattleRegistry.getBattleByParticipatingPlayer(PLAYER);
            if (battle != null) battle.stop();
            if (boss != null) boss.discard();
            PLAYER.teleportTo(SERVER.overworld(), 0.5, 70, 0.5, 0, 0);
        }
    }
}
