package dev.alrarex.wormholes.boss;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.BattleEndResult;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.DefaultActionResponse;
import com.cobblemon.mod.common.battles.ErroredBattleStart;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.ai.StrongBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.network.BossHudPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * A live boss: one Pokémon entity fought by several players at once, each in a battle of their own
 * against a copy of it. Showdown keeps one shared HP pool across all those battles, and each round the
 * boss picks one move, aimed at one trainer or, for spread moves, at all of them. Once beaten below
 * the catch threshold it becomes catchable for a while.
 */
public final class Boss {
	public static final String TAG = "hyperspace_wormholes.boss";
	/** Persistent-data key holding the boss's saved state. */
	public static final String DATA = "hyperspace_wormholes_boss";

	/** How long a struck trainer stays the boss's target while their battle is calm. */
	private static final int STRUCK_TICKS = 40;
	/** Idle ticks every battle needs before the boss acts. */
	private static final int SETTLE_TICKS = 8;
	/** Idle ticks before autoplay fills in a trainer's choice. */
	private static final int AUTOPLAY_TICKS = 30;
	/** How long a heard line waits before it is echoed to the other battles. */
	private static final int ECHO_TICKS = 30;
	/** Share of an entity's width within which a player counts as near its body. */
	private static final double BODY_REACH = 0.95;
	/** How far a watched Pokémon has to move before it is logged again. */
	private static final double WATCH_MOVE = 0.5;
	/** Ticks after which a watched Pokémon is logged as settled. */
	private static final int WATCH_SETTLED = 40;
	/** Calm ticks a bar waits before catching up with the shown HP. */
	static final int CALM_TICKS = 6;
	/** Score of a move that deals no damage. */
	private static final double STATUS_SCORE = 0.3;
	/**
	 * The stats "all", "highest" and "second_lowest" range over; HP is left out.
	 */
	private static final Stats[] BATTLE_STATS = {
			Stats.ATTACK, Stats.DEFENCE, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED
	};

	/** Whether idle trainers get their choices made for them. */
	public static boolean autoplay;
	/** Skill of the AI making autoplay choices. */
	private static final int AUTOPLAY_SKILL = Integer.getInteger("hyperspace_wormholes.autoplay.skill", 3);
	/** The one player autoplay leaves to choose for themselves, null for nobody. */
	@Nullable
	public static UUID autoplayExcept;
	/** In doubles, how far each of the pair stands off its spot. */
	private static final double PAIR_GAP = 1.25;

	final PokemonEntity entity;
	final String id;
	final ServerLevel level;
	final BossDef def;
	@Nullable
	final String variant;
	/** Multiplier on the boss's own max HP per trainer fighting it. */
	final double perTrainer;
	/** The boss Pokémon's own HP stat. */
	int base;
	/** Where the boss is kept. */
	Vec3 home;
	/** The facing it was placed with. */
	final float yaw;
	@Nullable
	final Rules rules;
	final List<Trainer> trainers = new ArrayList<>();
	/** Where each trainer's Pokémon and the trainer stand. */
	private final Map<UUID, Seat> spots = new HashMap<>();
	/** Lines heard in one battle, waiting to be echoed to the others. */
	private final List<Line> heard = new ArrayList<>();

	Phase phase;
	int hp;
	int max;
	/** The HP last shown to players. */
	private int shown;
	/** The form the HUD names. */
	private int shownForm;

	private int form = -1;

	/**
	 * Indexed like BossDef.STATS.
	 */
	private final int[] stages = new int[BossDef.STATS.size()];
	/** The trainer the boss last attacked. */
	@Nullable
	private UUID struck;
	/** The trainer whose plan the boss last used. */
	@Nullable
	private UUID last;
	/** The trainer the boss's current single-target move is aimed at. */
	@Nullable
	private UUID aiming;
	/** The tick `struck` was set. */
	private int struckAt;
	private int phaseTicks;
	private int emptyTicks;
	private int ticks;
	/** Consecutive ticks in which no battle was busy. */
	private int idleTicks;
	/** Whether the shared HP pool has been set up in Showdown. */
	private boolean pooled;
	private boolean boosted;

	private boolean ultimateUsed;
	/** Whether the ultimate move has been added to the pool Pokémon's moves. */
	private boolean armed;

	private boolean paused;
	@Nullable
	private LegendWave wave;

	private boolean hard;
	private boolean ultimateAgainUsed;

	@Nullable
	private Hud logged;
	private float scaleFrom;
	private float scaleTo;
	private int scaleTick;
	private int scaleTicks;
	private int effectTick;
	private int particlesLeft;
	private int sceneLeft;
	@Nullable
	private BossDef.FormEffect effect;
	private static final String MSD_EFFECT = "com.github.yajatkaul.mega_showdown.api.codec.Effect";

	Boss(PokemonEntity entity, BossDef def, @Nullable String variant, double perTrainer, Vec3 home, float yaw, double fraction,
			Phase phase, int form, @Nullable Rules rules) {
		this.entity = entity;
		this.id = entity.getUUID().toString();
		this.level = (ServerLevel) entity.level();
		this.def = def;
		this.variant = variant;
		this.perTrainer = perTrainer;
		this.home = home;
		this.yaw = yaw;
		this.phase = phase;
		// -1 means no form. A saved index past the end of the list lands on the last form.
		this.form = Mth.clamp(form, -1, def.forms.size() - 1);
		this.rules = rules;
		// At least 1, so target() and the HP fractions never work from zero.
		this.base = Math.max(1, entity.getPokemon().getStat(Stats.HP));
		this.max = target(1);
		// Never below 1, so a saved fraction of 0 still leaves a living boss. A fraction of 0.5 at
		// max 300 gives 150.
		this.hp = Mth.clamp((int) Math.round(fraction * this.max), 1, this.max);
		this.shown = hp;
		this.shownForm = this.form;
		BossDef.Form taken = currentForm();
		if (taken != null && taken.scale() > 0) entity.getPokemon().setScaleModifier(taken.scale());
		Bosses.track(entity.getPokemon(), this);
		mirror();
		save();
	}

	public PokemonEntity entity() {
		return entity;
	}

	public BossDef def() {
		return def;
	}

	public Phase phase() {
		return phase;
	}

	public int hp() {
		return hp;
	}

	public int max() {
		return max;
	}

	/** Whether the boss's turns are on hold. */
	public boolean paused() {
		return paused;
	}

	/** The live battles against this boss. */
	public List<PokemonBattle> battles() {
		List<PokemonBattle> out = new ArrayList<>();
		for (Trainer t : trainers) if (t.live()) out.add(t.battle);
		return out;
	}

	/** Online players currently fighting this boss. */
	public List<ServerPlayer> players() {
		List<ServerPlayer> out = new ArrayList<>();
		for (Trainer t : trainers) {
			ServerPlayer player = t.live() ? online(t) : null;
			if (player != null) out.add(player);
		}
		return out;
	}

	/** Whether the player is in a live battle against the boss. */
	public boolean fighting(ServerPlayer player) {
		Trainer t = trainer(player.getUUID());
		return t != null && t.live();
	}

	/**
	 * The active Pokémon the boss is fighting: the last struck trainer's while that is recent or their
	 * battle is still playing, else the last chosen trainer's, else any live trainer's. Null outside the fight.
	 */
	@Nullable
	public Entity currentTarget() {
		if (phase != Phase.FIGHT) return null;
		Trainer t = struck == null ? null : trainer(struck);
		// && binds tighter than ||, so the struck trainer is dropped only when their battle ended
		// or when more than STRUCK_TICKS passed and their battle is no longer playing. A trainer
		// struck 100 ticks ago whose battle still plays out stays the target.
		if (t == null || !t.live() || ticks - struckAt > STRUCK_TICKS && !t.playing) t = last == null ? null : trainer(last);
		if (t == null || !t.live()) t = trainers.stream().filter(Trainer::live).findFirst().orElse(null);
		return t == null ? null : active(t);
	}

	/** Each live trainer's active Pokémon, with the Pokémon its last major action targeted. */
	public List<Facing> facing() {
		List<Facing> out = new ArrayList<>();
		for (Trainer t : trainers) {
			if (!t.live()) continue;
			for (ActiveBattlePokemon active : t.side.getActivePokemon()) {
				BattlePokemon pokemon = active.getBattlePokemon();
				PokemonEntity entity = pokemon == null ? null : pokemon.getEntity();
				if (entity == null || entity.isRemoved()) continue;
				BattleMessage move = t.battle.getMajorBattleActions().get(pokemon.getUuid());
				BattlePokemon target = move == null ? null : move.battlePokemon(2, t.battle);
				out.add(new Facing(entity, target == null ? null : target.getEffectedPokemon()));
			}
		}
		return out;
	}

