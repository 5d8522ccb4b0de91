/*
 * Lets a player order a nearby sent-out Pokémon to use one of its moves outside a battle, against
 * a floating ball they own, a wild Pokémon or a monitor block. Three client payloads arrive
 * through register: Aim asks for the move list, which is answered with a Moves payload, while
 * Payload and Strike check the request and call begin. begin spends PP, starts a cooldown and
 * records an Attack keyed by the Pokémon entity. Each server tick then advances every Attack
 * through step: physical moves first walk into reach using chase and approaches, start plays the
 * move's Cobblemon action effect or a fallback animation, and after the contact delay hit applies
 * the result. When step reports an attack over, freed resets navigation and refreshes the owner's
 * list; attacks, cooldowns and bursts are static state shared by the handlers and the tick.
 */
package dev.alrarex.hyperspace;

import com.bedrockk.molang.runtime.MoLangRuntime;
import com.bedrockk.molang.runtime.struct.QueryStruct;
import com.bedrockk.molang.runtime.value.DoubleValue;
import com.cobblemon.mod.common.api.molang.ExpressionLike;
import com.cobblemon.mod.common.api.molang.MoLangFunctions;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import com.cobblemon.mod.common.api.moves.animations.ActionEffectTimeline;
import com.cobblemon.mod.common.api.moves.animations.ActionEffects;
import com.cobblemon.mod.common.api.moves.animations.TargetsProvider;
import com.cobblemon.mod.common.api.moves.animations.UsersProvider;
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe;
import com.cobblemon.mod.common.api.moves.animations.keyframes.AnimationActionEffectKeyframe;
import com.cobblemon.mod.common.api.moves.animations.keyframes.EntityConditionalActionEffectKeyframe;
import com.cobblemon.mod.common.api.moves.animations.keyframes.EntityParticlesActionEffectKeyframe;
import com.cobblemon.mod.common.api.moves.animations.keyframes.PauseActionEffectKeyframe;
import com.cobblemon.mod.common.api.moves.animations.keyframes.RemoveHoldsActionEffectKeyframe;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket;
import com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormParticlePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonParser;

import dev.alrarex.Packets;
import dev.alrarex.wormholes.ride.ItemAnalyser;
import dev.alrarex.wormholes.ride.OwnEncounters;

import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.joml.Vector3f;

public class QuickBattles {
    /**
     * Entity tag set on the Pokémon while chase tries its first path search; it is removed when
     * that search finds nothing, and in freed.
     */
    public static final String FIT_PATH = "hyperspace_wormholes_fit_path";

    /**
     * Radius in blocks around the player's bounding box within which sentOut looks for the
     * player's Pokémon.
     */
    private static final double RANGE = 48;
    /**
     * Largest distance in blocks from the player to a ball or wild target, or from the player's
     * eyes to a monitor's centre, for an order to be accepted.
     */
    private static final double TARGET_RANGE = 10;

    /**
     * Extra blocks added around the attacker's bounding box when testing whether a physical
     * attacker touches its target; approaches also uses it, less 0.3, to place standing spots.
     */
    private static final double REACH = 2.5;
    /**
     * Contact delays in ticks from the start of a move to its hit, used when neither the move's
     * timeline nor the client gives one; MAX_CONTACT caps any positive delay at 100 ticks, five
     * seconds.
     */
    private static final int PHYSICAL_CONTACT = 8;
    private static final int SPECIAL_CONTACT = 12;
    private static final int MAX_CONTACT = 100;
    /**
     * An approaching attacker recomputes its route every this many ticks.
     */
    private static final int REPATH = 10;
    private static final float SPEED = 0.35f;

    private static final float SPRINT_SPEED = 0.6f;

    /**
     * Sprint hysteresis: a running attacker starts sprinting when more than 8 blocks away and
     * keeps sprinting until it is within 4, so it does not flip back and forth at one distance.
     */
    private static final double SPRINT_FROM = 8;

    private static final double SPRINT_UNTIL = 4;

    private static final float SEARCH = 4;
    /**
     * An attacker that moved less than 0.25 blocks between two route recomputations counts as
     * stuck; after two such in a row its current goal is avoided.
     */
    private static final double STUCK_MOVE = 0.25;

    private static final int STUCK_REPATHS = 2;
    /**
     * Number of blocks below a candidate standing spot that ground searches, giving seven
     * positions in all.
     */
    private static final int GROUND_DROP = 6;
    /**
     * Level differences: beyond 20 the lower Pokémon faints outright in clash; within 5, a super
     * effective hit spares the attacker its recoil.
     */
    private static final int LEVEL_GAP = 20;
    private static final int CLOSE_GAP = 5;

    /**
     * Multi-hit move names, matched against the template name, that hits turns into a damage
     * multiplier.
     */
    private static final Set<String> TWO_TO_FIVE = Set.of("armthrust", "barrage", "bonerush", "bulletseed",
            "cometpunch", "doubleslap", "furyattack", "furyswipes", "iciclespear", "pinmissile", "rockblast",
            "scaleshot", "spikecannon", "tailslap", "watershuriken");
    private static final Set<String> TWICE = Set.of("bonemerang", "doublehit", "doublekick", "doubleironbash",
            "dragondarts", "dualchop", "dualwingbeat", "geargrind", "tachyoncutter", "twinbeam", "twineedle");
    private static final Set<String> THRICE = Set.of("surgingstrikes", "tripledive");
    private static final Set<String> ESCALATING = Set.of("triplekick", "tripleaxel");

