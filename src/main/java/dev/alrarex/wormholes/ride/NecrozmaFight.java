package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokeball.PokeBallCaptureCalculatedEvent;
import com.cobblemon.mod.common.api.events.pokeball.ThrownPokeballHitEvent;
import com.cobblemon.mod.common.api.pokeball.catching.CaptureContext;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMusicPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;

import dev.alrarex.wormholes.GameplayConfig;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.WormholesAdvancements;
import dev.alrarex.wormholes.boss.Boss;
import dev.alrarex.wormholes.boss.BossDef;
import dev.alrarex.wormholes.boss.BossDefs;
import dev.alrarex.wormholes.boss.Bosses;
import dev.alrarex.wormholes.modes.Progression;
import dev.alrarex.wormholes.network.BossTransitionPayload;
import dev.alrarex.wormholes.network.NecrozmaScenePayload;
import dev.alrarex.wormholes.network.UltraBurstPayload;
import dev.alrarex.wormholes.world.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The fight against Necrozma in Megalopolis: a Dawn Wings or Dusk Mane Necrozma waits on
 * the summit, up to four players take it on together, a form change plays the Ultra Burst
 * scene, and after the defeat each party member gets a catchable copy of their own. The
 * shared {@link Boss} framework runs the battles. Times are in ticks.
 */
public final class NecrozmaFight {
    public static final String TAG = "hyperspace_wormholes.necrozma_boss";
    /** Stamped on the catchable copies handed out after the defeat. */
    private static final String PRIZE_TAG = "hyperspace_wormholes.necrozma_prize";
    /** How long a prize waits for an owner who left the level (30 s). */
    private static final int OWNER_GONE_TICKS = 600;
    /** How long the Ultra Burst scene lasts. */
    public static final int ULTRA_BURST_TICKS = 466;
    /** When in the Ultra Burst scene the form changes. */
    public static final int ULTRA_FORM_TICKS = 223;
    private static final ResourceLocation DEF = Wormholes.id("necrozma_megalopolis");
    /** The species every boss spawn starts from. */
    private static final String SPECIES = "species=cobblemon:necrozma";
    /** Most players that can join one fight. */
    private static final int MAX_PARTY = 4;
    /** How far the waiting boss looks for someone to face. */
    private static final double LOOK_REACH = 48.0;
    /** How far the fight's messages and scenes reach. */
    private static final double TELL_REACH = 160.0;
    /** The stairs lie toward -Z of the spot; across runs along X. */
    private static final Vec3 STAIRS = new Vec3(0.0, 0.0, -1.0);
    private static final Vec3 ACROSS = new Vec3(1.0, 0.0, 0.0);
    private static final double BOSS_BACK = 5.0;
    private static final double TRAINER_OUT = 7.2;
    /** How far in front of their trainer a Pokémon stands. */
    private static final double POKEMON_OUT = 2.5;
    /** How much wider the Pokémon's line is than their trainers'. */
    private static final double POKEMON_SPREAD = 1.25;
    /** The challenger stands this much in front of the rest of the party. */
    private static final double CHALLENGER_AHEAD = 1.0;
    /** Gap between trainers on the rim during scenes. */
    private static final double GROUP_GAP = 1.5;
    /** Rim distance used when no rim is found. */
    private static final double RIM = 9.0;
    /** Where the scan for the stage's rim starts and ends, and its step. */
    private static final double RIM_FROM = 4.0;
    private static final double RIM_TO = 13.0;
    private static final double RIM_STEP = 0.125;
    /** Sideways seat offsets by party size. */
    private static final double[][] SEATS = {{0.0}, {-2.0, 2.0}, {-3.6, 0.0, 3.6}, {-5.1, -1.7, 1.7, 5.1}};
    /** Opening transition timings. */
    private static final int FLASH = 8;
    private static final int CLOSE = 12;
    private static final int OPEN = 12;
    private static final int OPENING_HOLD = 30;
    private static final BossTransitionPayload OUT = new BossTransitionPayload(true, 0, 24, 12, 24, 0);
    private static final BossTransitionPayload BACK = new BossTransitionPayload(false, 0, 12, 20, 12, 0);
    /**
     * The Ultra Burst scene starts once the outgoing transition has gone black and held. BACK_AT
     * is the full burst scene later, and BACK_DONE is when the return transition has run its whole
     * length.
     */
    private static final int BURST_AT = OUT.black() + OUT.hold();
    private static final int BACK_AT = BURST_AT + ULTRA_BURST_TICKS;
    private static final int BACK_DONE = BACK_AT + BACK.length();
    /** Degrees per tick the waiting boss turns; AIM_STEP while battling. */
    private static final float TURN_STEP = 8.0f;
    private static final float AIM_STEP = 15.0f;
    /** How long a beaten party waits before trying again (10 s). */
    private static final int RETRY_TICKS = 200;
    /** Mega Showdown's effect class, looked up by name so the mod stays optional. */
    private static final String MSD_EFFECT = "com.github.yajatkaul.mega_showdown.api.codec.Effect";
    /** A fight gives up once its level has had no players for a while, after a short grace. */
    private static final int START_GRACE_TICKS = 200;
    private static final int EMPTY_TICKS = 5 * 20;

    private static final List<Fight> FIGHTS = new ArrayList<>();
    /** Catchable-Necrozma copies handed out after the defeat, owner per copy. */
    private static final Map<Entity, UUID> PRIZES = new HashMap<>();
    /** The entity we are adding right now, so onLoad leaves it alone. */
    @Nullable
    private static Entity spawning;