	/** The active Pokémon the boss's current single-target move is aimed at, null when paused or outside the fight. */
	@Nullable
	public Entity aimedAt() {
		Trainer t = aiming != null && phase == Phase.FIGHT && !paused ? trainer(aiming) : null;
		return t == null || !t.live() ? null : active(t);
	}

	/** The trainer a single-target boss move step aims at, null for anything else. */
	@Nullable
	private UUID aimOf(@Nullable String step) {
		// A step with a comma names several targets and aims at no one. Otherwise it reads
		// battleId:move:moveId:boss.
		if (step == null || step.contains(",")) return null;
		String[] parts = step.split(":");
		if (parts.length < 4 || !parts[1].equals("move") || !parts[3].equals("boss")) return null;
		String target = ShowdownPool.target(parts[2]);
		if (target == null || !target.startsWith("normal/") && !target.startsWith("any/")
				&& !target.startsWith("adjacentFoe/") && !target.startsWith("randomNormal/")) return null;
		// The first part is matched against each trainer's battle id to find whose Pokémon is
		// aimed at.
		for (Trainer t : trainers) if (t.battle != null && t.battle.getBattleId().toString().equals(parts[0])) return t.player;
		return null;
	}

	/** Every live trainer's active Pokémon. */
	public List<Entity> foes() {
		List<Entity> out = new ArrayList<>();
		for (Trainer t : trainers) {
			Entity foe = t.live() ? active(t) : null;
			if (foe != null) out.add(foe);
		}
		return out;
	}

	@Nullable
	private static Entity active(Trainer t) {
		for (ActiveBattlePokemon active : t.side.getActivePokemon()) {
			BattlePokemon pokemon = active.getBattlePokemon();
			PokemonEntity out = pokemon == null ? null : pokemon.getEntity();
			if (out != null && !out.isRemoved()) return out;
		}
		return null;
	}

	/** Records where a trainer's Pokémon and the trainer stand. */
	public void reserve(UUID player, Vec3 pokemonAt, Vec3 trainerAt) {
		spots.put(player, new Seat(pokemonAt, trainerAt));
	}

	/**
	 * Where a trainer's Pokémon is sent out: its reserved spot, or in doubles one step to either side
	 * of it. Null when the battle isn't the boss's or no spot is reserved.
	 */
	@Nullable
	Vec3 sendOutAt(PokemonBattle battle, BattleActor actor, int slot) {
		for (Trainer t : trainers) {
			if (t.battle != battle || t.side != actor) continue;
			Seat seat = spots.get(t.player);
			if (seat == null) return null;
			if (t.actor.trainerSlots < 2) return seat.pokemon();
			Vec3 out = seat.pokemon().subtract(entity.position());
			// Flat step perpendicular to the line from the boss.
			Vec3 side = new Vec3(-out.z, 0, out.x).normalize().scale(slot == 0 ? -PAIR_GAP : PAIR_GAP);
			return seat.pokemon().add(side);
		}
		return null;
	}

	private static double flat(Vec3 a, Vec3 b) {
		double dx = a.x - b.x;
		double dz = a.z - b.z;
		return Math.sqrt(dx * dx + dz * dz);
	}

	/** Logs each trainer's active Pokémon when it is sent out, once it has settled, and whenever it moves. */
	private void watch() {
		for (Trainer t : trainers) {
			Entity out = t.live() ? active(t) : null;
			if (out != t.watched) {
				t.watched = out;
				t.watchedAt = out == null ? null : out.position();
				t.watchedTicks = 0;
				if (out != null) look(t, out, "sent out");
				continue;
			}
			if (out == null || t.watchedAt == null) continue;
			// == logs the settled line only once, at exactly WATCH_SETTLED ticks.
			if (++t.watchedTicks == WATCH_SETTLED) look(t, out, "settled");
			// Movement is measured from the last logged spot, so a slow drift is logged once it
			// adds up to WATCH_MOVE.
			if (out.position().distanceTo(t.watchedAt) > WATCH_MOVE) {
				look(t, out, "moved from " + fmt(t.watchedAt));
				t.watchedAt = out.position();
			}
		}
	}

	private void look(Trainer t, Entity out, String what) {
		AABB box = out.getBoundingBox();
		double reach = out.getBbWidth() * BODY_REACH;
		List<String> inside = new ArrayList<>();
		for (ServerPlayer player : level.players()) {
			Vec3 eye = player.getEyePosition();
			if (box.contains(eye)) {
				inside.add(player.getName().getString() + " (in its hitbox)");
				continue;
			}
			// Near means within 95% of its width on the flat, up to one block above the top of its
			// box.
			if (flat(eye, out.position()) < reach && eye.y < box.maxY + 1.0)
				inside.add(player.getName().getString() + " (within its body's reach)");
		}
		List<String> overlaps = new ArrayList<>();
		if (box.intersects(entity.getBoundingBox())) overlaps.add("the boss");
		for (Trainer o : trainers) {
			Entity other = o == t || !o.live() ? null : active(o);
			if (other != null && box.intersects(other.getBoundingBox())) overlaps.add(o.name + "'s " + other.getName().getString());
		}
		boolean blocks = !level.noBlockCollision(out, box);
		String extra = out instanceof PokemonEntity pokemon
				? ", beam " + pokemon.getBeamMode() + ", busy " + pokemon.isBusy() + ", no AI " + pokemon.isNoAi() : "";
		Wormholes.LOGGER.debug("[boss] {}'s {} #{} {} at {}: hitbox {} by {}, invisible {}{}, in blocks {}, overlaps {}, players near its body {}",
				t.name, out.getName().getString(), out.getId(), what, fmt(out.position()),
				String.format("%.1f", out.getBbWidth()), String.format("%.1f", out.getBbHeight()),
				out.isInvisible(), extra, blocks, overlaps, inside);
	}

	private static String fmt(Vec3 at) {
		return String.format("(%.2f, %.2f, %.2f)", at.x, at.y, at.z);
	}

	/** The battle the boss is fighting this player in, only while it's actually live. */
	@Nullable
	PokemonBattle battleOf(UUID player) {
		Trainer t = trainer(player);
		return t == null || !t.live() ? null : t.battle;
	}

	/** Whether the battle is one of the boss's own. */
	boolean owns(PokemonBattle battle) {
		for (Trainer t : trainers) if (t.battle == battle) return true;
		return false;
	}

	/** Hands the HP display to a legend wave, or takes it back when null. */
	void away(@Nullable LegendWave wave) {
		this.wave = wave;
		for (Trainer t : trainers) t.shownHp = -1;
	}

	@Nullable
	private Trainer trainer(UUID player) {
		for (Trainer t : trainers) if (t.player.equals(player)) return t;
		return null;
	}

	@Nullable
	ServerPlayer online(Trainer t) {
		return level.getServer().getPlayerList().getPlayer(t.player);
	}

	/** Sends a payload only when the player's client has its channel; true if it was sent. */
	static boolean send(@Nullable ServerPlayer player, CustomPacketPayload payload) {
		if (player == null || !player.connection.hasChannel(payload.type())) return false;
		PacketDistributor.sendToPlayer(player, payload);
		return true;
	}

	private static void change(StringBuilder changes, String stat, int by) {
		changes.append(changes.isEmpty() ? "" : ",").append(stat).append(':').append(by);
	}

	@Nullable
	private BossDef.Form currentForm() {
		return form >= 0 && form < def.forms.size() ? def.forms.get(form) : null;
	}

	@Nullable
	private BossDef.Variant currentVariant() {
		return def.variant(variant);
	}

	/** The battle theme: the current form's, else the variant's, else the boss's. */
	@Nullable
	public ResourceLocation music() {
		BossDef.Form f = currentForm();
		if (f != null && f.music() != null) return f.music();
		BossDef.Variant v = currentVariant();
		if (v != null && v.music() != null) return v.music();
		return def.music;
	}

	/** What the boss knows: the current form's moves, else the variant's, else the boss's, null when none are set. */
	@Nullable
	private List<String> moves() {
		BossDef.Form f = currentForm();
		if (f != null && !f.moves().isEmpty()) return f.moves();
		BossDef.Variant v = currentVariant();
		if (v != null && !v.moves().isEmpty()) return v.moves();
		return def.moves.isEmpty() ? null : def.moves;
	}

	@Nullable
	private BossDef.Ultimate ultimate() {
		BossDef.Form f = currentForm();
		if (f != null && f.ultimate() != null) return f.ultimate();
		return def.ultimate;
	}

	int maxTrainers() {
		return Math.max(1, def.maxTrainers > 0 ? def.maxTrainers : BossConfig.get().maxTrainers);
	}

	/** Max HP at a given trainer count, from the authored curve when there is one, else the flat rate. */
	private int target(int trainerCount) {
		int n = Mth.clamp(trainerCount, 1, maxTrainers());
		// The curve is indexed by trainer count less one and holds at its last entry. With a curve
		// of [1, 1.8, 2.5] and four trainers, 2.5 is used. Flat: base 200, perTrainer 1.5 and
		// three trainers give 900.
		double multiplier = def.scaling != null ? def.scaling[Math.min(n, def.scaling.length) - 1] : perTrainer * n;
		return (int) Math.max(1, Math.round(base * multiplier));
	}