    /**
     * Moves that react to damage received; quickUsable rejects them.
     */
    private static final Set<String> NEEDS_HIT = Set.of("counter", "mirrorcoat", "metalburst", "comeuppance",
            "shelltrap", "bide");

    /**
     * Species labels that keep a Pokémon from counting as wild here.
     */
    private static final List<String> PROTECTED = List.of("legendary", "mythical", "ultra_beast", "paradox");

    /**
     * Ticks added after the moment a timeline's effect reaches its target, giving the contact
     * delay.
     */
    private static final int LANDING = 10;

    /**
     * Ticks an attacker may spend approaching without starting before the attack is called off and
     * refunded.
     */
    private static final int GIVE_UP = 200;

    /**
     * Fraction of the attacker's maximum health it loses as recoil when clash does not spare it,
     * rounded up.
     */
    private static final double RECOIL = 0.2;

    /**
     * Players within this many blocks of a burst's position receive its particle packet.
     */
    private static final double BURST_RANGE = 64;

    /**
     * One ordered move in progress for one Pokémon, from approach to hit. The contact delay
     * prefers the timeline's own timing, then the client's positive value capped at MAX_CONTACT,
     * then the category default. For example, a timeline reaching the target at 0.35 seconds gives
     * 7 plus LANDING, so 17 ticks, whatever the client sent.
     */
    private static class Attack {
        final UUID owner;
        final Entity target;
        final BlockPos monitor;
        final Move move;
        final boolean physical;
        final boolean runs;
        final ActionEffectTimeline timeline;
        final int contact;
        /**
         * True when the move's action effect timeline ran, which replaces the fallback animation,
         * actor sound and dust line.
         */
        boolean ran;
        /**
         * Ticks this attack has been stepped; started holds the age at which the move began, or -1
         * while it is still approaching.
         */
        int age;
        int started = -1;
        /**
         * Stuck counter, position at the previous route recomputation, current path target, and
         * goals skipped after being stuck on them.
         */
        int stuck;
        Vec3 last;
        BlockPos goal;
        final Set<BlockPos> avoid = new HashSet<>();

        Attack(UUID owner, Entity target, BlockPos monitor, Move move, boolean physical, int contact, boolean runs) {
            this.owner = owner;
            this.target = target;
            this.monitor = monitor;
            this.move = move;
            this.physical = physical;
            this.runs = runs;
            this.timeline = timeline(move.getName());
            int timed = timeline == null ? -1 : contact(timeline);
            if (timed > 0) contact = timed;
            this.contact = contact > 0 ? Math.min(contact, MAX_CONTACT) : physical ? PHYSICAL_CONTACT : SPECIAL_CONTACT;
        }
    }

    /**
     * A particle effect scheduled for a server tick at a fixed position, replayed by tick for
     * monitor targets.
     */
    private record Burst(ServerLevel level, int at, String effect, Vec3 where) {
    }

    /**
     * At most one attack per Pokémon entity; an entry stays until step reports it over.
     */
    private static final Map<PokemonEntity, Attack> attacks = new HashMap<>();
    /**
     * Pending bursts, removed once their tick has been reached.
     */
    private static final List<Burst> bursts = new ArrayList<>();
    /**
     * Per Pokémon UUID, the server tick at which each move name becomes usable again; it is keyed
     * by the Pokémon's UUID rather than by its entity.
     */
    private static final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();

    /**
     * Cobblemon sound ids loaded lazily by has; null until first use.
     */
    private static Set<String> sounds;