    private NecrozmaFight() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
        Wormholes.onEntityLoad(NecrozmaFight::onLoad);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> FIGHTS.clear());
        // Right-clicking a waiting boss signs the player up for the fight.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract event) -> {
            if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ServerPlayer clicker)) {
                return;
            }
            for (Fight f : FIGHTS) {
                if (f.boss != event.getTarget()) {
                    continue;
                }
                // Both hands are cancelled so the click does nothing else on the boss, but only
                // the main hand signs up. Otherwise one click would count twice.
                if (event.getHand() == InteractionHand.MAIN_HAND) {
                    ready(f, clicker);
                }
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
        });
        // A prize answers only to its owner's balls; the boss itself can't be caught.
        CobblemonEvents.THROWN_POKEBALL_HIT.subscribe(Priority.HIGHEST, event -> {
            UUID owner = PRIZES.get(event.getPokemon());
            // The owner check comes first. Balls from anyone else, including throwers that are not
            // players, bounce off a prize.
            if (owner != null
                    && !(event.getPokeBall().getOwner() instanceof ServerPlayer thrower
                            && thrower.getUUID().equals(owner))) {
                event.cancel();
                return Unit.INSTANCE;
            }
            // Only the live boss reaches this. A prize copy is a new entity carrying PRIZE_TAG,
            // not TAG.
            if (event.getPokemon().getTags().contains(TAG) && !catchable(event.getPokemon())) {
                event.cancel();
                if (event.getPokeBall().getOwner() instanceof ServerPlayer thrower) {
                    thrower.sendSystemMessage(Component.translatable("hyperspace_wormholes.necrozma.ball_knocked")
                            .withStyle(ChatFormatting.RED));
                }
                return Unit.INSTANCE;
            }
            return Unit.INSTANCE;
        });
        // Prize copies are always caught.
        CobblemonEvents.POKE_BALL_CAPTURE_CALCULATED.subscribe(Priority.LOWEST, event -> {
            // Any ball that reaches a prize from its owner catches it, whatever the calculated
            // odds were.
            if (catchable(event.getPokemonEntity())) {
                event.setCaptureResult(new CaptureContext(4, true, false));
            }
            return Unit.INSTANCE;
        });
    }

    /** Sets up a waiting Necrozma at the zone's spot, unless one is there already. */
    static void arrive(ServerLevel level, Zone zone, Vec3 arrival, @Nullable String properties) {
        if (zone.spot() == null) {
            return;
        }
        Vec3 spot = zone.standOn(zone.spot());
        for (Fight f : FIGHTS) {
            // Within one block of an existing fight's spot in the same level counts as the same
            // spot.
            if (f.level == level && f.spot.distanceToSqr(spot) < 1) {
                return; // a Necrozma already waits here
            }
        }
        // Shiny only when the arrival properties contain "shiny=true". Dawn or dusk is picked at
        // random.
        Fight f = new Fight(level, spot, arrival, properties != null && properties.contains("shiny=true"),
                level.getRandom().nextBoolean());
        f.boss = spawn(f, arrival);
        if (f.boss == null) {
            return;
        }
        FIGHTS.add(f);
        Wormholes.LOGGER.debug("[necrozma] {} Necrozma waits at {}", f.variant(), spot);
    }

    public static boolean isBoss(Entity entity) {
        return !entity.level().isClientSide() && entity.getTags().contains(TAG);
    }

    /** Whether a wild Pokémon is a live boss Necrozma. */
    public static boolean holdsUp(Pokemon pokemon) {
        PokemonEntity entity = pokemon.getEntity();
        // Only a wild, live, server-side entity tagged as the boss counts.
        return entity != null && !entity.isRemoved() && !entity.level().isClientSide()
                && pokemon.isWild() && entity.getTags().contains(TAG);
    }

    /** Whether the player is in one of a fight's scenes. */
    public static boolean inScene(ServerPlayer player) {
        for (Fight f : FIGHTS) {
            if ((f.stage == Stage.OPENING || f.stage == Stage.BURST || f.stage == Stage.DEFEAT)
                    && f.party.contains(player.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the entity is a prize copy. */
    private static boolean catchable(PokemonEntity entity) {
        return PRIZES.containsKey(entity);
    }

    /** Registers a catchable copy for its owner. */
    public static void prize(PokemonEntity copy, UUID owner) {
        PRIZES.put(copy, owner);
    }

    /** Stops treating the copy as a prize. */
    public static void forgetPrize(PokemonEntity copy) {
        PRIZES.remove(copy);
    }

    /** The owner of a prize copy, or null. */
    @Nullable
    static UUID prizeOwner(Entity entity) {
        // An entity that is not a Pokémon, or an empty prize list, gives null without a lookup.
        return PRIZES.isEmpty() || !(entity instanceof PokemonEntity) ? null : PRIZES.get(entity);
    }

    /**
     * Discards prize copies nobody tracks any more and boss Necrozma with no fight behind
     * them, unless we are adding them ourselves.
     */
    private static void onLoad(Entity entity, ServerLevel level) {
        if (entity == spawning || !(entity instanceof PokemonEntity)) {
            return;
        }
        // PRIZES and FIGHTS live only in memory, and FIGHTS is emptied when the server stops. A
        // tagged copy or boss that loads later with nothing tracking it is therefore removed
        // rather than left as an untracked Necrozma.
        if ((entity.getTags().contains(PRIZE_TAG) && !PRIZES.containsKey(entity))
                || (entity.getTags().contains(TAG)
                        && FIGHTS.stream().noneMatch(f -> f.boss == entity))) {
            entity.discard();
        }
    }

    private static BossDef def() {
        BossDef def = BossDefs.get(DEF);
        if (def == null) {
            Wormholes.LOGGER.error("No boss data {} for the Megalopolis Necrozma; "
                    + "it fights with Cobblemon's defaults", DEF);
            def = BossDef.empty(DEF);
        }
        return def;
    }

    private static void tick(MinecraftServer server) {
        var it = FIGHTS.iterator();
        while (it.hasNext()) {
            Fight f = it.next();
            f.age++;
            // Spectators don't keep a fight alive.
            boolean anyone = f.level.players().stream().anyMatch(p -> !p.isSpectator());
            f.empty = anyone ? 0 : f.empty + 1;
            // Nobody in the level for a while, after the start's grace: give up the fight.
            if (f.age > START_GRACE_TICKS && f.empty > EMPTY_TICKS) {
                unhide(f);
                clearPrizes(f);
                dropBoss(f);
                it.remove();
            } else if (step(f)) {
                it.remove();
            }
        }
    }

    /** @return true when the fight is over and the bookkeeping can go. */
    private static boolean step(Fight f) {
        f.ticks++;
        switch (f.stage) {
            case WAITING -> {
                // The waiting boss turns slowly toward whoever is nearest.
                if (f.boss == null || f.boss.isRemoved()) {
                    // A waiting boss that vanished is spawned again. If that fails, the fight
                    // ends.
                    f.boss = spawn(f, idleLook(f));
                }
                if (f.boss == null) {
                    return true;
                }
                turn(f.boss, idleLook(f), TURN_STEP);
                if (f.ready.isEmpty()) {
                    return false;
                }
                List<ServerPlayer> present = present(f);
                // Ready players who left the 160-block reach, died or turned spectator drop out
                // before the start check.
                f.ready.removeIf(id -> present.stream().noneMatch(p -> p.getUUID().equals(id)));
                // Start once the party is full or everyone present is ready.
                if (!f.ready.isEmpty()
                        && (f.ready.size() >= MAX_PARTY
                            || present.stream().allMatch(p -> f.ready.contains(p.getUUID())))) {
                    start(f);
                }
            }
            case OPENING -> {
                if (f.ticks >= f.opening.black()) {
                    arena(f);
                    battle(f);
                }
            }
            case BATTLE -> {
                Boss boss = f.boss == null ? null : Bosses.of(f.boss);
                // Turn toward whatever the boss is aiming at.
                if (boss != null && !f.boss.isRemoved() && !f.boss.isBusy() && boss.phase() == Boss.Phase.FIGHT) {
                    Entity aim = boss.aimedAt();
                    turn(f.boss, aim != null ? aim.position() : f.boss.position().add(STAIRS), AIM_STEP);
                }
                // While any battle runs, nothing else happens. Battles that ended without the boss
                // reaching its catch phase count as a loss.
                if (boss != null && !boss.battles().isEmpty()) {
                    return false;
                }
                if (boss != null && boss.phase() == Boss.Phase.CATCH) {
                    // Beaten: play the defeat scene with the party on the rim.
                    BossDef def = def();
                    enter(f, Stage.DEFEAT);
                    recallFor(f);
                    cutscene(f, true);
                    sendNear(f, new NecrozmaScenePayload(1, f.boss.getId(), def.defeatTicks,
                            ground(f, f.spot), stairsYaw(f)));
                    Wormholes.LOGGER.debug("[necrozma] defeat scene for {} ticks, base form at {}",
                            def.defeatTicks, def.defeatFormTicks);
                    return false;
                }
                lost(f);
            }
            case BURST -> burst(f);
            case DEFEAT -> {
                if (f.boss == null || f.boss.isRemoved()) {
                    return true; // the boss is gone
                }
                BossDef def = def();
                // A listed defeat effect starts at its tick, clamped into the scene; if it
                // can't start, the form is set by hand instead.
                BossDef.DefeatEffect effect = def.defeatEffect;
                // The effect tick is clamped to the scene length, so an effect listed past the end
                // still fires on the last tick. Equality makes it fire once. Since ticks start at
                // 1 in this stage, an effect at 0 never matches.
                if (effect != null && f.ticks == Math.min(effect.at(), def.defeatTicks)) {
                    f.poweredDown = powerDown(f, effect);
                }
                if (f.poweredDown) {
                    holdStill(f.boss);
                }
                // The boss leaves the boss framework and is weakened once, at the form tick
                // clamped into the scene. When the power-down effect started, the form is left to
                // the effect.
                if (f.ticks == Math.min(def.defeatFormTicks, def.defeatTicks)) {
                    Bosses.release(f.boss);
                    weaken(f, !f.poweredDown, def);
                }
                // On the scene's last tick the form is checked again, then the prizes replace the
                // boss. CATCH ends the fight only when every copy is gone.
                if (f.ticks >= def.defeatTicks) {
                    // Still fused at the end of the scene: set the base form by hand.
                    if (fused(f.boss)) {
                        Wormholes.LOGGER.warn("[necrozma] Necrozma didn't take its own form back "
                                + "by the end of its defeat scene (aspects {}), so it is set",
                                f.boss.getPokemon().getAspects());
                        new StringSpeciesFeature("prism_fusion", "none").apply(f.boss);
                        f.boss.refreshDimensions();
                    }
                    // Hand out the prizes and open the catch phase.
                    unhide(f);
                    prizes(f);
                    enter(f, Stage.CATCH);
                    Wormholes.LOGGER.debug("[necrozma] catch phase: {} Necrozma, one each for {}",
                            f.prizes.size(), f.prizes.values().stream()
                                    .map(id -> name(f, id)).toList());
                }
            }
            case CATCH -> {
                // Each copy waits for its owner; one who stays out of the level too long
                // loses theirs.
                var it = f.prizes.entrySet().iterator();
                while (it.hasNext()) {
                    var prize = it.next();
                    PokemonEntity copy = prize.getKey();
                    UUID owner = prize.getValue();
                    ServerPlayer player = f.level.getServer().getPlayerList().getPlayer(owner);
                    // The clock only runs while the owner is out of this level.
                    boolean here = player != null && player.level() == f.level;
                    // merge returns the new count, so gone is the number of consecutive ticks the
                    // owner has been out of this level. Coming back resets it to 0. A copy is
                    // discarded after more than 600 ticks (30 s) away.
                    int gone = here ? 0 : f.away.merge(owner, 1, Integer::sum);
                    if (here) {
                        f.away.remove(owner);
                    }
                    if (!copy.isRemoved() && gone > OWNER_GONE_TICKS) {
                        copy.discard();
                        Wormholes.LOGGER.debug("[necrozma] {} left the summit, so their Necrozma is gone",
                                name(f, owner));
                    } else if (copy.isRemoved()) {
                        Wormholes.LOGGER.debug("[necrozma] the Necrozma of {} is caught or gone",
                                name(f, owner));
                    }
                    // This runs in the same pass as the discard above, so a copy dropped this tick
                    // is untracked right away instead of one tick later.
                    if (copy.isRemoved()) { // caught or lost
                        it.remove();
                        PRIZES.remove(copy);
                        f.away.remove(owner);
                        continue;
                    }
                    // Keep the waiting copy still and facing the stairs.
                    holdStill(copy);
                    faceStairs(f, copy);
                }
                if (f.prizes.isEmpty()) {
                    Wormholes.LOGGER.debug("[necrozma] every Necrozma is caught or gone; "
                            + "the summit is back to normal");
                }
                return f.prizes.isEmpty();
            }
        }
        return false;
    }

    /**
     * Replaces the defeated boss with one catchable copy per party member (when boss
     * catches are on), each answering only to its owner's balls.
     */
    private static void prizes(Fight f) {
        PokemonEntity real = f.boss;
        if (real == null) {
            return;
        }
        Vec3 at = real.position();
        float yaw = stairsYaw(f);
        // With boss catches off, no copies are made, but the real boss is still discarded below.
        // CATCH then finds no prizes and ends the fight on its first tick.
        for (ServerPlayer player : GameplayConfig.get().bossCatches ? partyPlayers(f) : List.<ServerPlayer>of()) {
            try {
                Pokemon pokemon = real.getPokemon().clone(true, f.level.registryAccess());
                // The copy is no boss.
                pokemon.getPersistentData().remove("hyperspace_wormholes_boss");
                PokemonEntity copy = new PokemonEntity(f.level, pokemon, CobblemonEntities.POKEMON);
                // Facing set before the spawn.
                copy.moveTo(at.x, at.y, at.z, yaw, 0);
                copy.setYHeadRot(yaw);
                copy.setYBodyRot(yaw);
                copy.setNoAi(true);
                copy.setInvulnerable(true);
                copy.addTag(PRIZE_TAG);
                copy.addTag("hyperspace_wormholes.stays_put");
                copy.getEntityData().set(PokemonEntity.getUNBATTLEABLE(), true);
                PokemonProperties.Companion.parse("uncatchable=false").apply(copy);
                UltraStays.keep(f.level, copy);
                PRIZES.put(copy, player.getUUID());
                f.prizes.put(copy, player.getUUID());
                // The copy is already in PRIZES before it is added, and spawning also keeps onLoad
                // away from it. It is reset in finally so a throwing add can't leave the guard on.
                spawning = copy;
                try {
                    f.level.addFreshEntity(copy);
                } finally {
                    spawning = null;
                }
            } catch (RuntimeException e) {
                Wormholes.LOGGER.error("[necrozma] couldn't make the Necrozma of {}",
                        player.getName().getString(), e);
            }
        }
        // The original boss always goes once the copies are made, even if some copies failed. Only
        // the copies remain to be caught.
        Bosses.release(real);
        real.discard();
        f.boss = null;
    }

    /** Yaw facing from the spot toward the stairs. */
    private static float stairsYaw(Fight f) {
        return WildsShadows.facing(f.spot, f.spot.add(STAIRS));
    }

    private static void faceStairs(Fight f, PokemonEntity entity) {
        float yaw = stairsYaw(f);
        // Rotations are only written when one of the three differs from the stairs yaw.
        if (entity.getYRot() != yaw || entity.yBodyRot != yaw || entity.getYHeadRot() != yaw) {
            face(entity, yaw);
        }
    }

    private static void face(PokemonEntity entity, float yaw) {
        entity.setYRot(yaw);
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
    }

    private static void clearPrizes(Fight f) {
        for (PokemonEntity copy : f.prizes.keySet()) {
            PRIZES.remove(copy);
            discard(copy);
        }
        f.prizes.clear();
        f.away.clear();
    }

    private static String name(Fight f, UUID id) {
        ServerPlayer player = f.level.getServer().getPlayerList().getPlayer(id);
        return player != null ? player.getName().getString() : id.toString();
    }

    private static void enter(Fight f, Stage stage) {
        f.stage = stage;
        f.ticks = 0;
    }

    /** The party lost: a fresh boss waits, and the party may retry after a pause. */
    private static void lost(Fight f) {
        unhide(f);
        dropBoss(f);
        f.boss = spawn(f, lookAt(f));
        f.retryAt = f.level.getGameTime() + RETRY_TICKS;
        Wormholes.LOGGER.debug("[necrozma] the party lost; a fresh fused Necrozma waits");
        f.party.clear();
        enter(f, Stage.WAITING);
    }

    private static void ready(Fight f, ServerPlayer player) {
        if (f.stage != Stage.WAITING || f.boss == null || player.isSpectator() || !player.isAlive()) {
            return;
        }
        // A beaten party waits before trying again.
        if (f.level.getGameTime() < f.retryAt) {
            return;
        }
        // Players already in a battle can't join.
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        if (!canBattle(player)) {
            player.sendSystemMessage(Component.translatable("hyperspace_wormholes.boss.no_pokemon")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Signing up again when already ready is allowed, since ready is a set. A fifth new player
        // is turned away silently.
        if (!f.ready.contains(player.getUUID()) && f.ready.size() >= MAX_PARTY) {
            return;
        }
        f.ready.add(player.getUUID());
        // Tell everyone nearby how many are ready.
        List<ServerPlayer> present = present(f);
        // No message goes out once the last needed player signs up. The fight then starts on the
        // next WAITING tick instead.
        int needed = Math.min(MAX_PARTY, present.size());
        if (f.ready.size() >= needed) {
            return;
        }
        Component line = Component.translatable("hyperspace_wormholes.boss.ready",
                player.getName(), f.ready.size(), needed).withStyle(ChatFormatting.GOLD);
        for (ServerPlayer p : present) {
            p.sendSystemMessage(line);
        }
    }

    private static boolean canBattle(ServerPlayer player) {
        return PlayerExtensionsKt.party(player).toBattleTeam(false, false, null).stream()
                .anyMatch(p -> p.getHealth() > 0);
    }

    private static List<ServerPlayer> present(Fight f) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : f.level.players()) {
            if (!player.isSpectator() && player.isAlive() && near(f, player)) {
                out.add(player);
            }
        }
        return out;
    }

    private static boolean near(Fight f, ServerPlayer player) {
        // Compared squared.
        return player.distanceToSqr(f.spot) <= TELL_REACH * TELL_REACH;
    }

    private static void start(Fight f) {
        f.party.clear();
        f.party.addAll(f.ready);
        f.ready.clear();
        // ready keeps sign-up order, so the first to click becomes the challenger.
        f.challenger = f.party.getFirst();
        // Recalls happen before the opening so no Pokémon is left out during the transition.
        recallFor(f); // everyone's Pokémon back before the opening
        BossDef def = def();
        f.opening = opening(def);
        // The variant's or boss's theme, if any.
        ResourceLocation music = music(def, f);
        for (ServerPlayer player : partyPlayers(f)) {
            if (music != null) {
                new BattleMusicPacket(music, 1f, 1f, true).sendToPlayer(player);
            }
            PacketDistributor.sendToPlayer(player, f.opening);
        }
        Wormholes.LOGGER.debug("[necrozma] opening: {} with {} from its first tick", f.opening, music);
        enter(f, Stage.OPENING);
    }

    /** The opening transition, its hold stretched so the whole lasts the boss's opening seconds. */
    private static BossTransitionPayload opening(BossDef def) {
        // Example: 3 opening seconds make 60 ticks, and the hold is 60 - 8 - 12 - 12 = 28. One
        // second would give -12, so the hold is kept at 1. Zero or less falls back to a 30-tick
        // hold.
        int total = (int) Math.round(def.openingSeconds * 20);
        int hold = total > 0
                ? Math.max(1, total - FLASH - CLOSE - OPEN)
                : OPENING_HOLD;
        return new BossTransitionPayload(false, FLASH, CLOSE, hold, OPEN, 0);
    }

    /** The variant's theme if the data names one, else the boss's own. */
    @Nullable
    private static ResourceLocation music(BossDef def, Fight f) {
        BossDef.Variant variant = def.variant(f.variant());
        return variant != null && variant.music() != null ? variant.music() : def.music;
    }

    /** The boss stands back from the stairs; the trainers stand toward them. */
    private static Vec3 bossSpot(Fight f) {
        // The boss stands 5 blocks from the spot, on the side away from the stairs.
        return f.spot.subtract(STAIRS.scale(BOSS_BACK));
    }

    /** Places the boss, the trainers and their sent-out Pokémon for the battle. */
    private static void arena(Fight f) {
        if (f.boss == null || f.party.isEmpty()) {
            return;
        }
        Vec3 boss = ground(f, bossSpot(f));
        Vec3 trainers = f.spot.add(STAIRS.scale(TRAINER_OUT));
        f.boss.setNoGravity(false);
        WildsShadows.place(f.boss, boss, WildsShadows.facing(boss, trainers));
        for (ServerPlayer player : partyPlayers(f)) {
            int index = f.party.indexOf(player.getUUID());
            Vec3 at = trainerSpot(f, index);
            player.teleportTo(f.level, at.x, at.y, at.z, Set.of(), WildsShadows.facing(at, boss), 0);
            for (PokemonEntity out : sentOut(player)) {
                Vec3 seat = ground(f, pokemonSpot(f, index));
                out.getNavigation().stop();
                WildsShadows.place(out, seat, WildsShadows.facing(seat, boss));
            }
        }
    }

    /**
     * Clears the stage for a scene: optionally grounds the boss at the centre, spreads the
     * party along the stage rim facing it, and hides their battlers.
     */
    private static void cutscene(Fight f, boolean centre) {
        if (f.boss == null) {
            return;
        }
        if (centre) {
            f.boss.setNoGravity(false);
            WildsShadows.place(f.boss, ground(f, f.spot), stairsYaw(f));
        }
        List<ServerPlayer> players = partyPlayers(f);
        List<Vec3> spots = new ArrayList<>();
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer player = players.get(i);
            // Players are spread symmetrically around the stairs direction, GROUP_GAP apart along
            // an arc of radius RIM. Example: with 3 players the angles are -1/6, 0 and 1/6 rad
            // (about ±9.5°). The gap is exact only where the rim really lies at 9.
            double angle = (i - (players.size() - 1) / 2.0) * GROUP_GAP / RIM;
            // out is a unit vector turned from the stairs direction toward the across direction by
            // the angle.
            Vec3 out = STAIRS.scale(Math.cos(angle)).add(ACROSS.scale(Math.sin(angle)));
            Vec3 at = ground(f, f.spot.add(out.scale(rim(f, f.spot, out))));
            player.teleportTo(f.level, at.x, at.y, at.z, Set.of(), WildsShadows.facing(at, f.spot), 0);
            spots.add(at);
        }
        hide(f);
        Wormholes.LOGGER.debug("[necrozma] cutscene layout: Necrozma at {}, {} trainers on the stage rim at {}",
                f.spot, players.size(), spots);
    }

    /**
     * Drops a spot onto the first standable floor, scanning down from two blocks above
     * the stage; the spot itself when none is found.
     */
    private static Vec3 ground(Fight f, Vec3 at) {
        int top = Mth.floor(f.spot.y) + 2;
        // Scans 12 layers, from two above the stage's floor down to nine below it, at the given x
        // and z.
        for (int y = top; y > top - 12; y--) {
            BlockPos feet = BlockPos.containing(at.x, y, at.z);
            // A spot needs something solid under it and free space at head height. The feet block
            // itself may hold a low shape.
            if (solid(f, feet.below()) && !solid(f, feet.above())) {
                VoxelShape shape = f.level.getBlockState(feet).getCollisionShape(f.level, feet);
                // Only floors no higher than half a block count.
                if (shape.max(Direction.Axis.Y) <= 0.5) {
                    // The height of a low shape is added. A bottom slab, for example, lifts the
                    // result by 0.5.
                    return new Vec3(at.x, y + (shape.isEmpty() ? 0 : shape.max(Direction.Axis.Y)), at.z);
                }
            }
        }
        return at;
    }

    private static boolean solid(Fight f, BlockPos pos) {
        return !f.level.getBlockState(pos).getCollisionShape(f.level, pos).isEmpty();
    }

    private static List<PokemonEntity> sentOut(ServerPlayer player) {
        List<PokemonEntity> out = new ArrayList<>();
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        if (battle == null) {
            return out;
        }
        for (ActiveBattlePokemon active : battle.getActivePokemon()) {
            BattlePokemon pokemon = active.getBattlePokemon();
            PokemonEntity entity = pokemon != null && pokemon.getActor() instanceof PlayerBattleActor
                    ? pokemon.getEntity() : null;
            if (entity != null && !entity.isRemoved()) {
                out.add(entity);
            }
        }
        return out;
    }

    /**
     * Hides the party's battlers for a scene and stills any that still move. Only what is
     * hidden or stilled here is remembered, so unhide restores exactly that.
     */
    private static void hide(Fight f) {
        for (ServerPlayer player : partyPlayers(f)) {
            for (PokemonEntity out : sentOut(player)) {
                // Battlers that were already invisible are skipped, so unhide never shows
                // something this class didn't hide.
                if (out.isInvisible()) {
                    continue; // already hidden by something else
                }
                out.setInvisible(true);
                f.hidden.add(out);
                // Only battlers whose AI was on are recorded, so unhide doesn't switch on AI that
                // something else turned off.
                if (!out.isNoAi()) {
                    out.setNoAi(true);
                    // Stop any movement it still had.
                    out.getNavigation().stop();
                    out.setDeltaMovement(Vec3.ZERO);
                    f.stilled.add(out);
                }
            }
        }
    }

    private static void unhide(Fight f) {
        for (Entity entity : f.hidden) {
            if (!entity.isRemoved()) {
                entity.setInvisible(false);
            }
        }
        for (Entity entity : f.stilled) {
            if (!entity.isRemoved() && entity instanceof PokemonEntity pokemon) {
                pokemon.setNoAi(false);
            }
        }
        f.hidden.clear();
        f.stilled.clear();
    }

    /** Sideways offset of a party member's seat, by party size. */
    private static double seat(Fight f, int index) {
        // Seats come from the row for the party size, capped at four. Example: a party of 3 uses
        // -3.6, 0 and 3.6. index comes from the party, so it is 0 or more, and it is capped at the
        // row's last seat.
        double[] seats = SEATS[Math.min(f.party.size(), SEATS.length) - 1];
        return seats[Math.min(index, seats.length - 1)];
    }

    private static Vec3 trainerSpot(Fight f, int index) {
        return f.spot.add(STAIRS.scale(seatOut(f, index))).add(ACROSS.scale(seat(f, index)));
    }

    private static Vec3 pokemonSpot(Fight f, int index) {
        // The Pokémon stands 2.5 blocks nearer the boss than its trainer. Example: a trainer at
        // 7.2 puts the Pokémon 2.5 out from the spot.
        return f.spot.add(STAIRS.scale(POKEMON_OUT + seatOut(f, index) - TRAINER_OUT))
                .add(ACROSS.scale(seat(f, index) * POKEMON_SPREAD));
    }

    /**
     * How far toward the stairs a trainer stands: at least TRAINER_OUT, out to the stage
     * rim; the challenger stands CHALLENGER_AHEAD in front of the farthest other member.
     */
    private static double seatOut(Fight f, int index) {
        double out = trainerOut(f, seat(f, index));
        if (index < 0 || index >= f.party.size() || !f.party.get(index).equals(f.challenger)) {
            return out;
        }
        double back = 0;
        for (int i = 0; i < f.party.size(); i++) {
            if (i != index) {
                back = Math.max(back, trainerOut(f, seat(f, i)));
            }
        }
        // The challenger stands 1 block nearer the boss than the farthest other member, but never
        // closer than TRAINER_OUT. Alone, the challenger keeps their own distance.
        return back > 0 ? Math.max(TRAINER_OUT, back - CHALLENGER_AHEAD) : out;
    }

    /** The trainer's distance out for a sideways offset, reaching the stage rim. */
    private static double trainerOut(Fight f, double across) {
        return Math.max(TRAINER_OUT, rim(f, f.spot.add(ACROSS.scale(across)), STAIRS));
    }

    /**
     * Middle of the first run of polished andesite along dir from the given point, or RIM
     * if none is found.
     */
    private static double rim(Fight f, Vec3 from, Vec3 dir) {
        double first = -1;
        double last = -1;
        for (double d = RIM_FROM; d <= RIM_TO; d += RIM_STEP) {
            Vec3 at = from.add(dir.scale(d));
            // Every sample is taken on the layer just under the spot's own height, not under the
            // sample point, so the stage is treated as flat.
            boolean stone = f.level.getBlockState(BlockPos.containing(at.x, f.spot.y - 0.5, at.z))
                    .is(Blocks.POLISHED_ANDESITE);
            if (stone) {
                if (first < 0) {
                    first = d;
                }
                last = d;
            } else if (first >= 0) {
                break;
            }
        }
        // Example: andesite from 8.0 to 10.0 gives 9.0. A run still going at RIM_TO ends at the
        // last sample.
        return first < 0 ? RIM : (first + last) / 2;
    }

    private static List<ServerPlayer> partyPlayers(Fight f) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : f.party) {
            ServerPlayer player = f.level.getServer().getPlayerList().getPlayer(id);
            if (player != null && player.level() == f.level && player.isAlive() && !player.isSpectator()) {
                out.add(player);
            }
        }
        return out;
    }

    private static void battle(Fight f) {
        List<ServerPlayer> players = partyPlayers(f);
        if (f.boss == null || f.boss.isRemoved() || players.isEmpty()) {
            f.party.clear();
            enter(f, Stage.WAITING);
            return;
        }
        // The challenger is reset to the first party member still present, since the original one
        // may have left during the opening.
        f.challenger = players.getFirst().getUUID();
        Boss boss = Bosses.adopt(f.boss, def(), f.variant(), new Rules(f));
        // Hard mode applies if the game rule is on or if the first present player has beaten
        // Necrozma before. That flag is set in Rules.defeated.
        if (!boss.hard()) {
            if (players.getFirst().server.getGameRules().getBoolean(Wormholes.ENABLE_HARD_BOSS_MODE)
                    || players.getFirst().getExistingData(Wormholes.NECROZMA_BEATEN).orElse(false)) {
                Bosses.harden(boss);
            }
        }
        f.boss.setNoGravity(false);
        int joined = 0;
        for (ServerPlayer player : players) {
            int index = f.party.indexOf(player.getUUID());
            boss.reserve(player.getUUID(), pokemonSpot(f, index), trainerSpot(f, index));
            if (boss.join(player, null) instanceof SuccessfulBattleStart) {
                joined++;
            }
        }
        // If nobody could join, the boss is freed, the opening music is stopped and the party has
        // to wait out the retry delay.
        if (joined == 0) {
            Bosses.release(f.boss);
            for (ServerPlayer player : players) {
                new BattleMusicPacket(null, 1f, 1f, true).sendToPlayer(player);
            }
            f.retryAt = f.level.getGameTime() + RETRY_TICKS;
            f.party.clear();
            enter(f, Stage.WAITING);
            return;
        }
        Wormholes.LOGGER.debug("[necrozma] fight started: {} ({}) against {} trainers",
                f.variant(), def().id, joined);
        enter(f, Stage.BATTLE);
    }

    /**
     * The Ultra Burst, tick by tick: fade the music and cut away, play the burst scene,
     * change form, cut back to the arena, play the power-up and let the battles carry on.
     * Without battles or a form, the party counts as having lost.
     */
    private static void burst(Fight f) {
        Boss boss = f.boss == null ? null : Bosses.of(f.boss);
        // Resuming first keeps a paused boss from being left paused when the form change can't
        // play out.
        if (boss == null || boss.battles().isEmpty() || f.form == null) {
            if (boss != null) {
                boss.resume();
            }
            lost(f);
            return;
        }
        BossDef def = def();
        // f.ticks is already 1 on the first call, because step() counts up before the switch and
        // enter() resets it to 0. t counts from 0 instead, so that t == 0 is the stage's first
        // tick and the timeline below reads in ticks since the form change began.
        int t = f.ticks - 1;
        if (t == 0) {
            for (ServerPlayer player : partyPlayers(f)) {
                new BattleMusicPacket(null, 1f, 1f, true).sendToPlayer(player);
                // The UI stays hidden from the start of the outgoing transition until about the
                // cut back at BACK_AT. The length is derived from BACK_AT so it follows any change
                // to the timings.
                PacketDistributor.sendToPlayer(player, OUT.hidingUi(BACK_AT - OUT.length() + 2));
            }
            Wormholes.LOGGER.debug("[necrozma] transformation: music fading, transition out");
        } else if (t == OUT.black()) {
            cutscene(f, true);
        } else if (t == BURST_AT) {
            sendNear(f, new UltraBurstPayload(f.boss.getId(), ULTRA_BURST_TICKS));
            Wormholes.LOGGER.debug("[necrozma] Ultra Burst scene for {} ticks", ULTRA_BURST_TICKS);
        } else if (t == BURST_AT + ULTRA_FORM_TICKS) {
            // The form changes partway through the burst scene.
            boss.applyForm(f.form);
        } else if (t == BACK_AT) {
            for (ServerPlayer player : partyPlayers(f)) {
                PacketDistributor.sendToPlayer(player, BACK.hidingUi(def.powerUpTicks(f.form)));
            }
        } else if (t == BACK_AT + BACK.black()) {
            unhide(f);
            arena(f);
        } else if (t == BACK_DONE) {
            // The form's theme starts with the power-up scene.
            ResourceLocation music = f.form.music();
            for (ServerPlayer player : partyPlayers(f)) {
                if (music != null) {
                    new BattleMusicPacket(music, 1f, 1f, true).sendToPlayer(player);
                }
            }
            boss.powerUp(f.form.boosts());
            sendNear(f, new NecrozmaScenePayload(0, f.boss.getId(), def.powerUpTicks(f.form)));
            Wormholes.LOGGER.debug("[necrozma] Ultra Necrozma's theme {} and power-up scene for {} ticks",
                    music, def.powerUpTicks(f.form));
        } else if (t >= BACK_DONE + def.powerUpTicks(f.form)) {
            boss.resume();
            enter(f, Stage.BATTLE);
            Wormholes.LOGGER.debug("[necrozma] the battles carry on");
        }
    }

    /**
     * Starts Mega Showdown's power-down effect on the boss by reflection, so the mod stays
     * optional; false when it can't be started and the form has to be set directly.
     */
    private static boolean powerDown(Fight f, BossDef.DefeatEffect effect) {
        if (f.boss == null || effect.id().isEmpty()) {
            return false;
        }
        try {
            Class<?> type = Class.forName(MSD_EFFECT);
            Object found = type.getMethod("getEffect", String.class).invoke(null, effect.id());
            if (found == null) {
                throw new IllegalStateException("no effect " + effect.id());
            }
            // No move output and no source entity.
            type.getMethod("applyEffects", Pokemon.class, List.class, Optional.class, PokemonEntity.class)
                    .invoke(found, f.boss.getPokemon(), effect.aspects(), Optional.empty(), null);
            Wormholes.LOGGER.debug("[necrozma] power-down effect {} started ({})", effect.id(), effect.aspects());
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            Wormholes.LOGGER.warn("[necrozma] couldn't start the power-down effect {}, so its form is set directly",
                    effect.id(), e);
            return false;
        }
    }

    /** Switches the entity's AI off. */
    private static void holdStill(PokemonEntity entity) {
        if (!entity.isNoAi()) {
            entity.setNoAi(true);
        }
    }

    /** Whether a fusion aspect is still on the Pokémon. */
    private static boolean fused(PokemonEntity entity) {
        return entity.getPokemon().getAspects().stream()
                .anyMatch(aspect -> aspect.endsWith("-fusion") && !aspect.equals("none-fusion"));
    }

    /**
     * Makes the defeated boss catchable: base form (unless the power-down effect already
     * handles it), the defeated properties, no held item, full health, no battle.
     */
    private static void weaken(Fight f, boolean setForm, BossDef def) {
        if (f.boss == null) {
            return;
        }
        if (setForm) {
            new StringSpeciesFeature("prism_fusion", "none").apply(f.boss);
        }
        // When the effect handles the form, the defeated properties must not set it again.
        String properties = def.defeatedProperties;
        if (!setForm && properties != null) {
            // Strips any prism_fusion token so the effect's form is not overwritten. Example: "a
            // prism_fusion=x b" becomes "a  b".
            properties = properties.replaceAll("(^|\\s)prism_fusion=\\S*", " ").trim();
        }
        // uncatchable=false is appended after the defeated properties. With no properties, it is
        // all that is applied.
        PokemonProperties.Companion.parse((properties != null ? properties : "") + " uncatchable=false")
                .apply(f.boss);
        f.boss.getPokemon().removeHeldItem();
        f.boss.getPokemon().heal();
        f.boss.setBattleId(null);
        f.boss.refreshDimensions();
        if (setForm && fused(f.boss)) {
            Wormholes.LOGGER.warn("Necrozma didn't take its own form back (aspects {})",
                    f.boss.getPokemon().getAspects());
        }
        Wormholes.LOGGER.debug("[necrozma] weakened and catchable: {}", f.boss.getPokemon().getAspects());
    }

    /** Recalls every sent-out Pokémon of the party. */
    private static void recallFor(Fight f) {
        for (ServerPlayer player : partyPlayers(f)) {
            for (com.cobblemon.mod.common.pokemon.Pokemon pokemon : PlayerExtensionsKt.party(player)) {
                PokemonEntity out = pokemon.getEntity();
                if (out != null && !out.isRemoved()) {
                    out.recallWithAnimation();
                }
            }
        }
    }

    private static void sendNear(Fight f, net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        for (ServerPlayer player : f.level.players()) {
            // Players whose connection lacks the payload's channel are skipped rather than sent a
            // payload they can't read.
            if (near(f, player) && player.connection.hasChannel(payload.type())) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    @Nullable
    private static PokemonEntity spawn(Fight f, Vec3 lookAt) {
        BossDef def = def();
        BossDef.Variant variant = def.variant(f.variant());
        // The properties are the species, then the boss data, then the variant's, then the spawn
        // flags. The boss is spawned uncatchable, and the prizes switch that off.
        String properties = SPECIES + " " + def.properties
                + (variant != null ? " " + variant.properties() : "")
                + " uncatchable shiny=" + f.shiny;
        try {
            PokemonEntity entity = PokemonProperties.Companion.parse(properties).createEntity(f.level);
            // The scale is applied only when it is above 0.
            if (def.scale > 0f) {
                entity.getPokemon().setScaleModifier(def.scale);
            }
            WildsShadows.place(entity, f.spot, WildsShadows.facing(f.spot, lookAt));
            entity.setNoAi(true);
            entity.setInvulnerable(true);
            entity.addTag(TAG);
            // Must not walk off while it waits.
            entity.addTag("hyperspace_wormholes.stays_put");
            UltraStays.keep(f.level, entity);
            entity.getEntityData().set(PokemonEntity.getUNBATTLEABLE(), true);
            // The fight's boss field is only set once spawn() returns. Without this guard, onLoad
            // would find no fight holding this entity and discard it during addFreshEntity.
            spawning = entity; // so onLoad leaves it alone
            try {
                f.level.addFreshEntity(entity);
            } finally {
                spawning = null;
            }
            return entity;
        } catch (RuntimeException e) {
            Wormholes.LOGGER.error("Couldn't spawn the Megalopolis Necrozma '{}'", properties, e);
            return null;
        }
    }

    private static void discard(@Nullable Entity entity) {
        if (entity != null && !entity.isRemoved()) {
            entity.discard();
        }
    }

    private static void dropBoss(Fight f) {
        if (f.boss != null) {
            Bosses.release(f.boss);
        }
        discard(f.boss);
    }

    private static void turn(PokemonEntity entity, Vec3 at, float step) {
        float want = WildsShadows.facing(entity.position(), at);
        if (Math.abs(Mth.wrapDegrees(want - entity.getYRot())) < 0.01f
                && Math.abs(Mth.wrapDegrees(want - entity.yBodyRot)) < 0.01f) {
            return;
        }
        // wrapDegrees picks the shorter way round, and the turn is capped at step degrees per
        // tick. Example: at 170° wanting -170°, the difference wraps to 20, so it turns 8° to
        // 178°.
        face(entity, entity.getYRot() + Mth.clamp(Mth.wrapDegrees(want - entity.getYRot()), -step, step));
    }

    private static void tell(Fight f, Component message) {
        for (ServerPlayer player : f.level.players()) {
            if (near(f, player)) {
                player.sendSystemMessage(message);
            }
        }
    }

    @Nullable
    private static ServerPlayer challenger(Fight f) {
        if (f.challenger == null) {
            return null;
        }
        for (ServerPlayer player : f.level.players()) {
            if (player.getUUID().equals(f.challenger) && player.isAlive()) {
                return player;
            }
        }
        return null;
    }

    /** Toward the nearest player in reach, else toward where the boss arrived from. */
    private static Vec3 idleLook(Fight f) {
        ServerPlayer nearest = null;
        // Horizontal distance only, within the 48-block reach. On a tie, the player listed later
        // wins.
        double best = LOOK_REACH * LOOK_REACH;
        for (ServerPlayer player : f.level.players()) {
            if (player.isSpectator() || !player.isAlive()) {
                continue;
            }
            double dx = player.getX() - f.spot.x;
            double dz = player.getZ() - f.spot.z;
            double d = dx * dx + dz * dz;
            if (d <= best) {
                best = d;
                nearest = player;
            }
        }
        return nearest != null ? nearest.position() : f.arrival;
    }

    private static Vec3 lookAt(Fight f) {
        ServerPlayer player = challenger(f);
        return player != null ? player.position() : idleLook(f);
    }

    private enum Stage {
        WAITING, OPENING, BATTLE, BURST, DEFEAT, CATCH
    }

    /** One live Necrozma and everything on the stage. */
    private static final class Fight {
        final ServerLevel level;
        final Vec3 spot;
        final Vec3 arrival;
        final boolean shiny;
        final boolean dusk;
        Stage stage = Stage.WAITING;
        /** Ticks in the stage ({@link #empty} is ticks without a player in the level). */
        int ticks;
        int age;
        int empty;
        /** Game time before which a beaten party can't retry. */
        long retryAt;
        /** The power-down effect started, so it handles the form. */
        boolean poweredDown;
        @Nullable
        PokemonEntity boss;
        @Nullable
        BossDef.Form form;
        @Nullable
        UUID challenger;
        BossTransitionPayload opening = NecrozmaFight.opening(BossDef.empty(DEF));
        /** What {@link #hide} hid itself, for {@link #unhide} to show again. */
        final List<Entity> hidden = new ArrayList<>();
        /** What {@link #hide} stopped itself, for {@link #unhide} to set going again. */
        final Set<Entity> stilled = new HashSet<>();
        /** The catchable copies handed out after the defeat, and who owns each. */
        final Map<PokemonEntity, UUID> prizes = new LinkedHashMap<>();
        /** How long each owner has been out of the level, in ticks. */
        final Map<UUID, Integer> away = new HashMap<>();
        /** Players who signed up for this fight, up to MAX_PARTY. */
        final Set<UUID> ready = new LinkedHashSet<>();
        final List<UUID> party = new ArrayList<>();

        Fight(ServerLevel level, Vec3 spot, Vec3 arrival, boolean shiny, boolean dusk) {
            this.level = level;
            this.spot = spot;
            this.arrival = arrival;
            this.shiny = shiny;
            this.dusk = dusk;
        }

        String variant() {
            return dusk ? "dusk" : "dawn";
        }
    }

    /** Boss rules for this fight. */
    private static final class Rules implements Boss.Rules {
        private final Fight f;

        Rules(Fight f) {
            this.f = f;
        }

        @Override
        public boolean defeated(Boss boss) {
            // All battles end as wins before the players are marked. The marks, progression and
            // advancement go to every player in the fight.
            boss.endAllAsWins();
            // Marks every player as having beaten Necrozma, with progression and advancement.
            for (var player : boss.players()) {
                player.setData(Wormholes.NECROZMA_BEATEN, true);
            }
            for (var player : boss.players()) {
                Progression.necrozmaDefeated(player);
            }
            for (var player : boss.players()) {
                WormholesAdvancements.ultraNecrozma(player);
            }
            return true;
        }

        @Override
        public boolean saved() {
            return false;
        }

        @Override
        public float fleeDistance(float usual) {
            return -1;
        }

        @Override
        public boolean formChange(Boss boss, BossDef.Form form) {
            // A form change is taken over only during the battle stage. Otherwise it is refused
            // and left to the boss framework.
            if (f.stage != Stage.BATTLE) {
                return false;
            }
            f.form = form;
            enter(f, Stage.BURST);
            return true;
        }
    }
}