	private int catchAt() {
		// Floored, and never below 1. catchBelow 0.2 on max 900 gives 180.
		return Math.max(1, (int) Math.floor(BossConfig.get().catchBelow * max));
	}

	/** Trainers still fighting or still joining; those whose battle has ended don't count. */
	private int alive() {
		int alive = 0;
		for (Trainer t : trainers) {
			// A trainer whose battle hasn't started yet counts, so the newcomer added in join
			// already raises the max before their battle starts.
			if (t.battle == null || t.live()) alive++;
		}
		return alive;
	}

	/** Starts a battle between the player and a copy of the boss, in singles or, if the rules say so, doubles. */
	public BattleStartResult join(ServerPlayer player, @Nullable UUID lead) {
		if (!ShowdownPool.available() || phase != Phase.FIGHT) return new ErroredBattleStart();
		if (player.isSpectator() || !player.isAlive() || player.level() != level) return new ErroredBattleStart();
		if (fighting(player) || BattleRegistry.getBattleByParticipatingPlayer(player) != null)
			return refuse(player, "in_battle", "You're already in a battle.");

		int cap = maxTrainers();
		if (trainers.size() >= cap)
			return refuse(player, "full", "%s already has %s trainers fighting it.", name(), cap);

		// Fainted Pokémon are sorted to the back so a healthy one leads.
		List<BattlePokemon> team = new ArrayList<>(PlayerExtensionsKt.party(player).toBattleTeam(false, false, lead));
		// false sorts before true, and List.sort is stable, so able Pokémon keep their party order
		// ahead of fainted ones.
		team.sort(Comparator.comparing(p -> p.getHealth() <= 0));
		if (team.isEmpty() || team.getFirst().getHealth() <= 0) return refuse(player, "no_pokemon", "You have no Pokémon able to battle.");

		Pokemon copy = entity.getPokemon().clone(true, player.registryAccess());
		copy.setState(new SentOutState(entity));
		Bosses.track(copy, this);
		Bosses.link(copy, entity);
		PlayerBattleActor side = new PlayerBattleActor(player.getUUID(), team);
		ResourceLocation music = music();
		side.setBattleTheme(music != null ? music : entity.getBattleTheme());
		int skill = def.aiSkill >= 0 ? def.aiSkill : BossConfig.get().aiSkill;
		BattleAI ai = rules != null ? rules.attacks(new StrongBattleAI(skill)) : new StrongBattleAI(skill);
		float usual = Cobblemon.INSTANCE.getConfig().getDefaultFleeDistance();
		BossActor actor = new BossActor(
				new BattlePokemon(copy, copy, new ArrayList<>(), new ArrayList<>()),
				rules != null ? rules.fleeDistance(usual) : usual,
				ai
		);
		actor.lopsided = rules != null && rules.lopsided();
		// Doubles take no more leads than the player has Pokémon able to fight.
		int healthy = (int) team.stream().filter(p -> p.getHealth() > 0).count();
		// lopsided is only true when rules is set. Leads are held to one or two and to the able
		// Pokémon. A rule asking two with one able gives 1.
		actor.trainerSlots = actor.lopsided ? Mth.clamp(Math.min(rules.trainerSlots(player), healthy), 1, 2) : 1;
		Trainer trainer = new Trainer(player, copy, actor, side);
		trainers.add(trainer);
		// rescale runs push. On the first join push creates and sets up the pool, so the pool
		// exists before this copy joins it.
		rescale(); // the newcomer changes the max HP for everyone already fighting
		ShowdownPool.join(copy.getUuid().toString(), id, actor.trainerSlots);

		BattleStartResult result = BattleRegistry.startBattle(actor.lopsided ? BattleFormat.Companion.getGEN_9_DOUBLES() : BattleFormat.Companion.getGEN_9_SINGLES(), new BattleSide(side), new BattleSide(actor), true);
		// A failed start undoes the join in reverse: the trainer, their pool seat and tracking go,
		// then the max is scaled back for the rest.
		if (!(result instanceof SuccessfulBattleStart started)) {
			trainers.remove(trainer);
			ShowdownPool.leave(copy.getUuid().toString());
			Bosses.forget(copy);
			rescale();
			return result;
		}
		trainer.battle = started.getBattle();
		BossActor.fitSlots(trainer.battle);
		Bosses.bind(trainer.battle, this);
		send(player, new BossBanPayload(def.bannedMoves));

		// The boss entity itself stays out of the battle.
		entity.setBattleId(null);
		int attached = ShowdownPool.attach(trainer.battle.getBattleId().toString());
		// Each battle should put exactly one Pokémon on the shared HP. Any other count is logged.
		if (attached != 1) Wormholes.LOGGER.warn("[boss] {}'s battle has {} Pokemon on the shared HP (expected 1)", trainer.name, attached);
		Wormholes.LOGGER.debug("[boss] {} joined {} ({} trainers): {}/{} HP, battle {}",
				trainer.name, name().getString(), trainers.size(), hp, max, trainer.battle.getBattleId());
		if (rules != null) rules.joined(this, player, trainer.battle);
		return result;
	}

	private BattleStartResult refuse(ServerPlayer player, String key, String fallback, Object... args) {
		player.sendSystemMessage(Component.translatableWithFallback("hyperspace_wormholes.boss." + key, fallback, args).withStyle(ChatFormatting.RED));
		return new ErroredBattleStart();
	}

	/** Re-derives the shared max for the current fighter count, keeping the share of HP already lost. */
	void rescale() {
		int newMax = target(alive());
		if (newMax != max) {
			int before = max;
			// The lost share is kept, and HP never drops below 1 from a rescale. 150/300 rescaled
			// to a max of 450 gives 225.
			hp = Mth.clamp((int) Math.round((double) hp * newMax / max), 1, newMax);
			max = newMax;
			Wormholes.LOGGER.debug("[boss] {} rescaled for {} trainers: max {} -> {}, HP {}/{} ({}%)",
					name().getString(), alive(), before, max, hp, max, percent());
		}
		push();
	}

	/** Pushes HP and max to the Showdown pool, the copies, the health bars and the saved record. */
	private void push() {
		// The pool is first made when a trainer exists. After that it is kept current even with
		// nobody fighting.
		if (!trainers.isEmpty() || pooled) {
			ShowdownPool.pool(id, hp, max);
			if (!pooled) setupPool();
			pooled = true;
		}
		shown = hp;
		mirror();
		sendHealth();
		save();
	}

	/** Sets up the pool Pokémon: its moves, the ban list, doubles if lopsided, and any standing stage changes. */
	private void setupPool() {
		List<String> moves = moves();
		ShowdownPool.setup(id, moves == null ? null : String.join(",", moves));
		ShowdownPool.ban(id, def.bannedMoves);
		if (rules != null && rules.lopsided()) ShowdownPool.lopsided(id);
		StringBuilder changes = new StringBuilder();
		for (int i = 0; i < stages.length; i++) if (stages[i] != 0) change(changes, BossDef.STATS.get(i), stages[i]);
		if (!changes.isEmpty()) ShowdownPool.boost(id, changes.toString());
	}

	/** Sets the shown HP on the boss and every copy. */
	private void mirror() {
		entity.getPokemon().setCurrentHealth(shown);
		for (Trainer t : trainers) t.copy.setCurrentHealth(shown);
	}

	/** Catches the shown HP up with the pool. */
	private void reveal() {
		if (shown == hp) return;
		shown = hp;
		mirror();
	}

	/** Whether the battle still has dispatches playing out. */
	static boolean busy(Trainer t) {
		// Busy while dispatches are queued or the current dispatch isn't ready to move on.
		return !t.battle.getDispatches().isEmpty() || !t.battle.getDispatchResult().canProceed();
	}

	/**
	 * Moves each trainer's bar to the shown HP once their battle has stayed calm for CALM_TICKS ticks,
	 * or at once before the first turn.
	 */
	private void bars() {
		float target = Mth.clamp((float) shown / max, 0, 1);
		for (Trainer t : trainers) {
			if (!t.live()) continue;
			// Before the first turn the bar jumps straight to the shown HP, with no calm wait.
			if (t.bar < 0 || !t.battle.getStarted() || t.battle.getTurn() < 1) {
				t.bar = target;
				t.calm = 0;
			} else if (t.bar != target && !busy(t)) {
				if (++t.calm >= CALM_TICKS) {
					t.bar = target;
					t.calm = 0;
				}
			} else t.calm = 0;
		}
	}