    /**
     * Client order to attack the entity with network id ball using the move in slot. contact is
     * the client's contact delay in ticks, pokemon the selected Pokémon, and runs allows
     * sprinting.
     */
    public record Payload(int ball, int slot, int contact, Optional<UUID> pokemon, boolean runs) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(Hyperspace.id("ball_attack"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Payload::ball,
                ByteBufCodecs.VAR_INT, Payload::slot,
                ByteBufCodecs.VAR_INT, Payload::contact,
                ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), Payload::pokemon,
                ByteBufCodecs.BOOL, Payload::runs,
                Payload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Same order, aimed at the monitor block at the given position instead of at an entity.
     */
    public record Strike(BlockPos monitor, int slot, int contact, Optional<UUID> pokemon, boolean runs) implements CustomPacketPayload {
        public static final Type<Strike> TYPE = new Type<>(Hyperspace.id("monitor_attack"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Strike> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Strike::monitor,
                ByteBufCodecs.VAR_INT, Strike::slot,
                ByteBufCodecs.VAR_INT, Strike::contact,
                ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), Strike::pokemon,
                ByteBufCodecs.BOOL, Strike::runs,
                Strike::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request for the move list of the selected Pokémon, or else the nearest sent-out one.
     */
    public record Aim(Optional<UUID> pokemon) implements CustomPacketPayload {
        public static final Type<Aim> TYPE = new Type<>(Hyperspace.id("ball_aim"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Aim> CODEC = StreamCodec.composite(
                ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), Aim::pokemon,
                Aim::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * One move as shown to the client, with cooldown given as remaining ticks.
     */
    public record MoveInfo(String name, int pp, int maxPp, int cooldown) {
        public static final StreamCodec<RegistryFriendlyByteBuf, MoveInfo> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, MoveInfo::name,
                ByteBufCodecs.VAR_INT, MoveInfo::pp,
                ByteBufCodecs.VAR_INT, MoveInfo::maxPp,
                ByteBufCodecs.VAR_INT, MoveInfo::cooldown,
                MoveInfo::new
        );
    }

    /**
     * Move list reply; busy tells the client the Pokémon already has an attack in progress.
     */
    public record Moves(List<MoveInfo> moves, boolean busy) implements CustomPacketPayload {
        public static final Type<Moves> TYPE = new Type<>(Hyperspace.id("ball_moves"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Moves> CODEC = StreamCodec.composite(
                MoveInfo.CODEC.apply(ByteBufCodecs.list()), Moves::moves,
                ByteBufCodecs.BOOL, Moves::busy,
                Moves::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Wires the three incoming payloads to their handlers, and registers the reply payload, the
     * per-tick driver and a shutdown hook.
     */
    public static void register() {
        Packets.toServer(Payload.TYPE, Payload.CODEC, (payload, player) -> order(player, payload));
        Packets.toServer(Strike.TYPE, Strike.CODEC, (payload, player) -> strike(player, payload));
        Packets.toServer(Aim.TYPE, Aim.CODEC, (payload, player) -> sendMoves(player, payload.pokemon()));
        Packets.toClient(Moves.TYPE, Moves.CODEC);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
        // On shutdown, monitor marks are discarded before the attack map is cleared, since after
        // that nothing refers to them.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
            attacks.values().forEach(QuickBattles::clearMark);
            attacks.clear();
            cooldowns.clear();
        });
    }

    /**
     * Status moves and moves in NEEDS_HIT cannot be ordered this way.
     */
    public static boolean quickUsable(MoveTemplate move) {
        return move.getDamageCategory() != DamageCategories.INSTANCE.getSTATUS() && !NEEDS_HIT.contains(move.getName());
    }

    /**
     * Cooldown in ticks: one second, plus one more second per 10 power. Power 40 gives 20 × 5 =
     * 100 ticks, and power 0 gives 20.
     */
    public static int cooldown(MoveTemplate move) {
        return (int) Math.round(20 * (1 + move.getPower() / 10.0));
    }

    /**
     * Chooses among the player's own living, non-battling, unridden Pokémon within RANGE. It
     * returns the one whose Pokémon UUID matches selected as soon as that one is seen, or else the
     * nearest, and null when none qualify. A selection that is unavailable therefore falls back to
     * the nearest.
     */
    public static PokemonEntity sentOut(Player player, Optional<UUID> selected) {
        PokemonEntity best = null;
        for (PokemonEntity entity : player.level().getEntitiesOfClass(PokemonEntity.class, player.getBoundingBox().inflate(RANGE))) {
            if (!entity.isAlive() || entity.isBattling() || entity.isVehicle()) continue;
            if (!player.getUUID().equals(entity.getOwnerUUID())) continue;
            if (selected.isPresent() && selected.get().equals(entity.getPokemon().getUuid())) return entity;
            if (best == null || entity.distanceToSqr(player) < best.distanceToSqr(player)) best = entity;
        }
        return best;
    }

    /**
     * Sends an empty list when no Pokémon is out; each entry carries the move's remaining cooldown
     * from the cooldowns map.
     */
    private static void sendMoves(ServerPlayer player, Optional<UUID> selected) {
        PokemonEntity pokemon = sentOut(player, selected);
        List<MoveInfo> moves = pokemon == null ? List.of() : pokemon.getPokemon().getMoveSet().getMoves().stream()
                .map(move -> new MoveInfo(move.getName(), move.getCurrentPp(), move.getMaxPp(), cooldown(player.server, pokemon, move)))
                .toList();
        PacketDistributor.sendToPlayer(player, new Moves(moves, pokemon != null && attacks.containsKey(pokemon)));
    }

    /**
     * Handles a ball or wild Pokémon order. Every check returns silently, so a rejected order gets
     * no reply.
     */
    private static void order(ServerPlayer player, Payload order) {
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) return;
        Entity target = player.level().getEntity(order.ball());
        // The target must exist in the player's level, be alive, be within TARGET_RANGE and be
        // visible to the player.
        if (target == null || !target.isAlive() || target.distanceTo(player) > TARGET_RANGE) return;
        if (!target.broadcastToPlayer(player)) return;
        PokemonEntity pokemon = sentOut(player, order.pokemon());
        if (pokemon == null || attacks.containsKey(pokemon)) return;
        // Only the player's own floating ball or a wild Pokémon is a valid target; the monitor
        // argument stays null.
        if (target instanceof FloatingBall ball && ball.belongsTo(player) || wild(target)) {
            Move move = chosen(player, pokemon, order.slot());
            if (move == null) return;
            begin(player, pokemon, move, target, null, order.contact(), order.runs(), order.pokemon());
        }
    }

    /**
     * Handles a monitor order: the block must be a monitor the player may break, with its centre
     * within TARGET_RANGE of the player's eyes.
     */
    private static void strike(ServerPlayer player, Strike order) {
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) return;
        ServerLevel level = player.serverLevel();
        BlockPos at = order.monitor();
        Vec3 centre = Vec3.atCenterOf(at);
        if (centre.distanceTo(player.getEyePosition()) > TARGET_RANGE) return;
        if (!(ItemAnalyser.isMonitor(level.getBlockState(at)) && ItemAnalyser.canBreak(level, at))) return;
        PokemonEntity pokemon = sentOut(player, order.pokemon());
        if (pokemon == null || attacks.containsKey(pokemon)) return;
        Move move = chosen(player, pokemon, order.slot());
        if (move == null) return;
        // An invisible display entity stands in as the target at the monitor's centre
        Entity mark = EntityType.ITEM_DISPLAY.create(level);
        // The mark is created only after every check has passed, and clearMark discards it when
        // the attack ends.
        mark.setPos(centre);
        level.addFreshEntity(mark);
        begin(player, pokemon, move, mark, at, order.contact(), order.runs(), order.pokemon());
    }

    /**
     * Returns the move in the slot only if it is quick-usable, has PP left and is off cooldown; an
     * out-of-range slot gives null.
     */
    private static Move chosen(ServerPlayer player, PokemonEntity pokemon, int slot) {
        List<Move> moves = pokemon.getPokemon().getMoveSet().getMoves();
        if (slot < 0 || slot >= moves.size()) return null;
        Move move = moves.get(slot);
        return quickUsable(move.getTemplate()) && move.getCurrentPp() > 0 && cooldown(player.server, pokemon, move) <= 0 ? move : null;
    }

    /**
     * Commits the order: one PP is spent and the cooldown starts now, and callOff undoes both if
     * the Pokémon never starts the move.
     */
    private static void begin(ServerPlayer player, PokemonEntity pokemon, Move move, Entity target, BlockPos monitor, int contact, boolean runs, Optional<UUID> selected) {
        move.setCurrentPp(move.getCurrentPp() - 1);
        // Ready tick is the current tick plus the cooldown, so at tick 1000 a power 40 move
        // becomes usable again at 1100.
        cooldowns.computeIfAbsent(pokemon.getPokemon().getUuid(), u -> new HashMap<>())
                .put(move.getName(), (long) player.server.getTickCount() + cooldown(move.getTemplate()));
        // Only the physical category walks into reach; other moves start on the first step.
        boolean physical = move.getTemplate().getDamageCategory() == DamageCategories.INSTANCE.getPHYSICAL();
        attacks.put(pokemon, new Attack(player.getUUID(), target, monitor, move, physical, contact, runs));
        // Resends the list so the client sees the spent PP, the cooldown and busy set to true.
        sendMoves(player, selected);
    }

    /**
     * Only a monitor attack owns its target, the mark created in strike; ball and wild targets are
     * left alone.
     */
    private static void clearMark(Attack attack) {
        if (attack.monitor != null) attack.target.discard();
    }

    /**
     * Runs once per server tick: due bursts are sent and dropped first, then every attack is
     * stepped.
     */
    private static void tick(MinecraftServer server) {
        // A burst is due once its tick is reached; it goes to players in its level within
        // BURST_RANGE, compared as squared distances.
        bursts.removeIf(burst -> {
            if (burst.at > server.getTickCount()) return false;
            new SpawnSnowstormParticlePacket(ResourceLocation.parse(burst.effect), burst.where)
                    .sendToPlayers(burst.level.players().stream()
                            .filter(player -> player.distanceToSqr(burst.where) <= BURST_RANGE * BURST_RANGE)
                            .toList());
            return true;
        });
        // An explicit iterator lets finished attacks be removed while iterating.
        var it = attacks.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            boolean[] over = {false};
            // The step runs through OwnEncounters.only for the target; if that call does not run
            // it, over stays false and the attack is kept for a later tick.
            OwnEncounters.only(entry.getValue().target, () -> over[0] = step(server, entry.getKey(), entry.getValue()));
            if (!over[0]) continue;
            it.remove();
            // freed runs after the removal, so the refreshed move list already shows the Pokémon
            // as not busy.
            freed(server, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Advances one attack by one tick and returns true when it is over. For a special move, age
     * becomes 1 and start sets started to 1; with a contact of 12, hit lands at age 13.
     */
    private static boolean step(MinecraftServer server, PokemonEntity pokemon, Attack attack) {
        Entity target = attack.target;
        // Losing the attacker or the target, or the two being in different levels, ends the attack
        // without a refund.
        if (!pokemon.isAlive() || pokemon.isRemoved() || !target.isAlive() || pokemon.level() != target.level()) return true;
        // Ends the attack once the target no longer qualifies, for example a wild Pokémon that
        // gained an owner or a monitor block that was replaced.
        if (!(target instanceof FloatingBall || wild(target) || attack.monitor != null && ItemAnalyser.isMonitor(target.level().getBlockState(attack.monitor)))) return true;
        attack.age++;
        pokemon.getLookControl().setLookAt(target);
        // Being ridden, or still approaching after GIVE_UP ticks, ends the attack with its PP and
        // cooldown given back.
        if (pokemon.isVehicle() || (attack.started < 0 && attack.age > GIVE_UP)) {
            callOff(pokemon, attack);
            return true;
        }
        if (attack.started < 0) {
            // A physical move starts once the target's bounding box touches the attacker's box
            // grown by REACH.
            if (attack.physical && !pokemon.getBoundingBox().inflate(REACH).intersects(target.getBoundingBox())) {
                sprint(pokemon, attack, target);
                // The route is recomputed at ages 1, 11, 21 and so on, so the first approaching
                // step already has a path.
                if (attack.age % REPATH == 1) chase(pokemon, attack, target);
            } else {
                pokemon.setSprinting(false);
                start(server, pokemon, attack);
            }
            return false;
        }
        // Waits contact ticks after the start, then hits once and ends.
        if (attack.age - attack.started < attack.contact) return false;
        hit(server, pokemon, attack);
        return true;
    }

    /**
     * Undoes begin: one PP is given back, capped at the maximum, the cooldown entry is removed,
     * and movement stops.
     */
    private static void callOff(PokemonEntity pokemon, Attack attack) {
        attack.move.setCurrentPp(Math.min(attack.move.getMaxPp(), attack.move.getCurrentPp() + 1));
        Map<String, Long> timers = cooldowns.get(pokemon.getPokemon().getUuid());
        if (timers != null) timers.remove(attack.move.getName());
        pokemon.getNavigation().stop();
        pokemon.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    /**
     * Sprinting needs the order's runs flag. Only a change of state touches speed and the walk
     * target, so the existing goal is kept at the new speed.
     */
    private static void sprint(PokemonEntity pokemon, Attack attack, Entity target) {
        double distance = pokemon.distanceTo(target);
        boolean sprinting = attack.runs && (pokemon.isSprinting() ? distance > SPRINT_UNTIL : distance > SPRINT_FROM);
        if (sprinting == pokemon.isSprinting()) return;
        pokemon.setSprinting(sprinting);
        pokemon.getNavigation().setSpeedModifier(sprinting ? SPRINT_SPEED : SPEED);
        if (attack.goal != null) {
            pokemon.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(attack.goal, sprinting ? SPRINT_SPEED : SPEED, 0));
        }
    }

    /**
     * Resets what chase and sprint changed on the Pokémon and discards a monitor mark. If the
     * owner is online, their list is refreshed with this Pokémon selected.
     */
    private static void freed(MinecraftServer server, PokemonEntity pokemon, Attack attack) {
        pokemon.getNavigation().resetMaxVisitedNodesMultiplier();
        pokemon.setSprinting(false);
        pokemon.removeTag(FIT_PATH);
        clearMark(attack);
        ServerPlayer owner = server.getPlayerList().getPlayer(attack.owner);
        if (owner != null) sendMoves(owner, Optional.of(pokemon.getPokemon().getUuid()));
    }

    /**
     * Recomputes the route to a standing spot near the target. A search with FIT_PATH set is tried
     * first; if it finds nothing, the tag is removed and the search repeated.
     */
    private static void chase(PokemonEntity pokemon, Attack attack, Entity target) {
        // After repeated repaths without real movement, the current goal is skipped from then on
        if (attack.last != null && pokemon.position().distanceToSqr(attack.last) < STUCK_MOVE * STUCK_MOVE) {
            if (++attack.stuck >= STUCK_REPATHS && attack.goal != null) {
                attack.avoid.add(attack.goal);
                attack.stuck = 0;
            }
        } else {
            attack.stuck = 0;
        }
        attack.last = pokemon.position();
        // The node limit is raised fourfold for these searches and reset in start and in freed.
        pokemon.getNavigation().setMaxVisitedNodesMultiplier(4);
        Set<BlockPos> spots = approaches(pokemon, target, attack.avoid);
        pokemon.addTag(FIT_PATH);
        Path path = path(pokemon, spots, target);
        if (path == null) {
            pokemon.removeTag(FIT_PATH);
            path = path(pokemon, spots, target);
        }
        if (path == null) return;
        // The path's end becomes the goal, both for the brain's walk target and for the stuck
        // check.
        attack.goal = path.getTarget();
        float speed = pokemon.isSprinting() ? SPRINT_SPEED : SPEED;
        pokemon.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(attack.goal, speed, 0));
        pokemon.getNavigation().moveTo(path, speed);
    }

    /**
     * Paths to whichever spot pathfinding picks, with accuracy 0. When there are no spots or none
     * can be reached, it paths to within one block of the target's block, and it returns null when
     * both fail.
     */
    private static Path path(PokemonEntity pokemon, Set<BlockPos> spots, Entity target) {
        Path path = spots.isEmpty() ? null : pokemon.getNavigation().createPath(spots, 0);
        return path != null ? path : pokemon.getNavigation().createPath(target.blockPosition(), 1);
    }

    /**
     * Collects standing spots from which the attacker would reach the target. With both widths at
     * 0.6, reach is 0.6 + 2.2 = 2.8, so cells is 3 and a 7 × 7 square of columns is tested. It
     * keeps the centre column and those whose centre lies within 2.8 blocks, horizontally, of the
     * target's exact position.
     */
    private static Set<BlockPos> approaches(PokemonEntity pokemon, Entity target, Set<BlockPos> avoid) {
        Level level = pokemon.level();
        double reach = (target.getBbWidth() + pokemon.getBbWidth()) / 2 + REACH - 0.3;
        int cells = Mth.ceil(reach);
        BlockPos centre = target.blockPosition();
        Set<BlockPos> spots = new HashSet<>();
        for (int dx = -cells; dx <= cells; dx++) {
            for (int dz = -cells; dz <= cells; dz++) {
                double x = centre.getX() + dx + 0.5 - target.getX();
                double z = centre.getZ() + dz + 0.5 - target.getZ();
                if ((dx != 0 || dz != 0) && x * x + z * z > reach * reach) continue;
                // Each column is searched downward from one block above the target's block; spots
                // listed in avoid are left out.
                BlockPos ground = ground(level, centre.offset(dx, 1, dz));
                if (ground != null && !avoid.contains(ground)) spots.add(ground);
            }
        }
        return spots;
    }

    /**
     * Returns the first position without collision that has a colliding block under it, starting
     * at from and going down GROUND_DROP blocks. A fence, wall or gate as the floor yields null
     * for that column rather than searching lower.
     */
    private static BlockPos ground(Level level, BlockPos from) {
        BlockPos.MutableBlockPos pos = from.mutable();
        for (int i = 0; i <= GROUND_DROP; i++, pos.move(0, -1, 0)) {
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) continue;
            BlockPos below = pos.below();
            BlockState floor = level.getBlockState(below);
            if (floor.getCollisionShape(level, below).isEmpty()) continue;
            return floor.is(BlockTags.FENCES) || floor.is(BlockTags.WALLS) || floor.is(BlockTags.FENCE_GATES) ? null : pos.immutable();
        }
        return null;
    }

    /**
     * Records the start tick, halts movement, then plays the move.
     */
    private static void start(MinecraftServer server, PokemonEntity pokemon, Attack attack) {
        attack.started = attack.age;
        pokemon.getNavigation().resetMaxVisitedNodesMultiplier();
        pokemon.getNavigation().stop();
        pokemon.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // The timeline runs with the Pokémon as user and the target, or the mark for a monitor, as
        // target; when there is no timeline or it throws, the fallback below is used.
        attack.ran = attack.timeline != null && run(attack.timeline, pokemon, attack.target);
        if (attack.ran && attack.monitor != null) landOnMonitor(server, pokemon, attack);
        // Fallback: a posable animation built by animations, plus the move's actor sound. The id
        // with suffix _1 is tried when the plain id is not in Cobblemon's sound list.
        if (!attack.ran) {
            PacketDistributor.sendToPlayersTrackingEntity(pokemon, new PlayPosableAnimationPacket(
                    pokemon.getId(), new LinkedHashSet<>(animations(attack.move.getName(), attack.physical)), List.of()));
            String actor = "move." + attack.move.getName().toLowerCase(Locale.ROOT) + ".actor";
            if (!has(actor)) actor += "_1";
            if (has(actor)) play((ServerLevel) pokemon.level(), pokemon.position(), actor);
        }
        // Tells the owner on the action bar that the move was used.
        ServerPlayer owner = server.getPlayerList().getPlayer(attack.owner);
        if (owner != null) owner.displayClientMessage(Component.empty()
                .append(pokemon.getDisplayName()).append(" used ").append(attack.move.getDisplayName()).append("!"), true);
    }

    /**
     * Schedules, as bursts at the monitor's centre, each particle keyframe aimed at the target.
     * Timing uses the same running total of pauses and delays as contact, so a keyframe reached
     * after 0.5 seconds fires 10 ticks from now.
     */
    private static void landOnMonitor(MinecraftServer server, PokemonEntity pokemon, Attack attack) {
        MoLangRuntime runtime = runtime();
        Vec3 centre = Vec3.atCenterOf(attack.monitor);
        double seconds = 0;
        for (ActionEffectKeyframe keyframe : attack.timeline.getTimeline()) {
            // A pause adds its length and has no delay of its own.
            if (keyframe instanceof PauseActionEffectKeyframe pause) {
                seconds += pause.getPause().resolveDouble(runtime);
                continue;
            }
            seconds += delay(keyframe, runtime);
            if (!(keyframe instanceof EntityParticlesActionEffectKeyframe particles)) continue;
            if (particles.getEffect() == null || !onTarget(particles)) continue;
            bursts.add(new Burst((ServerLevel) pokemon.level(),
                    server.getTickCount() + (int) Math.round(seconds * 20),
                    particles.getEffect(), centre));
        }
    }

    /**
     * Treats a keyframe as aimed at the target when its entity condition, with spaces removed,
     * contains is_user==false.
     */
    private static boolean onTarget(EntityConditionalActionEffectKeyframe keyframe) {
        return keyframe.getEntityCondition() != null
                && keyframe.getEntityCondition().toString().replace(" ", "").contains("is_user==false");
    }

    /**
     * Applies the move's outcome once the contact delay has passed.
     */
    private static void hit(MinecraftServer server, PokemonEntity pokemon, Attack attack) {
        ServerLevel level = (ServerLevel) pokemon.level();
        Vec3 centre = attack.target.getBoundingBox().getCenter();
        // When no timeline ran, a special move draws a dust line from the attacker's eyes to the
        // target's centre, three points per block: 5 blocks gives 15 steps and 16 points. The
        // colour is the type's hue split into red, green and blue bytes.
        if (!attack.physical && !attack.ran) {
            int hue = attack.move.getType().getHue();
            DustParticleOptions dust = new DustParticleOptions(new Vector3f(
                    ((hue >> 16) & 0xFF) / 255f, ((hue >> 8) & 0xFF) / 255f, (hue & 0xFF) / 255f), 1.2f);
            Vec3 from = pokemon.getEyePosition();
            int steps = (int) Math.ceil(from.distanceTo(centre) * 3);
            for (int i = 0; i <= steps; i++) {
                Vec3 p = from.lerp(centre, i / (double) steps);
                level.sendParticles(dust, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0);
            }
        }
        // The target sound is move.<name>.target if Cobblemon has it, else impact.<type>; it is
        // skipped when a timeline ran against a Pokémon.
        String sound = "move." + attack.move.getName().toLowerCase(Locale.ROOT) + ".target";
        if (!has(sound)) sound = "impact." + attack.move.getType().getName().toLowerCase(Locale.ROOT);
        if (!attack.ran || !(attack.target instanceof PokemonEntity)) play(level, centre, sound);
        if (attack.monitor != null) {
            level.sendParticles(ParticleTypes.CRIT, centre.x, centre.y, centre.z, 12, 0.3, 0.3, 0.3, 0.3);
            // The monitor is told whether the move is electric, and the move's power.
            ItemAnalyser.struck(level, attack.monitor,
                    attack.move.getType().getName().equalsIgnoreCase("electric"),
                    attack.move.getTemplate().getPower());
        } else if (attack.target instanceof FloatingBall ball) {
            // Ball task progress counts whenever the owner is online, but money is given only if
            // the ball has not been removed yet; the ball then pops.
            ServerPlayer owner = server.getPlayerList().getPlayer(attack.owner);
            if (owner != null) {
                Tasks.progress(owner, Tasks.Kind.BALLS);
                if (!ball.isRemoved()) Money.give(owner, ball.money(owner));
            }
            ball.pop(level);
        } else if (attack.target instanceof PokemonEntity wild) {
            clash(server, pokemon, wild, attack);
        }
    }

    /**
     * A wild Pokémon here is a living, unowned, non-battling one that is neither fainted nor shiny
     * and whose species has none of the PROTECTED labels.
     */
    public static boolean wild(Entity entity) {
        if (!(entity instanceof PokemonEntity pokemon) || !pokemon.isAlive()) return false;
        if (pokemon.getOwnerUUID() != null || pokemon.isBattling()) return false;
        Pokemon wild = pokemon.getPokemon();
        if (wild.isFainted() || wild.getShiny()) return false;
        Set<String> labels = wild.getSpecies().getLabels();
        return PROTECTED.stream().noneMatch(labels::contains);
    }

    /**
     * gap is the wild level minus the attacker's. Above LEVEL_GAP either way, the lower one faints
     * at once with no damage roll, so a level 10 attacker against a level 35 wild faints itself.
     */
    private static void clash(MinecraftServer server, PokemonEntity mine, PokemonEntity wild, Attack attack) {
        int gap = wild.getPokemon().getLevel() - mine.getPokemon().getLevel();
        ServerPlayer player = server.getPlayerList().getPlayer(attack.owner);
        if (Math.abs(gap) > LEVEL_GAP) {
            PokemonEntity loser = gap < 0 ? wild : mine;
            loser.getPokemon().setCurrentHealth(0);
            if (loser == wild && player != null) Tasks.quickDefeat(player);
            if (player != null) player.displayClientMessage(Component.empty().append(loser.getDisplayName()).append(" fainted!"), true);
            return;
        }
        // Otherwise damage is rolled and applied, with health clamped at 0.
        Pokemon target = wild.getPokemon();
        Pokemon own = mine.getPokemon();
        int damage = damage(own, target, attack.move.getTemplate(), attack.physical, mine.getRandom().nextDouble());
        target.setCurrentHealth(Math.max(0, target.getCurrentHealth() - damage));
        boolean superEffective = TypeChart.effectiveness(attack.move.getType(), target.getTypes()) > 1;
        boolean spared = target.isFainted() || Math.abs(gap) <= CLOSE_GAP && superEffective;
        // The attacker takes recoil unless the target fainted, or the levels are within CLOSE_GAP
        // and the move was super effective; 20 percent of 55 maximum health rounds up to 11.
        if (!spared) own.setCurrentHealth(Math.max(0, own.getCurrentHealth() - Mth.ceil(own.getMaxHealth() * RECOIL)));
        // With the owner offline, no message or task progress is given.
        if (player == null) return;
        if (target.isFainted()) Tasks.quickDefeat(player);
        player.displayClientMessage(Component.empty().append(wild.getDisplayName())
                .append(target.isFainted() ? " fainted!" : " took " + damage + " damage!"), true);
    }

    /**
     * Damage multiplier for multi-hit moves; ESCALATING gives 6. TWO_TO_FIVE gives 2, 3, 4 or 5
     * with chances of 35, 35, 15 and 15 percent. It gives 3, through the fixed 0.5, when the
     * Pokémon has no entity.
     */
    private static double hits(MoveTemplate move, Pokemon attacker) {
        String name = move.getName();
        if (ESCALATING.contains(name)) return 6;
        if (TWO_TO_FIVE.contains(name)) {
            float roll = attacker.getEntity() == null ? 0.5f : attacker.getEntity().getRandom().nextFloat();
            return roll < 0.35f ? 2 : roll < 0.7f ? 3 : roll < 0.85f ? 4 : 5;
        }
        if (TWICE.contains(name)) return 2;
        if (THRICE.contains(name)) return 3;
        if (name.equals("populationbomb")) return 10;
        return 1;
    }

    /**
     * Damage comes from level, the matching physical or special stats and power, then a same-type
     * bonus of ×1.5, a random factor from 0.85 to just under 1, and hits. At level 50, power 80
     * and both stats 100: 22 × 80 × 100 / 100 / 50 + 2 = 37.2; with the same type, 55.8; at roll
     * 0, 47.43, floored to 47.
     */
    private static int damage(Pokemon attacker, Pokemon defender, MoveTemplate move, boolean physical, double roll) {
        double attack = attacker.getStat(physical ? Stats.ATTACK : Stats.SPECIAL_ATTACK);
        // Defence is at least 1, so a zero stat cannot divide by zero.
        double defence = Math.max(1, defender.getStat(physical ? Stats.DEFENCE : Stats.SPECIAL_DEFENCE));
        double base = (2.0 * attacker.getLevel() / 5 + 2) * move.getPower() * attack / defence / 50 + 2;
        boolean stab = false;
        for (ElementalType type : attacker.getTypes()) stab |= type == move.getElementalType();
        // At least 1 damage is dealt.
        return Math.max(1, (int) Math.floor(base * (stab ? 1.5 : 1) * (0.85 + roll * 0.15) * hits(move, attacker)));
    }

    /**
     * Looks up Cobblemon's action effect for the move by its lowercased name; null when none is
     * registered.
     */
    private static ActionEffectTimeline timeline(String move) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", move.toLowerCase(Locale.ROOT));
        return ActionEffects.INSTANCE.getActionEffects().get(id);
    }

    /**
     * A fresh MoLang runtime for each evaluation; the missed and failed queries answer 0.
     */
    private static MoLangRuntime runtime() {
        MoLangRuntime runtime = new MoLangRuntime();
        QueryStruct query = runtime.getEnvironment().query;
        MoLangFunctions.INSTANCE.addStandardFunctions(query);
        query.addFunction("missed", params -> DoubleValue.ZERO);
        query.addFunction("failed", params -> DoubleValue.ZERO);
        return runtime;
    }

    /**
     * Contact delay in ticks from a timeline. It takes the running time at which a RemoveHolds
     * keyframe is reached, or else the first keyframe aimed at the target, at 20 ticks per second,
     * plus LANDING; it returns -1 when neither occurs. A 0.25 second pause followed by a
     * target-aimed keyframe with a 0.1 second delay gives 7 + 10 = 17.
     */
    private static int contact(ActionEffectTimeline timeline) {
        MoLangRuntime runtime = runtime();
        double seconds = 0;
        double landed = -1;
        for (ActionEffectKeyframe keyframe : timeline.getTimeline()) {
            if (keyframe instanceof PauseActionEffectKeyframe pause) {
                seconds += pause.getPause().resolveDouble(runtime);
                continue;
            }
            seconds += delay(keyframe, runtime);
            // RemoveHolds overrides an earlier target-aimed time and ends the scan.
            if (keyframe instanceof RemoveHoldsActionEffectKeyframe) {
                landed = seconds;
                break;
            }
            if (landed < 0 && keyframe instanceof EntityConditionalActionEffectKeyframe conditional && onTarget(conditional)) landed = seconds;
        }
        return landed < 0 ? -1 : (int) Math.round(landed * 20) + LANDING;
    }

    // Reads a keyframe's delay by name, since not every keyframe type has one
    private static double delay(ActionEffectKeyframe keyframe, MoLangRuntime runtime) {
        // Negative delays count as 0, and any failure to find, call or resolve getDelay gives 0.
        try {
            java.lang.Object value = keyframe.getClass().getMethod("getDelay").invoke(keyframe);
            return value instanceof ExpressionLike expression ? Math.max(0, expression.resolveDouble(runtime)) : 0;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Runs the whole timeline with the Pokémon as user and the target entity, reporting false
     * instead of throwing when it fails.
     */
    private static boolean run(ActionEffectTimeline timeline, PokemonEntity user, Entity target) {
        try {
            List<java.lang.Object> providers = new ArrayList<>(List.of(
                    new UsersProvider(user),
                    new TargetsProvider(target)
            ));
            timeline.run(new ActionEffectContext(timeline, new HashSet<>(), providers,
                    runtime(), false, false, new ArrayList<>(), user.level()));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Animation names for the move, taken from the timeline's first animation keyframe.
     * q.move.name and q.move.damage_category are replaced, other q. expressions are dropped and
     * duplicates skipped; the move name is then put first and the category added last if missing.
     * Tackle, physical, with no timeline gives [tackle, physical].
     */
    public static List<String> animations(String move, boolean physical) {
        String name = move.toLowerCase(Locale.ROOT);
        String kind = physical ? "physical" : "special";
        List<String> names = new ArrayList<>();
        ActionEffectTimeline timeline = timeline(name);
        if (timeline != null) {
            for (ActionEffectKeyframe keyframe : timeline.getTimeline()) {
                if (!(keyframe instanceof AnimationActionEffectKeyframe animation)) continue;
                for (String entry : animation.getAnimation()) {
                    String resolved = entry.equals("q.move.name") ? name
                            : entry.equals("q.move.damage_category") ? kind : entry;
                    if (!resolved.startsWith("q.") && !names.contains(resolved)) names.add(resolved);
                }
                break;
            }
        }
        // If the name was already listed, it keeps its place.
        if (!names.contains(name)) names.add(0, name);
        if (!names.contains(kind)) names.add(kind);
        return names;
    }

    /**
     * Plays the Cobblemon sound id at a position for all nearby players, in the neutral category.
     */
    private static void play(ServerLevel level, Vec3 at, String sound) {
        SoundEvent event = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", sound));
        level.playSound(null, at.x, at.y, at.z, event, SoundSource.NEUTRAL, 1, 1);
    }

    /**
     * Remaining cooldown in ticks; 0 when the move was never used or its ready tick has passed.
     */
    private static int cooldown(MinecraftServer server, PokemonEntity pokemon, Move move) {
        Map<String, Long> used = cooldowns.get(pokemon.getPokemon().getUuid());
        Long ready = used == null ? null : used.get(move.getName());
        return ready == null ? 0 : (int) Math.max(0, ready - server.getTickCount());
    }

    // Sound ids known to Cobblemon, read once from its sounds.json
    private static boolean has(String sound) {
        // The set is created before reading, so a missing file or parse error leaves it empty for
        // good, and has then answers false for every id.
        if (sounds == null) {
            sounds = new HashSet<>();
            IModFileInfo cobblemon = ModList.get().getModFileById("cobblemon");
            java.nio.file.Path file = cobblemon == null ? null
                    : cobblemon.getFile().findResource("assets", "cobblemon", "sounds.json");
            if (file != null && Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    sounds.addAll(JsonParser.parseReader(reader).getAsJsonObject().keySet());
                } catch (Exception ignored) {
                }
            }
        }
        return sounds.contains(sound);
    }
}
