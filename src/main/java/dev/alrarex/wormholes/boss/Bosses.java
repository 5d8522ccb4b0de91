package dev.alrarex.wormholes.boss;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.Packets;
import dev.alrarex.wormholes.Wormholes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps track of the bosses in the world, the Pokemon and battles that belong to
 * them, and the Poke Balls thrown at them.
 */
public final class Bosses {

    /** Live bosses by their entity's UUID. */
    private static final Map<UUID, Boss> BOSSES = new LinkedHashMap<>();
    /** Pokemon that belong to a boss, weakly held. */
    private static final Map<Pokemon, Boss> POKEMON = Collections.synchronizedMap(new WeakHashMap<>());
    /** Balls thrown at a boss, until they are removed. */
    private static final Map<EmptyPokeBallEntity, Boss> BALLS = new IdentityHashMap<>();
    /** A Pokemon's UUID to the entity clients should show it at. */
    private static final Map<UUID, Entity> LINKS = new ConcurrentHashMap<>();
    /** Battles fought against a boss. */
    private static final Map<PokemonBattle, Boss> BATTLES = new IdentityHashMap<>();
    private static final String TURN_LINE = "cobblemon.battle.turn";
    /** Set while a boss forwards a battle message, so it isn't forwarded again. */
    private static boolean quiet;
    /** Set while a boss sends its own health change. */
    private static boolean ownHealth;
    /** The type-boosting held item for each primary type. */
    private static final Map<String, String> TYPE_BOOSTERS = Map.ofEntries(
            Map.entry("normal", "silk_scarf"),
            Map.entry("fire", "charcoal_stick"),
            Map.entry("water", "mystic_water"),
            Map.entry("grass", "miracle_seed"),
            Map.entry("electric", "magnet"),
            Map.entry("ice", "never_melt_ice"),
            Map.entry("fighting", "black_belt"),
            Map.entry("poison", "poison_barb"),
            Map.entry("ground", "soft_sand"),
            Map.entry("flying", "sharp_beak"),
            Map.entry("psychic", "twisted_spoon"),
            Map.entry("bug", "silver_powder"),
            Map.entry("rock", "hard_stone"),
            Map.entry("ghost", "spell_tag"),
            Map.entry("dragon", "dragon_fang"),
            Map.entry("dark", "black_glasses"),
            Map.entry("steel", "metal_coat"),
            Map.entry("fairy", "fairy_feather"));
    /** How many Pokemon are tracked; read without locking POKEMON. */
    private static volatile int tracked;

    private Bosses() {
    }

