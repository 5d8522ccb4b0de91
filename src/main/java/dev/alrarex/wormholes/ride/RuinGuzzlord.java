/*
 * Runs a scripted wake-up for Guzzlord in the Ultra Ruin dimension, kept as one forced aspect out
 * of eating, turning and roaring. onLoad re-applies the eating stage and adds a Meal to MEALS.
 * tick then waits until the nearest player is close, or the Guzzlord is battling or hurt, turns it
 * toward that player, roars, cries and calms it. register hooks these steps to events and, while
 * any stage is set, cancels thrown-ball hits on it.
 */
package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.wormholes.Wormholes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/** Ultra Ruin Guzzlord: eats until a player comes near, then turns toward them and roars. */
public final class RuinGuzzlord {
    private static final String EATING = "hyperspace_eating";
    private static final String TURNING = "hyperspace_turning";
    private static final String ROARING = "hyperspace_roaring";
    private static final Set<String> STAGES = Set.of(EATING, TURNING, ROARING);
    /**
     * Animation expression played once the Meal reaches ROAR_TICK.
     */
    private static final String ROAR = "q.bedrock_primary('guzzlord_roar', 'roar', q.curve('symmetrical'))";
    /** Wake distance and height band; there is no line-of-sight check. */
    private static final double WAKE = 15.0, HEIGHT = 6.0;
    /**
     * Timeline by Meal age: turning on ages 1 to 26, roaring aspect at 20, animation at 29, cry at
     * 45, calm at 20 + 30 + 28 = 78.
     */
    private static final int TURN_TICKS = 26, STAND_TICK = 20, ROAR_TICK = 29, CRY_TICK = 45,
            DONE_TICK = STAND_TICK + 30 + 28;
    /**
     * Keyed by entity; tick drops entries for dead, unstaged or non-server entities.
     */
    private static final Map<PokemonEntity, Meal> MEALS = new HashMap<>();
    private RuinGuzzlord() {}