	/** Takes the boss HP a battle just showed as that trainer's bar, or hands it to the wave while one is active. */
	void healthShown(PokemonBattle battle, BattleActor source, Object allyPacket, Object opponentPacket) {
		for (Trainer t : trainers) {
			if (t.battle != battle || source != t.actor) continue;
			if (wave != null) {
				wave.healthShown(t, allyPacket, opponentPacket);
				return;
			}
			// The opponent packet carries a fraction; the ally one absolute HP over its max.
			float fraction;
			// An opponent packet with no max holds a fraction already. An ally packet holds
			// absolute HP, divided by its own max or, when that is missing or zero, by the boss's.
			if (opponentPacket instanceof BattleHealthChangePacket opponent && opponent.getNewMaxHealth() == null) {
				fraction = opponent.getNewHealth();
			} else if (allyPacket instanceof BattleHealthChangePacket ally) {
				Float of = ally.getNewMaxHealth();
				fraction = ally.getNewHealth() / (of != null && of > 0 ? of : (float) max);
			} else return;
			t.bar = Mth.clamp(fraction, 0, 1);
			t.calm = 0;
			return;
		}
	}

	/** Sends each started battle the boss HP its bar shows, whenever that changed. */
	private void sendHealth() {
		if (wave != null) return;
		for (Trainer t : trainers) {
			if (!t.live() || !t.battle.getStarted() || t.battle.getTurn() < 1) continue;
			t.playing = busy(t);
			// The bar's fraction becomes HP on the current max, never below 1. A bar of 0.5 at max
			// 901 sends 451.
			int seen = t.bar >= 0 ? Mth.clamp(Math.round(t.bar * max), 1, max) : shown;
			if (t.shownHp == seen) continue;
			t.shownHp = seen;
			List<ActiveBattlePokemon> active = t.actor.getActivePokemon();
			if (active.isEmpty() || active.getFirst().getBattlePokemon() == null) continue;
			String pnx = active.getFirst().getPNX();
			Bosses.ownHealth(() -> t.battle.sendSidedUpdate(t.actor,
					new BattleHealthChangePacket(pnx, seen, (float) max),
					new BattleHealthChangePacket(pnx, (float) seen / max, null), false));
		}
	}

	/** Called every tick: syncs with the pool, runs the round, updates displays, then the phase timers. */
	void tick() {
		ticks++;
		// A reinstalled Showdown has lost the pool, so set it up again.
		if (pooled && ShowdownPool.reinstalled()) {
			ShowdownPool.pool(id, hp, max);
			setupPool();
		}
		// Take HP and stages from the pool; if it disagrees on max, push ours instead.
		if (pooled && !trainers.isEmpty()) {
			ShowdownPool.State now = ShowdownPool.read(id);
			// Pool values are taken only when its max matches ours. A max that differs means the
			// pool missed a rescale, so ours is pushed instead.
			if (now != null && now.max() == max) {
				System.arraycopy(now.stages(), 0, stages, 0, stages.length);
				if (now.hp() != hp) {
					hp = now.hp();
					// Saving only on change keeps the persistent data from being rewritten every
					// tick.
					save();
				}
			} else ShowdownPool.pool(id, hp, max);
		}
		// Finished trainers are dropped before the round so the max and the live set are current
		// when the boss decides. The round is caught so that one failure doesn't stop the displays
		// below from updating.
		dropFinished();
		formScene();
		try {
			round();
		} catch (RuntimeException e) {
			Wormholes.LOGGER.error("[boss] {}'s round failed", name().getString(), e);
		}
		reveal();
		upkeep();
		watch();
		echo();
		bars();
		sendHealth();
		hud();

		if (phase == Phase.CATCH) {
			phaseTicks++;
			// Bosses with rules end their catch phase themselves.
			if (rules != null) return;
			// Seconds are turned into ticks at 20 per second, so 60 seconds is 1200 ticks.
			if (trainers.isEmpty() || phaseTicks > BossConfig.get().catchSeconds * 20) finishCatch();
			return;
		}
		// A boss left alone long enough heals fully.
		if (trainers.isEmpty() && !paused) {
			emptyTicks++;
			// == fires once per empty stretch even though the count keeps climbing. A paused boss
			// doesn't count toward the heal.
			if (emptyTicks == BossConfig.get().emptyHealSeconds * 20 && hp < max) {
				hp = max;
				push();
			}
		} else emptyTicks = 0;
	}

	/** Removes trainers whose battle has ended, first stopping the battles of players who are gone. */
	private void dropFinished() {
		boolean changed = false;
		for (int i = 0; i < trainers.size(); i++) {
			Trainer t = trainers.get(i);
			if (t.battle == null) continue;
			ServerPlayer player = online(t);
			// Battles of players who left are stopped first, so the check below can drop them in
			// the same pass.
			if (!t.battle.getEnded() && (player == null || player.isRemoved())) t.battle.stop();
			if (t.battle.getEnded()) {
				boolean caught = t.battle.getEndResult() == BattleEndResult.CAPTURE;
				// The index steps back so the trainer moved into this slot isn't skipped.
				trainers.remove(i--);
				ShowdownPool.leave(t.copy.getUuid().toString());
				Bosses.forget(t.copy);
				Bosses.unbind(t.battle);
				hideHud(t, player);
				changed = true;
				Wormholes.LOGGER.debug("[boss] {} {} {} ({} trainers left)",
						t.name, caught ? "caught" : "left the fight against", name().getString(), trainers.size());
			}
		}
		// With nobody left, the max keeps the last fighter count's value. It is not scaled back to
		// one trainer's. push still writes it to the pool, since pooled is set.
		if (changed && trainers.isEmpty()) push();
		else if (changed) rescale();
	}

	/**
	 * Drives the round once every battle has been idle for SETTLE_TICKS: form changes and defeat first,
	 * then stepping held boss moves, finishing the round, or deciding the boss's next move.
	 */
	private void round() {
		if (trainers.isEmpty() || !pooled) {
			idleTicks = 0;
			return;
		}

		boolean idle = true;
		for (Trainer t : trainers) if (t.live() && busy(t)) idle = false;
		idleTicks = idle ? idleTicks + 1 : 0;
		if (autoplay) autoplay();

		Map<String, String[]> states = ShowdownPool.status(id);
		boolean held = false;
		boolean choosing = false;
		boolean done = false;
		for (Trainer t : trainers) {
			if (!t.live()) continue;
			String battleId = t.battle.getBattleId().toString();
			String[] state = states.get(battleId);
			if (state == null) continue;
			// A state with more than three parts is how the pool reports a failed battle. state[1]
			// is the round status.
			if (state.length > 3) {
				// Showdown reported an error for this battle: end it.
				Wormholes.LOGGER.error("[boss] Showdown failed in {}'s battle: {}", t.name, ShowdownPool.error(battleId));
				t.battle.stop();
				continue;
			}
			switch (state[1]) {
				case "held" -> held = true;
				case "wait" -> choosing = true;
				case "done" -> done = true;
			}
		}
		showWaits(paused || !idle || held || choosing || done);
		if (!paused && idleTicks >= SETTLE_TICKS) {
			if (phase == Phase.FIGHT) {
				// Bosses whose rules pass forms skip form changes once at or below the catch
				// threshold, so the defeat check below takes over.
				BossDef.Form next = rules != null && rules.passesForms() && hp <= catchAt() ? null : nextForm();
				if (next != null) {
					// Held moves are cancelled first; the form changes once the battles settle again.
					if (held) {
						ShowdownPool.cancel(id, false);
						aiming = aimOf(ShowdownPool.step(id));
						idleTicks = 0;
						return;
					}
					changeForm(next);
					return;
				}
				// Defeat is checked only after no form change is due, so a form whose threshold
				// lies under the catch threshold still happens first.
				if (hp <= catchAt()) {
					defeat();
					return;
				}
			}
			// While any trainer is choosing, held steps, round ends and decisions all wait.
			if (choosing) return; // someone still has to pick
			if (held) {
				String step = ShowdownPool.step(id);
				aiming = aimOf(step);
				idleTicks = 0;
				Wormholes.LOGGER.debug("[boss] {} step {} ({}/{} HP)", name().getString(), step, hp, max);
				return;
			}
			if (done) {
				arm();
				aiming = null;
				int ended = ShowdownPool.finish(id);
				idleTicks = 0;
				Wormholes.LOGGER.debug("[boss] {} round over in {} battles ({}/{} HP, stages {})", name().getString(), ended, hp, max, stageMap());
				return;
			}
			// The opening boosts are given once, at the first round where every live trainer has
			// picked.
			if (!boosted && phase == Phase.FIGHT && ready()) {
				boosted = true;
				powerUp(def.boosts);
			}
			decide();
		}
	}

