/*
 * Checks the progression rules that limit catching, the miniboss battles with Ultra Beasts, and
 * where white wormholes lead. Tests set the player's mode and progress only through the typed
 * /progression commands, via progress. They create Pokémon from property strings next to the
 * player. A throw calls the ball's hit handler directly and reads the first chat line it produced.
 * Each test ends by resetting the player to standard, since every test shares the player. The
 * battle tests also stop any running battle and discard the Pokémon.
 */
package dev.alrarex.wormholes.modes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.ErroredBattleStart;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.mojang.authlib.GameProfile;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.boss.Bosses;
import dev.alrarex.wormholes.ride.UltraZones;
import host.Game;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.EntityHitResult;
import org.junit.jupiter.api.Test;

class ProgressionTest {
    private static final ServerPlayer PLAYER = Game.GAME.player;

    private static PokemonEntity spawn(String properties, boolean fromWormhole, double x) {
        // Builds the Pokémon from a property string such as "buzzwole level=50", placing it at
        // height 100 and z 5000.5 and facing yaw 180.
        PokemonEntity entity = PokemonProperties.Companion.parse(properties).createEntity(PLAYER.serverLevel());
        entity.moveTo(x, 100, 5000.5, 180, 0);
        // The FROM_WORMHOLE tag is how a test marks a Pokémon as having come out of a wormhole.
        if (fromWormhole) entity.addTag(Progression.FROM_WORMHOLE);
        PLAYER.serverLevel().addFreshEntity(entity);
        return entity;
    }

    /** Throws a ball at the Pokémon; what the player was told, or "" when nothing stopped the ball. */
    private static String thrown(PokemonEntity target) {
        // Counting messages before the throw means only the lines the throw added are read.
        int told = PLAYER.messages.size();
        // Calls the hit directly, so no ball flies and the result does not depend on aim.
        new EmptyPokeBallEntity(PLAYER.serverLevel(), PLAYER).onHitEntity(new EntityHitResult(target, target.position()));
        // The target is discarded whatever happened, so throws never leave Pokémon behind.
        target.discard();
        return PLAYER.messages.stream().skip(told).map(m -> m.text().getString()).findFirst().orElse("");
    }

    private static String thrown(String properties, boolean fromWormhole) {
        // Spawns the Pokémon two blocks east of the player's test spot.
        return thrown(spawn(properties, fromWormhole, 5002.5));
    }

    /** Sets the player's mode and progress with the typed commands. */
    private static void progress(String mode, String... commands) {
        // Reset clears earlier progress before the mode and commands are applied, so each call
        // starts from nothing.
        Game.type("/progression Player reset");
        Game.type("/progression mode Player " + mode);
        for (String command : commands) Game.type("/progression Player " + command);
    }

    @Test
    void aProgressionPlayerCatchesOnlyWhatTheStoryAllows() {
        // A second player who never gets a mode, used as the rider of a ride.
        ServerPlayer rider = new ServerPlayer(Game.GAME.server, Game.GAME.server.overworld(), new GameProfile(UUID.randomUUID(), "Rider"));
        PLAYER.teleportTo(PLAYER.serverLevel(), 5000.5, 100, 5000.5, 0, 0);
        try {
            progress("standard");
            // In standard mode nothing stops the ball, so the reply is empty.
            assertEquals("", thrown("buzzwole level=50", false));
            progress("progression");
            assertEquals("Beat this Ultra Beast before catching Buzzwole.", thrown("buzzwole level=50", false));
            assertEquals("Beat Necrozma before catching Mewtwo.", thrown("mewtwo level=50", true));
            // Necrozma, and an ordinary Pokémon from a wormhole, can be caught before Necrozma is
            // beaten.
            assertEquals("", thrown("necrozma level=50", true));
            assertEquals("", thrown("charmander level=5", true));
            PokemonEntity held = spawn("mewtwo level=50", false, 5004.5);
            // The persistent boss flag is what turns the message from Necrozma to Hoopa.
            held.getPokemon().getPersistentData().putBoolean("hyperspace_boss", true);
            assertEquals("Beat Hoopa before catching Mewtwo.", thrown(held));

            Game.type("/progression Player necrozma true");
            // Once Necrozma is beaten, a beast not from a wormhole can be caught, but one from a
            // wormhole must first be battled.
            assertEquals("", thrown("buzzwole level=50", false));
            assertEquals("Battle Buzzwole first to catch it.", thrown("buzzwole level=50", true));
            // A passenger on a standard rider's ride: that trip doesn't count for her.
            HwModes.arrived(rider, List.of(PLAYER));
            // The rider has no mode set, so the trip is not counted for her passenger.
            assertFalse(Progression.tripCounts(PLAYER));
            assertEquals("Mewtwo isn't yours to catch.", thrown("mewtwo level=50", true));
        } finally {
            // The player arrives on a ride of their own with no passengers, clearing the passenger
            // state set above.
            HwModes.arrived(PLAYER, List.of());
            progress("standard");
        }
    }

    @Test
    void aMinibossLoadedWithoutItsBossIsAPlainPokemonAgain() {
        // Made uncatchable and given the miniboss aspect and tag, as a miniboss would be, but with
        // no boss behind it.
        PokemonEntity entity = PokemonProperties.Companion.parse("buzzwole uncatchable aspect=" + Progression.MINIBOSS_ASPECT)
                .createEntity(PLAYER.serverLevel());
        entity.addTag(Progression.MINIBOSS_TAG);
        PLAYER.serverLevel().addFreshEntity(entity);
        // Adding it to the level without a boss strips both the tag and the uncatchable flag.
        assertFalse(entity.getTags().contains(Progression.MINIBOSS_TAG) || entity.isUncatchable());
        assertFalse(entity.getPokemon().getForcedAspects().contains(Progression.MINIBOSS_ASPECT));
        entity.discard();
    }