    public static void register() {
        BossConfig.load();
        BossDefs.register();
        Packets.toClient(BossLinkPayload.TYPE, BossLinkPayload.CODEC);
        Packets.toClient(BossWaitPayload.TYPE, BossWaitPayload.CODEC);
        Packets.toClient(BossSlotsPayload.TYPE, BossSlotsPayload.CODEC);
        Packets.toClient(BossBanPayload.TYPE, BossBanPayload.CODEC);
        // A player joining learns the links that already exist.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            for (Map.Entry<UUID, Entity> link : LINKS.entrySet())
                send((ServerPlayer) event.getEntity(), new BossLinkPayload(link.getKey(), link.getValue().getId()));
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick());
        // A boss that came back with the world is taken back.
        Wormholes.onEntityLoad(Bosses::onLoad);
        // Everything in here is about this world: forget it when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
            // This iterates a copy in case close() changes BOSSES.
            for (Boss boss : new ArrayList<>(BOSSES.values())) boss.close();
            BOSSES.clear();
            BALLS.clear();
            BATTLES.clear();
        });
        // Links and tracked Pokemon are cleared only once the server has stopped. tracked goes
        // back to 0 so of(Pokemon) takes its shortcut again.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStoppedEvent event) -> {
            LINKS.clear();
            POKEMON.clear();
            tracked = 0;
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> BossCommand.register(event.getDispatcher()));

        // Balls thrown at a boss.
        CobblemonEvents.POKE_BALL_CAPTURE_CALCULATED.subscribe(Priority.LOWEST, event -> {
            Boss boss = Bosses.of(event.getPokemonEntity());
            if (boss == null) return Unit.INSTANCE;
            BALLS.put(event.getPokeBallEntity(), boss);
            boolean caught = event.getCaptureResult().isSuccessfulCapture();
            if (caught) {
                PokemonEntity prize = prize(boss, event.getPokemonEntity());
                // On success the ball captures a catchable copy, never the boss entity itself.
                if (prize != null) event.getPokeBallEntity().setCapturingPokemon(prize);
            }
            return Unit.INSTANCE;
        });
        // HIGHEST priority cancels a stray ball before other handlers act on the hit. A ball with
        // no player owner is always cancelled.
        CobblemonEvents.THROWN_POKEBALL_HIT.subscribe(Priority.HIGHEST, event -> {
            Boss boss = Bosses.of(event.getPokemon());
            if (boss == null) return Unit.INSTANCE;
            Entity owner = event.getPokeBall().getOwner();
            // Only a trainer fighting the boss may throw at it.
            if (owner instanceof ServerPlayer thrower && boss.fighting(thrower)) return Unit.INSTANCE;
            event.cancel();
            if (owner instanceof ServerPlayer thrower) {
                thrower.sendSystemMessage(net.minecraft.network.chat.Component.translatableWithFallback(
                                "hyperspace_wormholes.boss.battle_first", "Battle %s to catch it.", boss.name())
                        .withStyle(ChatFormatting.RED));
            }
            return Unit.INSTANCE;
        });
    }

    /** The boss living in this entity, or null; always null on the client. */
    @Nullable
    public static Boss of(@Nullable Entity entity) {
        // Client-side entities always give null, even with a boss's UUID.
        if (entity == null || entity.level().isClientSide()) return null;
        return BOSSES.get(entity.getUUID());
    }

    /** The boss this Pokemon belongs to, or null. */
    @Nullable
    public static Boss of(Pokemon pokemon) {
        // Reading the volatile count first skips the synchronized map's lock while no Pokemon is
        // tracked at all. The count may run high (see track), which only costs a lookup.
        return tracked == 0 ? null : POKEMON.get(pokemon);
    }

    /** Every boss alive in the world. */
    public static java.util.List<Boss> all() {
        return new java.util.ArrayList<>(BOSSES.values());
    }

    /** Records that a Pokemon belongs to a boss. */
    static void track(Pokemon pokemon, Boss boss) {
        POKEMON.put(pokemon, boss);
        // This is refreshed on every put and remove. Entries the garbage collector clears from the
        // WeakHashMap don't lower it until the next change, so it can stay above the real count.
        tracked = POKEMON.size();
    }

    /** Forgets a Pokemon and tells clients its link is gone. */
    static void forget(Pokemon pokemon) {
        POKEMON.remove(pokemon);
        tracked = POKEMON.size();
        Entity was = LINKS.remove(pokemon.getUuid());
        // An entity id of -1 tells clients the link is gone. Nothing is sent if there was no link.
        if (was != null) sendAll(was, new BossLinkPayload(pokemon.getUuid(), -1));
    }

    /** Links a Pokemon to the entity clients should show it at, and tells every client. */
    static void link(Pokemon copy, Entity entity) {
        LINKS.put(copy.getUuid(), entity);
        sendAll(entity, new BossLinkPayload(copy.getUuid(), entity.getId()));
    }

    static void bind(PokemonBattle battle, Boss boss) {
        BATTLES.put(battle, boss);
    }

    static void unbind(PokemonBattle battle) {
        BATTLES.remove(battle);
    }

    /** Runs a health change the boss sends itself, so it isn't handed back to it. */
    static void ownHealth(Runnable send) {
        // The previous value is restored, not cleared, so a nested call doesn't end the outer
        // one's flag early. The finally resets it even if the send throws.
        boolean was = ownHealth;
        ownHealth = true;
        try {
            send.run();
        } finally {
            ownHealth = was;
        }
    }

    /** Hands a battle's health change to the boss it is fought against. */
    public static void healthChange(PokemonBattle battle, BattleActor source, Object allyPacket, Object opponentPacket) {
        // ownHealth is checked first so a boss's own health sends never come back to it. The empty
        // check keeps battles with no boss cheap. Only BattleHealthChangePacket allies are handed
        // on.
        if (ownHealth || BATTLES.isEmpty() || !(allyPacket instanceof BattleHealthChangePacket)) return;
        Boss boss = BATTLES.get(battle);
        if (boss != null) boss.healthShown(battle, source, allyPacket, opponentPacket);
    }

    /** Runs something without forwarding the battle messages it sends. */
    static void quietly(Runnable run) {
        // Saved and restored for the same reason as in ownHealth, so nesting keeps the outer quiet
        // in force.
        boolean was = quiet;
        quiet = true;
        try {
            run.run();
        } finally {
            quiet = was;
        }
    }

    /** Hands a boss battle's message, other than the turn line, to the boss. */
    public static void forward(PokemonBattle battle, net.minecraft.network.chat.Component message) {
        if (!quiet && !BATTLES.isEmpty()) {
            Boss boss = BATTLES.get(battle);
            // Messages from before the first turn are never forwarded.
            if (boss == null || battle.getTurn() < 1) return;
            if (message.getContents() instanceof TranslatableContents words && words.getKey().equals(TURN_LINE)) return;
            // Anything the boss sends while handling this message comes back through forward with
            // quiet set, and is dropped instead of looping.
            quietly(() -> boss.forward(battle, message));
        }
    }

    /** The entity a boss is currently aiming at, or null. */
    @Nullable
    public static Entity target(Entity bossEntity) {
        Boss boss = of(bossEntity);
        return boss == null ? null : boss.currentTarget();
    }

    /** Where a Pokemon is sent out in a boss battle, or null to leave it as usual. */
    @Nullable
    public static Vec3 sendOutAt(com.cobblemon.mod.common.battles.ActiveBattlePokemon active) {
        if (BOSSES.isEmpty()) return null;
        // The first boss that claims the battle decides. Bosses are asked in the order they were
        // added.
        for (Boss boss : BOSSES.values()) {
            Vec3 at = boss.sendOutAt(active.getBattle(), active.getActor(),
                    Math.max(0, active.getActor().getActivePokemon().indexOf(active)));
            if (at != null) return at;
        }
        return null;
    }

    private static void sendAll(Entity entity, BossLinkPayload payload) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) send(player, payload);
    }

    private static void send(ServerPlayer player, BossLinkPayload payload) {
        // Only clients that have the link channel get the payload.
        if (player.connection.hasChannel(BossLinkPayload.TYPE))
            PacketDistributor.sendToPlayer(player, payload);
    }

    /** The boss's maximum HP for this Pokemon, or null if it isn't a boss's. */
    @Nullable
    public static Integer maxHealth(Pokemon pokemon) {
        Boss boss = of(pokemon);
        return boss == null ? null : boss.max;
    }

    /** The battle a ball thrown at this target counts for. For a boss that is the
     *  thrower's battle against it, or none if the boss is busy or no player threw it. */
    @Nullable
    public static PokemonBattle ballBattle(PokemonEntity target, EmptyPokeBallEntity ball, @Nullable PokemonBattle usual) {
        Boss boss = of(target);
        if (boss == null) return usual;
        // For a boss this never falls back to usual. A busy boss, or a ball not thrown by a
        // player, counts for no battle.
        if (target.isBusy() || !(ball.getOwner() instanceof ServerPlayer thrower)) return null;
        return boss.battleOf(thrower.getUUID());
    }

    /**
     * Spawns a boss from its definition's properties, or from the given ones.
     * Returns null if it couldn't be made.
     */
    @Nullable
    public static PokemonEntity spawn(ServerLevel level, BossDef def, @Nullable String properties,
                                      Vec3 at, float yaw, double perTrainer, float scale,
                                      @Nullable Boss.Rules rules) {
        if (properties == null) properties = def.properties;
        try {
            PokemonProperties props = PokemonProperties.Companion.parse(properties);
            PokemonEntity entity = props.createEntity(level, null);
            Pokemon pokemon = entity.getPokemon();
            pokemon.setScaleModifier(scale);
            // Spawned bosses can't be caught directly. A successful ball goes through prize
            // instead.
            PokemonProperties.Companion.parse("uncatchable").apply(entity);
            entity.moveTo(at.x, at.y, at.z, yaw, 0f);
            entity.setYHeadRot(yaw);
            entity.setYBodyRot(yaw);
            prepare(entity);

            // Fraction 1.0 starts it at full HP. Form -1 means none is set.
            Boss boss = new Boss(entity, def, null, perTrainer, at, yaw, 1.0, Boss.Phase.FIGHT, -1, rules);
            // The boss is registered before the entity is added to the level. onLoad skips UUIDs
            // already in BOSSES, so it can't build a second boss for this entity.
            BOSSES.put(entity.getUUID(), boss);
            if (rules != null && rules.startsHidden()) entity.setInvisible(true);

            level.addFreshEntity(entity);
            entity.refreshDimensions(); // the scale may have changed the hitbox
            Wormholes.LOGGER.debug("[boss] spawned {} at {} with {}/{} HP (base {}, x{} per trainer)",
                    boss.name().getString(), at, boss.hp, boss.max, boss.base, perTrainer);
            return entity;
        } catch (RuntimeException exception) {
            Wormholes.LOGGER.error("Couldn't spawn boss '{}'", properties, exception);
            return null;
        }
    }

    /** Makes an existing entity a boss, or returns the boss it already is. */
    public static Boss adopt(PokemonEntity entity, BossDef def, @Nullable String variant, Boss.Rules rules) {
        Boss existing = BOSSES.get(entity.getUUID());
        if (existing != null) return existing;
        // The definition's own value applies only when positive. Zero or less uses the config
        // default.
        double perTrainer = def.hpPerTrainer > 0 ? def.hpPerTrainer : BossConfig.get().hpPerTrainer;
        Boss boss = new Boss(entity, def, variant, perTrainer, entity.position(), entity.getYRot(),
                1.0, Boss.Phase.FIGHT, -1, rules);
        BOSSES.put(entity.getUUID(), boss);
        return boss;
    }

    /** Hard mode: at least level 100, holding the booster for its primary type. */
    public static void harden(Boss boss) {
        Pokemon pokemon = boss.entity().getPokemon();
        // The level is only raised, never lowered.
        if (pokemon.getLevel() < 100) pokemon.setLevel(100);
        String type = pokemon.getPrimaryType().getShowdownId();
        String item = TYPE_BOOSTERS.get(type);
        if (item != null) {
            net.minecraft.world.item.ItemStack booster = new net.minecraft.world.item.ItemStack(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation
                            .fromNamespaceAndPath("cobblemon", item)));
            // An item id that isn't registered yields an empty stack, and the held item is then
            // left alone. Types not in TYPE_BOOSTERS get no item, and the log shows null.
            if (!booster.isEmpty()) pokemon.swapHeldItem(booster, false, false);
        }
        boss.setHard(true);
        boss.refreshBase();
        Wormholes.LOGGER.debug("[boss] {} is in hard mode: level {}, holding {}",
                boss.name().getString(), pokemon.getLevel(), item);
    }

    /** Stops treating the entity as a boss. */
    public static void release(PokemonEntity entity) {
        Boss boss = BOSSES.remove(entity.getUUID());
        if (boss != null) boss.close();
    }

    /** Makes the entity a still, invulnerable, persistent, tagged boss. */
    private static void prepare(PokemonEntity entity) {
        entity.setNoAi(true);
        entity.setInvulnerable(true);
        entity.setPersistenceRequired();
        entity.addTag("hyperspace_wormholes.boss");
    }

    /**
     * Takes back a tagged boss loaded with the world from the data it stored,
     * or removes it if it has no data or was being caught.
     */
    private static void onLoad(Entity entity, ServerLevel level) {
        if (!(entity instanceof PokemonEntity pokemon)) return;
        // Untagged entities and ones already tracked are left alone.
        if (!entity.getTags().contains("hyperspace_wormholes.boss") || BOSSES.containsKey(entity.getUUID())) return;

        CompoundTag data = pokemon.getPokemon().getPersistentData().getCompound("hyperspace_wormholes_boss");
        // An entity with no stored data, or one saved mid-catch, is discarded rather than
        // restored.
        if (data.isEmpty() || data.getBoolean("catching")) {
            Wormholes.LOGGER.debug("[boss] removing {} that was being caught when the server stopped",
                    pokemon.getPokemon().getSpecies().getName());
            entity.discard();
            return;
        }
        // Missing coordinates fall back to where the entity loaded.
        Vec3 home = new Vec3(number(data, "x", entity.getX()), number(data, "y", entity.getY()),
                number(data, "z", entity.getZ()));
        prepare(pokemon);

        // An unparsable id gives null here. The boss then gets an empty definition under that id,
        // or under custom.
        ResourceLocation defId = ResourceLocation.tryParse(
                data.contains("def") ? data.getString("def") : "hyperspace_wormholes:custom");
        BossDef def = defId == null ? null : BossDefs.get(defId);
        if (def == null) def = BossDef.empty(defId != null ? defId : Wormholes.id("custom"));

        // A missing key reads as an empty string, which means no variant.
        String variant = data.getString("variant");
        Boss boss = new Boss(pokemon, def, variant.isEmpty() ? null : variant,
                number(data, "perTrainer", BossConfig.get().hpPerTrainer), home,
                (float) number(data, "yaw", entity.getYRot()), number(data, "fraction", 1.0),
                Boss.Phase.FIGHT, data.contains("form") ? data.getInt("form") : -1, null);
        boss.restored(data.getBoolean("ultimate"), data.getBoolean("ultimateAgain"), data.getBoolean("hard"));
        BOSSES.put(entity.getUUID(), boss);
        Wormholes.LOGGER.debug("[boss] took back {} after loading: {}/{} HP", boss.name().getString(), boss.hp, boss.max);
    }

    private static double number(CompoundTag data, String key, double fallback) {
        return data.contains(key) ? data.getDouble(key) : fallback;
    }

    /** The catchable copy a successful ball gets instead of the boss: without
     *  the boss data, at normal size and fully healed. Null if it couldn't be made. */
    @Nullable
    private static PokemonEntity prize(Boss boss, PokemonEntity entity) {
        try {
            Pokemon prize = entity.getPokemon().clone(true, entity.registryAccess());
            // The copy carries no boss state.
            prize.getPersistentData().remove("hyperspace_wormholes_boss");
            prize.setScaleModifier(1.0F);
            PokemonEntity stand = new PokemonEntity(entity.level(), prize, CobblemonEntities.POKEMON);
            // This undoes the uncatchable flag that spawn sets on a boss.
            PokemonProperties.Companion.parse("uncatchable=false").apply(stand);
            prize.heal();
            stand.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), 0f);
            Wormholes.LOGGER.debug("[boss] a catch of {}: the trainer gets a copy with {}/{} HP",
                    boss.name().getString(), prize.getCurrentHealth(), prize.getMaxHealth());
            return stand;
        } catch (RuntimeException exception) {
            Wormholes.LOGGER.error("Couldn't make the caught copy of a boss", exception);
            return null;
        }
    }

    private static void tick() {
        BALLS.entrySet().removeIf(entry -> {
            if (!entry.getKey().isRemoved()) return false;
            // Each ball is held in the boss's busy locks under its own entity. The lock is
            // released only once the ball is removed.
            entry.getValue().entity.getBusyLocks().remove(entry.getKey());
            if (entry.getValue().entity.isInvisible()) entry.getValue().restoreLook();
            return true;
        });
        // This iterates a copy because the loop removes from BOSSES.
        for (Boss boss : new java.util.ArrayList<>(BOSSES.values())) {
            // Bosses whose entity is gone are dropped and closed instead of ticked.
            if (boss.entity.isRemoved()) {
                BOSSES.remove(boss.entity.getUUID());
                boss.close();
                continue;
            }
            try {
                boss.tick();
            } catch (RuntimeException exception) {
                // One broken boss mustn't take all the others with it.
                Wormholes.LOGGER.error("Boss {} failed to tick", boss.name().getString(), exception);
            }
        }
    }
}