	/** Shows "waiting for the others" to trainers who have picked while another live trainer hasn't. */
	private void showWaits(boolean playing) {
		for (Trainer t : trainers) {
			// The waiting line shows only when nothing is playing, this trainer has picked and
			// another live trainer hasn't.
			int state = !playing && picked(t) && trainers.stream().anyMatch(o -> o != t && o.live() && !picked(o)) ? BossWaitPayload.PICKS : BossWaitPayload.NONE;
			// waitShown changes only when the payload was sent, so an unsent change is tried
			// again.
			if (state != t.waitShown && send(online(t), new BossWaitPayload(state))) {
				t.waitShown = state;
				Wormholes.LOGGER.debug("[boss] {}'s menu: {}", t.name, state == BossWaitPayload.NONE ? "no waiting line" : "waiting for the others to pick");
			}
		}
	}

	/** Whether the trainer's side has chosen its actions. */
	private static boolean picked(Trainer t) {
		return t.live() && !t.side.getMustChoose() && !t.side.getResponses().isEmpty();
	}

	/** Whether every live trainer has picked and the boss is asked to act in every battle. */
	private boolean ready() {
		boolean any = false;
		for (Trainer t : trainers) {
			if (!t.live()) continue;
			if (!t.actor.ready() || t.side.getMustChoose() || t.side.getResponses().isEmpty()) return false;
			any = true;
		}
		return any;
	}

	/**
	 * Picks the boss's move for the round: the ultimate when due, else the best-scoring planned move,
	 * used in every battle if it is a spread move, else only against its trainer while the others pass.
	 */
	private void decide() {
		// This runs every settled tick and does nothing until every live trainer has picked.
		if (!ready()) return;
		List<Trainer> live = trainers.stream().filter(Trainer::live).toList();
		if (phase != Phase.FIGHT) {
			for (Trainer t : live) t.actor.decide(PassActionResponse.INSTANCE);
			return;
		}

		// The ultimate goes to every battle that can use it; the rest pass.
		BossDef.Ultimate ultimate = ultimate();
		if (ultimateDue(ultimate)) {
			Map<Trainer, ShowdownActionResponse> uses = new LinkedHashMap<>();
			for (Trainer t : live) {
				ShowdownActionResponse use = t.actor.ultimate(ultimate.move(), ultimate.zMove());
				if (use != null) uses.put(t, use);
			}
			if (!uses.isEmpty()) {
				// The second use is recorded only when the first was already spent.
				if (ultimateUsed) ultimateAgainUsed = true;
				ultimateUsed = true;
				save();
				ShowdownPool.together(id, false);
				for (Trainer t : live) t.actor.decide(uses.getOrDefault(t, PassActionResponse.INSTANCE));
				// The first trainer in live order that could use the ultimate counts as struck.
				strike(uses.keySet().iterator().next());
				Wormholes.LOGGER.debug("[boss] {} uses its ultimate {} on {} trainers ({}/{} HP)",
						name().getString(), ultimate.move(), uses.size(), hp, max);
				return;
			}
			Wormholes.LOGGER.warn("[boss] {} can't use its ultimate {} in any battle", name().getString(), ultimate.move());
		}

		// Score each trainer's planned move, starting after the one last chosen so ties rotate.
		int from = -1;
		for (int i = 0; i < live.size(); i++) if (live.get(i).player.equals(last)) from = i;
		Trainer best = null;
		ShowdownActionResponse bestPlan = PassActionResponse.INSTANCE;
		double bestScore = -1;
		StringBuilder scores = new StringBuilder();
		for (int step = 1; step <= live.size(); step++) {
			Trainer t = live.get(Math.floorMod(from + step, live.size()));
			ShowdownActionResponse plan = t.actor.plan();
			double score = -1;
			String moveName = "pass";
			if (plan instanceof MoveActionResponse move) {
				moveName = move.getMoveName();
				double damage = ShowdownPool.score(t.battle.getBattleId().toString(), moveName);
				// Any move without positive damage scores STATUS_SCORE, which beats a pass but
				// loses to any damaging move.
				score = damage > 0 ? damage : STATUS_SCORE;
			}
			scores.append(t.name).append('=').append(moveName).append(String.format("(%.2f) ", score));
			// A later score must beat the best by more than 1e-6. Equal scores go to whoever comes
			// first in the rotated order, so ties rotate among trainers. A pass scores -1 and
			// never beats the starting -1, so when every plan is a pass, best stays null and every
			// battle passes.
			if (score > bestScore + 1e-6) {
				best = t;
				bestPlan = plan;
				bestScore = score;
			}
		}

		// A spread move is used in every battle that can use it.
		if (best != null && bestPlan instanceof MoveActionResponse move && live.size() > 1 && spread(move.getMoveName())) {
			Map<Trainer, ShowdownActionResponse> uses = new LinkedHashMap<>();
			for (Trainer t : live) {
				ShowdownActionResponse use = t == best ? bestPlan : t.actor.use(move.getMoveName());
				if (use != null) uses.put(t, use);
			}
			ShowdownPool.together(id, uses.size() > 1);
			for (Trainer t : live) t.actor.decide(uses.getOrDefault(t, PassActionResponse.INSTANCE));
			last = best.player;
			strike(best);
			Wormholes.LOGGER.debug("[boss] {} uses {} on every trainer ({} battles, turn {}; {})",
					name().getString(), move.getMoveName(), uses.size(), best.battle.getTurn(), scores.toString().trim());
			return;
		}

		// Otherwise only the best trainer's battle gets the move; the others pass.
		for (Trainer t : live) t.actor.decide(t == best ? bestPlan : PassActionResponse.INSTANCE);
		if (best != null) {
			last = best.player;
			strike(best);
			Wormholes.LOGGER.debug("[boss] {} attacks {} with {} (turn {}; {})",
					name().getString(), best.name, bestPlan instanceof MoveActionResponse move ? move.getMoveName() : "pass", best.battle.getTurn(), scores.toString().trim());
		}
	}

	/** Marks the trainer as the one the boss just attacked. */
	private void strike(Trainer t) {
		struck = t.player;
		struckAt = ticks;
	}

	/** Whether the move hits all adjacent foes. */
	private static boolean spread(String move) {
		String target = ShowdownPool.target(move);
		return target.startsWith("allAdjacentFoes/") || target.startsWith("allAdjacent/");
	}

	/** Adds the ultimate to the pool Pokémon's moves while it is due and not already known, and takes it off again after. */
	private void arm() {
		BossDef.Ultimate ultimate = ultimate();
		boolean want = ultimateDue(ultimate);
		List<String> moves = moves();
		// The ultimate is armed only while due and not already among the boss's moves. It is taken
		// off as soon as either stops being true.
		boolean missing = want && (moves == null || !moves.contains(ultimate.move()));
		if (missing && !armed) {
			ShowdownPool.arm(id, ultimate.move());
			armed = true;
		} else if (!missing && armed) {
			ShowdownPool.arm(id, null);
			armed = false;
		}
	}

	/** Whether the ultimate should be used now. */
	private boolean ultimateDue(@Nullable BossDef.Ultimate ultimate) {
		if (ultimate == null || phase != Phase.FIGHT) return false;
		// hpBelow is a share of max. At 0.5 and max 900 the ultimate is due at 450 HP or less.
		if (!ultimateUsed) return hp <= ultimate.hpBelow() * max;
		// Hard mode allows a second use below its own threshold.
		return hard && !ultimateAgainUsed && ultimate.hardAgainBelow() > 0 && hp <= ultimate.hardAgainBelow() * max;
	}

	/**
	 * The next form whose HP threshold has been reached: the first one, or the last one when the rules
	 * pass forms.
	 */
	@Nullable
	private BossDef.Form nextForm() {
		BossDef.Form next = null;
		// Forms are checked after the current one. A form whose threshold isn't reached is
		// skipped, so a later one with a higher threshold can still be taken.
		for (int i = form + 1; i < def.forms.size(); i++) {
			if (hp > def.forms.get(i).hpBelow() * max) continue;
			next = def.forms.get(i);
			if (rules == null || !rules.passesForms()) return next;
		}
		return next;
	}

	/**
	 * Changes to the given form: queued actions are skipped, then the rules handle it or the form is
	 * applied with its boosts and the battles pause for its power-up scene.
	 */
	private void changeForm(BossDef.Form next) {
		form = def.forms.indexOf(next);
		save();
		int skipped = ShowdownPool.cancel(id, true);
		Wormholes.LOGGER.debug("[boss] {} at {}/{} HP ({}%) changes form to {} ({} queued actions skipped on both sides)",
				name().getString(), hp, max, percent(), next.name() != null ? next.name() : next.species(), skipped);
		// A form claimed by the rules isn't applied here. The boss stays paused until the rules
		// resume it.
		if (rules != null && rules.formChange(this, next)) {
			paused = true;
			return;
		}
		applyForm(next);
		powerUp(next.boosts());
		if (def.powerUpTicks(next) > 0) {
			paused = true;
			sceneLeft = def.powerUpTicks(next);
			Wormholes.LOGGER.debug("[boss] {}'s form change scene for {} ticks", name().getString(), sceneLeft);
		}
	}