    @Test
    void aWormholeUltraBeastIsFoughtAsAMinibossAndCountsWhenBeaten() {
        PLAYER.teleportTo(PLAYER.serverLevel(), 5020.5, 100, 5000.5, 0, 0);
        PokemonEntity beast = spawn("buzzwole level=50", true, 5020.5);
        try {
            progress("progression");
            // The battle needs at least one Pokémon able to fight, so one is added only when the
            // party has none.
            if (PlayerExtensionsKt.party(PLAYER).toBattleTeam(false, false, null).isEmpty())
                PlayerExtensionsKt.party(PLAYER).add(PokemonProperties.Companion.parse("pikachu level=50").create());
            // The opening plays first; the battle is joined once the screen is black.
            assertInstanceOf(ErroredBattleStart.class, Progression.minibossBattle(PLAYER, beast, null));
            assertTrue(beast.isUncatchable() && beast.getPokemon().getForcedAspects().contains(Progression.MINIBOSS_ASPECT));
            // 30 ticks are enough for the opening to reach black and the battle to be joined.
            Game.GAME.tick(30);
            assertTrue(Bosses.of(beast).fighting(PLAYER));

            // Setting the boss's health to zero counts the beast as beaten: 1 of the 7, with 6
            // left.
            assertTrue(Game.type("/boss hp 0").contains("Ultra Beast beaten: 1 of 7, 6 left."));
            assertEquals(List.of("buzzwole"), Progression.progress(PLAYER).ultraBeasts());
            // Showdown ends the battles as wins; not catchable before Necrozma, the beast slips away.
            BattleRegistry.getBattleByParticipatingPlayer(PLAYER).stop();
            // The escape message shows up as the last line of the next command's output.
            assertTrue(Game.type("/progression mode").endsWith("[chat] Buzzwole escaped.\n"));
            assertTrue(beast.isRemoved());
        } finally {
            var battle = BattleRegistry.getBattleByParticipatingPlayer(PLAYER);
            if (battle != null) battle.stop();
            beast.discard();
            progress("standard");
        }
    }

    @Test
    void aMinibossInItsHomeWorldIsFoughtOnItsStage() {
        ServerLevel jungle = Game.GAME.server.getLevel(Wormholes.ULTRA_JUNGLE);
        // The stage spot of the jungle zone nearest 0, 0.
        BlockPos spot = UltraZones.of(jungle).near(0, 0).spot();
        // Beside the spot, out of the zone trainer's sight.
        PLAYER.teleportTo(jungle, spot.getX() - 3.5, spot.getY(), spot.getZ() + 0.5, 0, 0);
        PokemonEntity beast = PokemonProperties.Companion.parse("buzzwole level=50").createEntity(jungle);
        beast.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 180, 0);
        beast.addTag(Progression.FROM_WORMHOLE);
        jungle.addFreshEntity(beast);
        try {
            progress("progression");
            // Gives the player a Pokémon to battle with.
            Game.type("/givepokemon pikachu level=50");
            Progression.minibossBattle(PLAYER, beast, null);
            Game.GAME.tick(30);
            assertTrue(Bosses.of(beast).fighting(PLAYER));
            // The jungle's stage file puts the player at least 12 blocks out along +z, behind their Pokémon.
            assertEquals(spot.getX() + 0.5, PLAYER.getX(), 1e-6);
            assertTrue(PLAYER.getZ() >= spot.getZ() + 12.5, PLAYER.position().toString());
        } finally {
            var battle = BattleRegistry.getBattleByParticipatingPlayer(PLAYER);
            if (battle != null) battle.stop();
            beast.discard();
            progress("standard");
            // Returns the player to the overworld, where the other tests expect them to stand.
            PLAYER.teleportTo(Game.GAME.server.overworld(), 0.5, 70, 0.5, 0, 0);
        }
    }

    @Test
    void whiteWormholesLeadOnAlongTheStory() {
        // A fixed seed keeps the 200 draws the same from run to run.
        RandomSource random = RandomSource.create(5);
        try {
            progress("progression", "beat buzzwole");
            Set<String> species = new HashSet<>();
            // substring(18) drops the "species=cobblemon:" prefix (8 plus 10 characters), leaving
            // the bare species name of the first property.
            for (int i = 0; i < 200; i++) species.add(HwModes.whiteDestination(PLAYER, "x", 2, random).split(" ")[0].substring(18));
            // With one beast beaten, white wormholes lead only to story beasts, and to more than
            // three different ones over 200 draws.
            assertTrue(Progression.STORY_BEASTS.containsAll(species) && species.size() > 3, species.toString());
            progress("progression", "beat all");
            // With every beast beaten and Necrozma not, the destination is Necrozma.
            assertTrue(HwModes.whiteDestination(PLAYER, "x", 2, random).startsWith("species=cobblemon:necrozma "));
            Game.type("/progression Player necrozma true");
            // The set keeps the earlier names; the check is that every post-game species is
            // reached.
            for (int i = 0; i < 200; i++) species.add(HwModes.whiteDestination(PLAYER, "x", 2, random).split(" ")[0].substring(18));
            assertTrue(species.containsAll(Progression.postGame()), species.toString());
            progress("standard");
            // In standard mode the given destination "x" is returned unchanged.
            assertEquals("x", HwModes.whiteDestination(PLAYER, "x", 2, random));
        } finally {
            progress("standard");
        }
    }
}
