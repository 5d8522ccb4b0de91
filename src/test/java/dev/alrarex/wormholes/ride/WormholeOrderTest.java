/*
 * Drives the /wormhole create command through the shared server and player of UltraWarpRideTest: a
 * destination name, with an optional bracketed option list, opens a gate near the player, and a
 * bad order is refused with a message naming its first fault. gates() only looks within 20 blocks
 * of the player. So each test moves the player to its own spot far out in the Overworld, and each
 * gate is discarded before the next is made, which keeps getFirst() on the gate just created.
 * suggested() asks the dispatcher what it would offer for a half-typed line.
 */
package dev.alrarex.wormholes.ride;

import static dev.alrarex.wormholes.ride.UltraWarpRideTest.PLAYER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.SERVER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.near;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.suggestion.Suggestion;
import dev.alrarex.wormholes.entity.WormholeEntity;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class WormholeOrderTest {
    private static List<WormholeEntity> gates() {
        return near(WormholeEntity.class, PLAYER.serverLevel(), PLAYER.position(), 20);
    }

    private static List<String> suggested(String typed) {
        var dispatcher = SERVER.getCommands().getDispatcher();
        // The dispatcher parses raw command text, so lines passed here carry no leading slash,
        // unlike those given to type(); join() waits for the suggestion future.
        return dispatcher.getCompletionSuggestions(dispatcher.parse(typed, new CommandSourceStack(PLAYER))).join()
                .getList().stream().map(Suggestion::getText).toList();
    }

    @Test
    void createOpensAGateOfTheDestinationsColourAndRings() {
        ServerLevel overworld = SERVER.overworld();
        PLAYER.teleportTo(overworld, -42000.5, 70, 0.5, 0, 0);
        assertEquals("Created a ride wormhole to Ultra Jungle.\n", type("/wormhole create ultra_jungle[ride=true, rings=2]"));
        WormholeEntity jungle = gates().getFirst();
        // The player stands at (-42000.5, 70, 0.5) with yaw 0, and the gate opens one block higher
        // and 12 blocks further along +z.
        assertEquals(new Vec3(-42000.5, 71, 12.5), jungle.position());
        assertEquals(WormholeType.WHITE, jungle.getWormholeType());
        assertEquals(2, jungle.getRings());
        jungle.discard();

        // The destination is matched regardless of case: CLIFF is accepted and reported by its
        // full name, and without ride=true the message leaves out "ride".
        assertEquals("Created a wormhole to Ultra Wilds Cliff.\n", type("/wormhole create CLIFF[rings=3]"));
        WormholeEntity cliff = gates().getFirst();
        assertEquals(WormholeType.RED, cliff.getWormholeType());
        assertEquals(3, cliff.getRings());
        cliff.discard();
    }

    @Test
    void aBadOrderIsRefusedWhereItGoesWrongAndOpensNothing() {
        PLAYER.teleportTo(SERVER.overworld(), -43000.5, 70, 0.5, 0, 0);
        assertTrue(type("/wormhole create nowhere").startsWith("Unknown destination: nowhere\n"));
        assertTrue(type("/wormhole create cliff[rings=4]").startsWith("Rings must be 0 to 3, not 4.\n"));
        assertTrue(type("/wormhole create cliff[rings=x]").startsWith("Rings must be 0 to 3, not x.\n"));
        assertTrue(type("/wormhole create cliff[colour=red]").startsWith("Unknown option: colour\n"));
        assertTrue(type("/wormhole create cliff[rings=1,rings=2]").startsWith("Repeated option: rings\n"));
        assertTrue(type("/wormhole create cliff[ride=maybe]").startsWith("Not a ride value: maybe\n"));
        assertTrue(type("/wormhole create cliff[rings=]").startsWith("Expected a value.\n"));
        assertTrue(type("/wormhole create cliff[rings=1").startsWith("Unclosed options: expected ].\n"));
        assertTrue(type("/wormhole create ultra_jungle[category=legendary]").startsWith("A category only fits the wilds, not ultra_jungle.\n"));
        assertTrue(type("/wormhole create cliff[category=dragons]").startsWith("Unknown category dragons; one of: regular, legendary"));
        assertTrue(type("/wormhole create cliff[pokemon=pikachu,category=legendary]").startsWith("Give a Pokémon or a category, not both.\n"));
        // Only this refusal is compared whole; the others are checked just by their opening line.
        assertEquals("Unknown species: notamon\n", type("/wormhole create cliff[pokemon=notamon]"));
        // None of the refused orders left a gate within reach.
        assertTrue(gates().isEmpty());
    }

    @Test
    void theArgumentSuggestsDestinationsThenKeysThenValues() {
        assertEquals(List.of("ultra_jungle["), suggested("wormhole create ultra_jungle"));
        assertEquals(List.of("ultra_jungle"), suggested("wormhole create ULTRA_JU"));
        // rings is already given and category fits only the wilds, so neither key is offered here;
        // the closing bracket is offered beside the remaining keys.
        assertEquals(List.of("]", "pokemon=", "ride="), suggested("wormhole create ultra_jungle[rings=1,"));
        assertEquals(List.of("category="), suggested("wormhole create cliff[rings=3, ca"));
        // A complete value is offered with each way to go on: a comma for another option, or the
        // closing bracket.
        assertEquals(List.of("2,", "2]"), suggested("wormhole create cliff[rings=2"));
    }
}