	/** Plays the current form's scene, call once per server tick. */
	private void formScene() {
		if (scaleTicks > 0 && !entity.isRemoved()) {
			scaleTick++;
			float t = Math.min(1f, (float) scaleTick / scaleTicks);
			// Smoothstep: the glide starts and ends slowly. At a quarter of the way, t = 0.25
			// gives 0.15625.
			float eased = t * t * (3f - 2f * t);
			entity.getPokemon().setScaleModifier(Mth.lerp(eased, scaleFrom, scaleTo));
			entity.refreshDimensions(); // the hitbox follows the scale
			if (t >= 1f) scaleTicks = 0;
		}
		if (effect != null && !entity.isRemoved()) {
			// t counts from 0, so at() is a tick offset from the scene's start.
			int t = effectTick++;
			if (t == effect.at()) {
				// Particles run from at() for ticks() ticks. With ticks() at zero or less there is
				// one burst.
				if (playEffect(effect)) effect = null; // Mega Showdown played it
				else particlesLeft = effect.ticks();
			}
			if (effect != null && t >= effect.at()) {
				particles(effect);
				if (--particlesLeft <= 0) effect = null;
			}
		}
		if (sceneLeft > 0 && --sceneLeft == 0) {
			resume();
			Wormholes.LOGGER.debug("[boss] {}'s form change scene over, the battles carry on", name().getString());
		}
	}

	/** Starts the form's scene: the scale glide and its effect. */
	private void startScene(BossDef.Form next) {
		if (next.scale() > 0) {
			scaleFrom = entity.getPokemon().getScaleModifier();
			scaleTo = next.scale();
			scaleTick = 0;
			// Without a power-up time the glide takes 40 ticks.
			scaleTicks = def.powerUpTicks(next) > 0 ? def.powerUpTicks(next) : BossDef.SCALE_TICKS;
		}
		if (next.effect() != null) {
			effect = next.effect();
			effectTick = 0;
			particlesLeft = 0;
		}
	}

	/**
	 * Plays a Mega Showdown effect by id, called by reflection because that mod is optional. False
	 * when the mod or the effect isn't there.
	 */
	private boolean playEffect(BossDef.FormEffect effect) {
		try {
			Class<?> type = Class.forName(MSD_EFFECT);
			Object found = type.getMethod("getEffect", String.class).invoke(null, effect.id());
			if (found == null) return false;
			type.getMethod("applyEffects", Pokemon.class, List.class, Optional.class, PokemonEntity.class)
					.invoke(found, entity.getPokemon(), effect.aspects(), Optional.empty(), null);
			Wormholes.LOGGER.debug("[boss] {}'s form effect {} started ({})", name().getString(), effect.id(), effect.aspects());
			return true;
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			return false;
		}
	}

	/** Sends the effect's particles around the boss, when its id names a simple particle type. */
	private void particles(BossDef.FormEffect effect) {
		ResourceLocation key = ResourceLocation.tryParse(effect.id());
		ParticleType<?> type = key == null ? null : BuiltInRegistries.PARTICLE_TYPE.get(key);
		if (type instanceof SimpleParticleType simple) {
			float w = entity.getBbWidth();
			float h = entity.getBbHeight();
			level.sendParticles(simple, entity.getX(), entity.getY() + h / 2, entity.getZ(),
					effect.count(), w / 2, h / 2, w / 2, 0.05);
			return;
		}
		Wormholes.LOGGER.warn("[boss] {}'s form effect {} is neither a Mega Showdown effect nor a simple particle", name().getString(), effect.id());
		// Zeroing the count ends the effect after this one warning.
		particlesLeft = 0;
	}

	/** Holds the boss's turns until `resume`. */
	public void pause() {
		paused = true;
	}

	public boolean hard() {
		return hard;
	}

	/** Re-reads the boss Pokémon's HP stat and rescales, keeping the HP fraction. */
	public void refreshBase() {
		double fraction = (double) hp / max;
		base = Math.max(1, entity.getPokemon().getStat(Stats.HP));
		max = target(Math.max(1, alive()));
		hp = Mth.clamp((int) Math.round(fraction * max), 1, max);
		push();
	}

	/** Sets hard mode: a second use of the ultimate, and "highest" boosts raise every stat. */
	public void setHard(boolean hard) {
		this.hard = hard;
		save();
	}

	/** Lets the boss take turns again. */
	public void resume() {
		paused = false;
		idleTicks = 0;
	}

	/** Resumes the boss and moves every live battle on to its next turn. */
	public void nextTurns() {
		resume();
		for (Trainer t : trainers) if (t.live()) ShowdownPool.turn(t.battle.getBattleId().toString());
	}