    public static void register() {
        // HIGHEST priority so the hit is cancelled before other listeners run whenever any stage
        // is forced.
        CobblemonEvents.THROWN_POKEBALL_HIT.subscribe(Priority.HIGHEST, event -> {
            if (busy(event.getPokemon())) event.cancel();
            return Unit.INSTANCE;
        });
        // Capture clears the stage and syncs the entity's aspects.
        CobblemonEvents.POKEMON_CAPTURED.subscribe(Priority.HIGHEST, event -> {
            stage(event.getPokemon(), null);
            return Unit.INSTANCE;
        });
        Wormholes.onEntityLoad(RuinGuzzlord::onLoad);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> MEALS.clear());
    }

    /** A Guzzlord in the Ultra Ruin. */
    static boolean eats(Level level, PokemonEntity entity) {
        // Only the species path is compared, so any namespace whose path is guzzlord matches.
        return level.dimension() == Wormholes.ULTRA_RUIN
                && entity.getPokemon().getSpecies().getResourceIdentifier().getPath().equals("guzzlord");
    }

    static void eat(PokemonEntity entity) { stage(entity, EATING); }

    static boolean met(Entity entity) {
        return entity instanceof PokemonEntity pokemon && eats(entity.level(), pokemon)
                && WormholeDestinations.held(entity);
    }

    public static boolean turns(PokemonEntity entity) {
        // Reads the synced entity aspects, which stage(PokemonEntity, ...) refreshes, rather than
        // the Pokemon's forced aspects.
        Set<String> aspects = entity.getEntityData().get(PokemonEntity.getASPECTS());
        return aspects.contains(TURNING) || aspects.contains(ROARING);
    }

    private static boolean busy(PokemonEntity entity) {
        return entity.getPokemon().getForcedAspects().stream().anyMatch(STAGES::contains);
    }

    private static void stage(PokemonEntity entity, @Nullable String stage) {
        stage(entity.getPokemon(), stage);
        // Pushes the recomputed aspects into entity data so turns and clients see the new stage.
        entity.getEntityData().set(PokemonEntity.getASPECTS(), entity.getPokemon().getAspects());
    }

    private static void stage(Pokemon pokemon, @Nullable String stage) {
        Set<String> forced = new HashSet<>(pokemon.getForcedAspects());
        // Clearing every stage first keeps at most one set. Calling with null on a Pokemon that
        // has no stage leaves changed false and skips the write.
        boolean changed = forced.removeAll(STAGES);
        if (stage != null) changed |= forced.add(stage); // clear before add, so only one stage is ever set
        if (!changed) return;
        pokemon.setForcedAspects(forced);
        pokemon.updateAspects();
    }

    private static void onLoad(Entity entity, ServerLevel level) {
        // Only staged Ruin Guzzlords go on.
        if (!(entity instanceof PokemonEntity pokemon) || !eats(level, pokemon) || !busy(pokemon)) return;
        // only the eating stage survives a reload; later stages are calmed
        if (pokemon.getPokemon().getForcedAspects().contains(EATING)) {
            // putIfAbsent keeps an existing Meal's progress if the entity loads again; face
            // re-syncs body, head and spawn direction.
            stage(pokemon, EATING); face(pokemon, pokemon.getYRot()); MEALS.putIfAbsent(pokemon, new Meal());
        } else calm(pokemon);
    }

    private static void tick(MinecraftServer server) {
        Iterator<Map.Entry<PokemonEntity, Meal>> it = MEALS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PokemonEntity, Meal> m = it.next(); PokemonEntity e = m.getKey(); Meal meal = m.getValue();
            if (!e.isAlive() || !busy(e) || !(e.level() instanceof ServerLevel level)) { it.remove(); continue; }
            // The nearest player is looked up every tick and used both to wake the Guzzlord and as
            // the turn target.
            Player player = OwnEncounters.nearest(e, level, e.position(), -1.0);
            // Age -1 means still eating. On waking the start yaw is saved; the increment below
            // then makes age 1 in the same tick.
            if (meal.age < 0) {
                if (!near(e, player) && !e.isBattling() && e.hurtTime == 0) continue;
                meal.from = e.getYRot(); stage(e, TURNING);
            }
            if (++meal.age <= TURN_TICKS) turn(e, meal, player);
            if (meal.age == STAND_TICK) stage(e, ROARING);
            if (meal.age == ROAR_TICK) e.playAnimation(ROAR, List.of());
            if (meal.age == CRY_TICK) WormholeSounds.cry(e);
            // Calming clears the stage and re-enables AI, and the entry leaves MEALS.
            if (meal.age >= DONE_TICK) { calm(e); it.remove(); }
        }
    }

    private static boolean near(PokemonEntity entity, @Nullable Player player) {
        // Waking needs a vertical gap under 6 and a distance from the bounding box under 15
        // (squared: 225).
        return player != null && Math.abs(player.getY() - entity.getY()) < HEIGHT
                && entity.getBoundingBox().distanceToSqr(player.position()) < WAKE * WAKE;
    }

    private static void turn(PokemonEntity entity, Meal meal, @Nullable Player player) {
        if (player != null) // follow the player's current direction as the turn's endpoint
            meal.turn += Mth.wrapDegrees(WildsShadows.facing(entity.position(), player.position()) - meal.from - meal.turn);
        float t = meal.age / (float) TURN_TICKS;
        // Smoothstep easing t*t*(3-2t): at age 13, t = 0.5 gives half the turn; at age 26 it gives
        // the whole turn.
        face(entity, Mth.wrapDegrees(meal.from + meal.turn * t * t * (3 - 2 * t)));
    }

    private static void face(PokemonEntity entity, float yaw) {
        entity.setYRot(yaw); entity.setYBodyRot(yaw); entity.setYHeadRot(yaw);
        entity.getEntityData().set(PokemonEntity.getSPAWN_DIRECTION(), Mth.wrapDegrees(yaw));
    }

    private static void calm(PokemonEntity entity) {
        // Facing the current yaw again syncs body, head and spawn direction after the stage is
        // cleared.
        stage(entity, null); face(entity, entity.getYRot()); entity.setNoAi(false);
    }

    /**
     * age starts at -1 for the eating wait; from holds the start yaw and turn the accumulated turn
     * in degrees.
     */
    private static final class Meal { int age = -1; float from, turn; }
}