	/**
	 * Puts the boss and all its copies into the given form: properties, held item, max HP rescaled
	 * keeping the HP fraction, and the pool Pokémon transformed to match in Showdown.
	 *
	 * @param next the form to take.
	 */
	public void applyForm(BossDef.Form next) {
		// Only applyForm moves the HUD's form. changeForm sets form before a rules hook may claim
		// the change, so the HUD keeps the old form's name until the form is really applied.
		shownForm = def.forms.indexOf(next);
		// The fraction is taken before properties and held item change the HP stat, so the lost
		// share carries over. At 300/600 with a new max of 900, HP becomes 450.
		double fraction = (double) hp / max;
		List<Pokemon> all = new ArrayList<>();
		// Copies get the properties first. The boss's own Pokémon joins the list only for the held
		// item, since properties were applied to its entity above.
		for (Trainer t : trainers) all.add(t.copy);
		if (!next.properties().isBlank()) {
			PokemonProperties properties = PokemonProperties.Companion.parse(next.properties());
			properties.apply(entity);
			for (Pokemon pokemon : all) properties.apply(pokemon);
		}
		all.add(entity.getPokemon());
		if (next.heldItem() != null) {
			ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(next.heldItem()));
			if (stack.isEmpty()) Wormholes.LOGGER.warn("[boss] no item {} for {}'s form", next.heldItem(), name().getString());
			else for (Pokemon pokemon : all) pokemon.swapHeldItem(stack.copy(), false, false);
		}
		entity.refreshDimensions();
		base = Math.max(1, entity.getPokemon().getStat(Stats.HP));
		max = target(alive());
		hp = Mth.clamp((int) Math.round(fraction * max), 1, max);
		JsonObject spec = new JsonObject();
		if (next.species() != null) spec.addProperty("species", next.species());
		if (next.level() > 0) spec.addProperty("level", next.level());
		if (next.ability() != null) spec.addProperty("ability", next.ability());
		if (next.item() != null) spec.addProperty("item", next.item());
		if (next.zItem() != null) spec.addProperty("zitem", next.zItem());
		if (!next.moves().isEmpty()) {
			JsonArray moves = new JsonArray();
			next.moves().forEach(moves::add);
			spec.add("moves", moves);
		}
		// The pool gets the new max before the transform so both agree on HP.
		ShowdownPool.pool(id, hp, max);
		String result = ShowdownPool.transform(id, spec.toString());
		// The transformed pool Pokémon no longer carries an armed ultimate.
		armed = false;
		for (Trainer t : trainers) t.shownHp = -1; // resend health to every battle
		push();
		startScene(next);
		Wormholes.LOGGER.debug("[boss] {} took its form {}: {}/{} HP (base {}), Showdown {}",
				name().getString(), spec, hp, max, base, result);
	}

	/**
	 * Raises the pool Pokémon's stat stages. Keys are stat ids, "all", "highest" or "second_lowest",
	 * the last two judged by base stats.
	 */
	public void powerUp(Map<String, Integer> boosts) {
		if (boosts.isEmpty()) return;
		StringBuilder changes = new StringBuilder();
		boosts.forEach((stat, by) -> {
			// In hard mode "highest" raises every stat.
			if (stat.equals("highest") && hard) stat = "all";
			if (stat.equals("all")) {
				for (Stats s : BATTLE_STATS) change(changes, s.getShowdownId(), by);
			} else if (stat.equals("second_lowest")) {
				Map<Stat, Integer> base = entity.getPokemon().getForm().getBaseStats();
				int[] values = new int[BATTLE_STATS.length];
				for (int i = 0; i < values.length; i++) values[i] = base.getOrDefault(BATTLE_STATS[i], 0);
				int[] sorted = values.clone();
				Arrays.sort(sorted);
				// sorted[1] is the second-lowest value, and every stat equal to it is raised. With
				// Attack and Defence both at the lowest value of 50, sorted[1] is 50 and both are
				// raised, not the next one up.
				for (int i = 0; i < values.length; i++) if (values[i] == sorted[1]) change(changes, BATTLE_STATS[i].getShowdownId(), by);
			} else if (stat.equals("highest")) {
				Map<Stat, Integer> base = entity.getPokemon().getForm().getBaseStats();
				int top = 0;
				for (Stats s : BATTLE_STATS) top = Math.max(top, base.getOrDefault(s, 0));
				// When no base stat is above zero, top stays 0 and nothing is raised.
				for (Stats s : BATTLE_STATS) if (top > 0 && base.getOrDefault(s, 0) == top) change(changes, s.getShowdownId(), by);
			} else change(changes, stat, by);
		});
		if (changes.isEmpty()) return;
		String now = ShowdownPool.boost(id, changes.toString());
		if (now != null && !now.isEmpty()) ShowdownPool.stages(now, stages);
		broadcast(Component.translatableWithFallback("hyperspace_wormholes.boss.powering_up", "%s is powering up!", name()).withStyle(ChatFormatting.GOLD));
		Wormholes.LOGGER.debug("[boss] {} powers up {}: stages {}", name().getString(), changes, stageMap());
	}

	/** Shows a line in every live battle's chat. */
	public void broadcast(Component line) {
		Bosses.quietly(() -> {
			for (Trainer t : trainers) if (t.live()) t.battle.broadcastChatMessage(line);
		});
	}

	/** Remembers a line heard in one battle so it can be echoed to the others. */
	void forward(PokemonBattle from, Component message) {
		heard.add(new Line(from, message, ticks));
	}

	/** Echoes heard lines to the other battles. */
	private void echo() {
		if (!heard.isEmpty()) Bosses.quietly(this::sendHeard);
	}

	private void sendHeard() {
		for (Line line : heard) {
			// A line is echoed once, ECHO_TICKS after it was heard.
			if (line.done || ticks - line.at < ECHO_TICKS) continue;
			line.done = true;
			for (Trainer t : trainers) {
				// The battle the line came from is skipped, as is any trainer who already has the
				// same text.
				if (!t.live() || t.battle == line.from || echoed(t, line)) continue;
				t.side.sendMessage(line.message);
				line.sentTo.add(t.player);
			}
		}
		// Echoed lines stay for twice ECHO_TICKS so echoed() can still match repeats against them.
		heard.removeIf(old -> old.done && ticks - old.at > ECHO_TICKS * 2);
	}

	/** Whether the trainer already has the same text around the same time, heard in their own battle or echoed to them. */
	private boolean echoed(Trainer t, Line line) {
		for (Line other : heard) {
			// Same text within ECHO_TICKS either way counts as already heard.
			if (other != line && Math.abs(other.at - line.at) <= ECHO_TICKS && other.text.equals(line.text)
					&& (other.from == t.battle || other.sentTo.contains(t.player))) return true;
		}
		return false;
	}

	/** Chooses for trainers who still have to, after AUTOPLAY_TICKS idle ticks, with a strong AI and no gimmicks. */
	private void autoplay() {
		if (idleTicks < AUTOPLAY_TICKS) return;

		for (Trainer t : trainers) {
			if (!t.live() || !t.side.getMustChoose() || t.player.equals(autoplayExcept)) continue;
			ShowdownActionRequest request = t.side.getRequest();
			if (request == null) continue;

			StrongBattleAI ai = new StrongBattleAI(AUTOPLAY_SKILL);

			try {
				List<ShowdownActionResponse> responses = request.iterate(t.side.getActivePokemon(), (active, moveset, forceSwitch) -> {
					ShowdownActionResponse response = ai.choose(active, t.battle, t.side.getSide(), moveset, forceSwitch);
					// A forced switch can't be passed, so the default response is used instead.
					if (forceSwitch && response instanceof PassActionResponse) return new DefaultActionResponse();
					// The gimmick is stripped while the move and its target are kept.
					return response instanceof MoveActionResponse move && move.getGimmickID() != null
							? new MoveActionResponse(move.getMoveName(), move.getTargetPnx(), null) : response;
				});

				t.side.setActionResponses(responses);
				Wormholes.LOGGER.debug("[boss] autoplay chose {} for {}", responses, t.name);
			} catch (RuntimeException e) {
				Wormholes.LOGGER.warn("[boss] autoplay couldn't choose for {}", t.name, e);
			}
		}
	}

	/** Beaten below the catch threshold: queued boss moves are skipped and the catch phase starts. */
	private void defeat() {
		int skipped = ShowdownPool.cancel(id, false);
		phase = Phase.CATCH;
		phaseTicks = 0;
		Wormholes.LOGGER.debug("[boss] {} beaten at {}/{} with {} trainers ({} queued boss moves skipped)",
				name().getString(), hp, max, trainers.size(), skipped);
		// Rules that claim the defeat keep the catch phase but skip making the boss catchable.
		if (rules != null && rules.defeated(this)) {
			save();
			return;
		}
		// The boss becomes catchable.
		PokemonProperties.Companion.parse("uncatchable=false").apply(entity);
		if (def.defeatedProperties != null) PokemonProperties.Companion.parse(def.defeatedProperties).apply(entity);
		save();
	}

	/** Catch window elapsed or every trainer left: stops the remaining battles and removes the boss. */
	private void finishCatch() {
		for (Trainer t : new ArrayList<>(trainers)) {
			if (t.live()) t.battle.stop();
		}
		Wormholes.LOGGER.debug("[boss] {} catch phase over, removed", name().getString());
		entity.discard();
	}

	/** Moves the boss to a new home, facing the given way. */
	public void moveHome(Vec3 at, float yaw) {
		home = at;
		entity.moveTo(at.x, at.y, at.z, yaw, 0);
		entity.setYBodyRot(yaw);
		entity.setYHeadRot(yaw);
		entity.setDeltaMovement(Vec3.ZERO);
	}

	/** Keeps the entity at the shown HP and, without rules, out of battles and held at home unless busy. */
	private void upkeep() {
		if (entity.getPokemon().getCurrentHealth() != shown) entity.getPokemon().setCurrentHealth(shown);
		if (rules != null) return;
		if (entity.getBattleId() != null) entity.setBattleId(null);
		if (entity.isBusy()) return;
		// 0.25 is the squared distance, so the boss is pulled back once it strays more than half a
		// block.
		if (entity.position().distanceToSqr(home) > 0.25) entity.moveTo(home.x, home.y, home.z, entity.getYRot(), 0);
		entity.setDeltaMovement(Vec3.ZERO);
	}

	/** Clears what an excursion left on the entity: invisibility, silence, beam and phasing target. */
	void restoreLook() {
		if (entity.isRemoved()) return;
		entity.setInvisible(false);
		entity.setSilent(false);
		entity.setBeamMode(0);
		entity.setPhasingTargetId(-1);
	}

	/** What the boss's HUD shows right now, without a status. */
	private Hud hudNow() {
		return new Hud(hudName(), entity.getPokemon().getLevel(), Mth.clamp((float) shown / max, 0, 1), stageMap(), "");
	}

	private Map<String, Integer> stageMap() {
		Map<String, Integer> out = new LinkedHashMap<>();
		for (int i = 0; i < stages.length; i++) {
			if (stages[i] != 0) out.put(BossDef.STATS.get(i), stages[i]);
		}
		return out;
	}

	/** The HUD name: the shown form's, else the variant's, else the boss's, else the species'. */
	private String hudName() {
		BossDef.Form f = shownForm >= 0 && shownForm < def.forms.size() ? def.forms.get(shownForm) : null;
		if (f != null && f.name() != null) return f.name();
		BossDef.Variant v = currentVariant();
		if (v != null && v.name() != null) return v.name();
		if (def.name != null) return def.name;
		// A translatable species name is sent as its key for the client to translate.
		Component species = entity.getPokemon().getSpecies().getTranslatedName();
		// A translatable name is sent as its key so the client shows it in its own language.
		return species.getContents() instanceof TranslatableContents translatable ? translatable.getKey() : species.getString();
	}

	/** Sends each live trainer the boss HUD when it changed; while a wave is active the HUD is hidden. */
	private void hud() {
		if (wave != null) {
			for (Trainer t : trainers) if (t.shown != null
					&& send(online(t), new BossHudPayload(entity.getId(), "", 0, 0, new HashMap<>(), false, "")))
				t.shown = null;
			return;
		}
		Hud now = null;
		for (Trainer t : trainers) {
			if (!t.live()) continue;
			if (now == null) {
				now = hudNow();
				if (!now.equals(logged)) {
					logged = now;
					// Shown to one decimal: 0.4567 logs as 45.7.
					Wormholes.LOGGER.debug("[boss] HUD {} Lv.{} {}% stages {}", now.name(), now.level(), Math.round(now.hp() * 1000) / 10.0, now.stages());
				}
			}
			// Bar and status are per trainer.
			Hud mine = new Hud(now.name(), now.level(), t.bar >= 0 ? t.bar : now.hp(), now.stages(), status(t));
			if (mine.equals(t.shown)) continue;
			boolean newStatus = t.shown == null || !mine.status().equals(t.shown.status());
			// t.shown is only updated after a send, so a player without the channel gets the HUD
			// retried each tick.
			if (!send(online(t), new BossHudPayload(entity.getId(), mine.name(), mine.level(), mine.hp(), new HashMap<>(mine.stages()), true, mine.status()))) continue;
			if (newStatus) Wormholes.LOGGER.debug("[boss] HUD status for {}: '{}'", t.name, mine.status());
			t.shown = mine;
		}
	}

	/** The status the HUD shows for this trainer's copy: its persistent status, plus confusion. */
	private static String status(Trainer t) {
		PersistentStatusContainer container = t.copy.getStatus();
		String out = container == null ? "" : container.getStatus().getShowdownName();
		List<BattlePokemon> own = t.actor.getPokemonList();
		if (!own.isEmpty()) {
			Collection<BattleContext> volatiles = own.getFirst().getContextManager().get(BattleContext.Type.VOLATILE);
			if (volatiles != null && volatiles.stream().anyMatch(c -> "confusion".equals(c.getId())))
				out = out.isEmpty() ? "confusion" : out + ",confusion";
		}
		return out;
	}

	/** Clears a departing player's ban list, wait line and HUD. */
	private void hideHud(Trainer t, @Nullable ServerPlayer player) {
		send(player, new BossBanPayload(List.of()));
		if (t.waitShown != BossWaitPayload.NONE) send(player, new BossWaitPayload(BossWaitPayload.NONE));
		t.waitShown = BossWaitPayload.NONE;
		if (t.shown == null) return;
		t.shown = null;
		send(player, new BossHudPayload(entity.getId(), "", 0, 0, new HashMap<>(), false, ""));
	}

	int percent() {
		// Rounded up, so any living boss shows at least 1%. 1/900 gives 1.
		return hp >= max ? 100 : (int) Math.ceil(hp * 100.0 / max);
	}

	public Component name() {
		return entity.getPokemon().getSpecies().getTranslatedName();
	}

	/** Stores the boss's state in the Pokémon's persistent data, unless the rules say not to. */
	void save() {
		if (rules != null && !rules.saved()) return;
		CompoundTag tag = new CompoundTag();
		tag.putString("def", def.id.toString());
		if (variant != null) tag.putString("variant", variant);
		tag.putInt("form", form);
		tag.putBoolean("ultimate", ultimateUsed);
		tag.putBoolean("hard", hard);
		tag.putBoolean("ultimateAgain", ultimateAgainUsed);
		tag.putDouble("perTrainer", perTrainer);
		// HP is saved as a fraction so a restored boss can rescale to its own trainer count.
		tag.putDouble("fraction", (double) hp / max);
		tag.putBoolean("catching", phase == Phase.CATCH);
		tag.putDouble("x", home.x);
		tag.putDouble("y", home.y);
		tag.putDouble("z", home.z);
		tag.putFloat("yaw", yaw);
		entity.getPokemon().getPersistentData().put(DATA, tag);
	}

	/** Restores saved flags; a restored boss doesn't take its opening boosts again. */
	void restored(boolean ultimate, boolean ultimateAgain, boolean hard) {
		ultimateUsed = ultimate;
		ultimateAgainUsed = ultimateAgain;
		this.hard = hard;
		// A restored boss is marked boosted, so the opening boosts aren't given again.
		boosted = true;
	}

	/** Stops every live battle, drops the trainers and the pool, and hides their HUDs. */
	void close() {
		for (Trainer t : trainers) {
			if (t.live()) t.battle.stop();
			ShowdownPool.leave(t.copy.getUuid().toString());
			Bosses.forget(t.copy);
			if (t.battle != null) Bosses.unbind(t.battle);
			hideHud(t, online(t));
		}
		trainers.clear();
		if (pooled) ShowdownPool.drop(id);
		pooled = false;
		Bosses.forget(entity.getPokemon());
	}

	/** Ends every live battle as a win for its player. */
	public void endAllAsWins() {
		for (Trainer t : trainers) {
			if (t.live()) t.battle.writeShowdownAction(">forcewin " + t.side.getShowdownId());
		}
	}

	/** Sets the boss's HP to a fraction of its max, or the wave's while one is active. */
	public void setHpFraction(double fraction) {
		if (wave != null) {
			wave.setHpFraction(fraction);
			return;
		}
		hp = Mth.clamp((int) Math.round(fraction * max), 1, max);
		push();
	}

	/** A one-line summary of the boss's state; the trainer last chosen is marked with '*'. */
	String describe() {
		StringBuilder names = new StringBuilder();
		for (Trainer t : trainers) {
			if (!names.isEmpty()) names.append(", ");
			names.append(t.name);
			if (t.player.equals(last)) names.append('*');
		}
		BossDef.Form f = currentForm();
		return String.format("%s (%s%s%s) at %.0f %.0f %.0f: %s/%s HP (%s%%), stages %s, %s trainers [%s], %s%s%s",
				name().getString(), def.id, variant != null ? " " + variant : "",
				f != null ? ", form " + Objects.requireNonNullElse(f.name(), f.species()) : "",
				home.x, home.y, home.z, hp, max, percent(), stageMap(),
				trainers.size(), names, phase, paused ? ", paused" : "", ultimateUsed ? ", ultimate used" : "");
	}

	public enum Phase {
		FIGHT,
		/** Beaten and catchable, until the catch window closes or every trainer leaves. */
		CATCH
	}

	/** Hooks through which a scripted boss shapes its fight; absent for plain data bosses. */
	public interface Rules {
		/** Wraps the battle AI of a new trainer's battle. */
		default BattleAI attacks(BattleAI strong) {
			return strong;
		}

		/** Called after a player's battle has started. */
		default void joined(Boss boss, ServerPlayer player, PokemonBattle battle) {
		}

		/** Called when the boss is beaten; true skips making it catchable. */
		default boolean defeated(Boss boss) {
			return false;
		}

		/** Whether the boss's state is saved. */
		default boolean saved() {
			return true;
		}

		/** The flee distance of the boss's battles. */
		default float fleeDistance(float usual) {
			return usual;
		}

		/** A form change is due; returning true claims it, and the boss pauses. */
		default boolean formChange(Boss boss, BossDef.Form form) {
			return false;
		}

		/**
		 * Whether a form change goes straight to the last form reached, and none happens once the boss
		 * is down to the catch threshold.
		 */
		default boolean passesForms() {
			return false;
		}

		/** Whether fights against this boss use doubles, see `BossActor.lopsided`. */
		default boolean lopsided() {
			return false;
		}

		/** How many leads this player brings to doubles, within one or two and the Pokémon able to fight. */
		default int trainerSlots(ServerPlayer player) {
			return 1;
		}

		/** Whether the boss starts hidden. */
		default boolean startsHidden() {
			return false;
		}
	}

	record Hud(String name, int level, float hp, Map<String, Integer> stages, String status) {
	}

	/** Where a trainer's Pokémon and the trainer stand. */
	record Seat(Vec3 pokemon, Vec3 trainer) {
	}

	/** A chat line heard in one battle, to be echoed to the others. */
	static final class Line {
		final PokemonBattle from;
		final Component message;
		final String text;
		final int at;
		final Set<UUID> sentTo = new HashSet<>();
		boolean done;

		Line(PokemonBattle from, Component message, int at) {
			this.from = from;
			this.message = message;
			this.text = message.getString();
			this.at = at;
		}
	}

	/** A player fighting the boss. */
	static final class Trainer {
		final UUID player;
		final String name;
		/** The boss's copy in this player's battle. */
		final Pokemon copy;
		final BossActor actor;
		final PlayerBattleActor side;
		/** Null until the battle has started. */
		@Nullable
		PokemonBattle battle;
		/** The HUD state last sent to this player. */
		@Nullable
		Hud shown;
		/** Their active Pokémon as last seen. */
		@Nullable
		Entity watched;
		/** Where that Pokémon was last logged. */
		@Nullable
		Vec3 watchedAt;
		/** The boss HP last sent to their battle, -1 to resend. */
		int shownHp = -1;
		/** The wait line last sent: BossWaitPayload's states, zero meaning nothing to show. */
		int waitShown;
		/** Ticks since the watched Pokémon was sent out. */
		int watchedTicks;
		/** The boss HP fraction their bar shows, -1 before any. */
		float bar = -1;
		/** Ticks the bar has waited with the battle calm. */
		int calm;
		/** Whether the battle was busy at the last health update. */
		boolean playing;

		Trainer(ServerPlayer player, Pokemon copy, BossActor actor, PlayerBattleActor side) {
			this.player = player.getUUID();
			this.name = player.getName().getString();
			this.copy = copy;
			this.actor = actor;
			this.side = side;
		}

		boolean live() {
			return battle != null && !battle.getEnded();
		}
	}

	/** A trainer's active Pokémon and the Pokémon its last major action targeted. */
	public record Facing(PokemonEntity pokemon, @Nullable Pokemon target) {
		@Nullable
		public Pokemon target() {
			return target;
		}
	}
}
