package dev.alrarex.wormholes.modes;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.ErroredBattleStart;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMusicPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.alrarex.Packets;
import dev.alrarex.wormholes.GameplayConfig;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.boss.Boss;
import dev.alrarex.wormholes.boss.BossConfig;
import dev.alrarex.wormholes.boss.BossDef;
import dev.alrarex.wormholes.boss.BossDefs;
import dev.alrarex.wormholes.boss.Bosses;
import dev.alrarex.wormholes.boss.ShowdownPool;
import dev.alrarex.wormholes.network.BossTransitionPayload;
import dev.alrarex.wormholes.network.MinibossCameraPayload;
import dev.alrarex.wormholes.ride.OwnEncounters;
import dev.alrarex.wormholes.ride.UltraBeastWorlds;
import dev.alrarex.wormholes.ride.WormholePokemon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import kotlin.Unit;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The Ultra Beast progression mode: each player beats every story Ultra Beast that can be reached through
 * the wormholes, then takes on Necrozma, and Hoopa unlocks keeping Hyperspace legendaries.
 *
 * <ul>
 *   <li>Progress lives on the player as an attachment.</li>
 *   <li>An Ultra Beast met in a wormhole becomes a {@link Boss} built from {@link BossDefs}' "ultra_beast"
 *       definitions, applied to the spawned Pokemon itself.</li>
 *   <li>Whether a trip counts is tracked per player ({@link #tripCounts}).</li>
 * </ul>
 */
public final class Progression {
	/** Entity tag marking a Pokemon that came out of a wormhole. */
	public static final String FROM_WORMHOLE = "hyperspace_wormholes.from_wormhole";

	private Progression() {
	}

	/**
	 * The translation-key prefix, including its trailing dot.
	 */
	private static final String KEY = "progression.hyperspace_wormholes.";
	/**
	 * Ticks a beaten, uncatchable miniboss waits while battles go on. That is 10 seconds at 20
	 * ticks a second.
	 */
	private static final int GONE_LIMIT = 200;

	static void register() {
		Packets.toClient(MinibossCameraPayload.TYPE, MinibossCameraPayload.CODEC);
		MinibossStages.register();
		// The server is kept for reachable(). Until it starts, every beast with a home counts as
		// reachable.
		NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> server = event.getServer());

		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick());

		Wormholes.onEntityLoad((entity, level) -> {
			if (entity instanceof PokemonEntity pokemon && pokemon.getTags().contains(MINIBOSS_TAG)
				&& Bosses.of(pokemon) == null) {
				// A miniboss loaded without its Boss (e.g. after a restart): turn it back into a plain Pokemon.
				pokemon.removeTag(MINIBOSS_TAG);
				// This undoes the "uncatchable" that miniboss() applies.
				PokemonProperties.Companion.parse("uncatchable=false").apply(pokemon);
				minibossAspect(pokemon.getPokemon(), false);
			}
		});

		CobblemonEvents.POKEMON_CAPTURED.subscribe(Priority.NORMAL, event -> {
			// A caught Pokemon no longer looks like a miniboss.
			minibossAspect(event.getPokemon(), false);
			return Unit.INSTANCE;
		});

		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
			// The static maps outlive the server, so they are emptied on stop. Otherwise entities
			// and players from the stopped world would stay referenced.
			MINIBOSSES.clear();
			TRIPS.clear();
			OPENINGS.clear();
			server = null;
		});

		NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
			event.getDispatcher().register(ProgressionCommand.node()));
	}

	// ---------------------------------------------------------------- the save

	/** The player's own progress, from the attachment. Missing data is no progress. */
	public static Progress progress(ServerPlayer player) {
		// getExistingData does not create the attachment, so reading progress never writes an
		// empty record to the player.
		return player.getExistingData(PROGRESS).orElse(Progress.NONE);
	}

	/** Writes a player's progress. */
	static void save(ServerPlayer player, Progress progress) {
		player.setData(PROGRESS, progress);
	}

	/** Wipes a player's record. */
	public static void reset(ServerPlayer player) {
		// After removal, progress() returns NONE again.
		player.removeData(PROGRESS);
	}

	/** Whether {@code player} has beaten Necrozma. */
	public static boolean necrozmaBeaten(@Nullable ServerPlayer player) {
		return player != null && progress(player).necrozma;
	}

	/** Whether {@code player} has beaten Hoopa. */
	public static boolean hoopaBeaten(@Nullable ServerPlayer player) {
		return player != null && progress(player).hoopa;
	}

	// ---------------------------------------------------------- the Ultra Beasts

	/**
	 * Every Ultra Beast that must be beaten before Necrozma, as plain lowercase species ids
	 * ({@code "buzzwole"}, ...): the Ultra Beast world species that are on {@link #STORY_BEASTS} and
	 * {@link #reachable(String)}.
	 */
	public static List<String> required() {
		return WormholePokemon.ultraBeastWorldSpecies().stream()
			.filter(STORY_BEASTS::contains)
			.filter(Progression::reachable)
			.toList();
	}

	/** The reachable Ultra Beast world species outside the story list. */
	public static List<String> postGame() {
		return WormholePokemon.ultraBeastWorldSpecies().stream()
			.filter(beast -> !STORY_BEASTS.contains(beast))
			.filter(Progression::reachable)
			.toList();
	}

	/** Whether this beast has a home world, and that world exists on the running server. */
	static boolean reachable(String beast) {
		// A HOMES entry wins over WILDS_HOMES.
		ResourceKey<Level> home = UltraBeastWorlds.HOMES.getOrDefault(beast, UltraBeastWorlds.WILDS_HOMES.get(beast));
		MinecraftServer now = server;
		return home != null && (now == null || now.getLevel(home) != null);
	}

	/** The running server, used by {@link #reachable(String)}. */
	@Nullable
	private static MinecraftServer server;

	/** Whether the species in {@code properties} is one of the story Ultra Beasts. */
	static boolean storyBeast(String properties) {
		// Only the first "species=" token counts. Example: "species=cobblemon:buzzwole level=70"
		// gives "buzzwole", which is a story beast.
		for (String part : properties.trim().split("\\s+")) {
			if (part.startsWith("species=")) {
				return STORY_BEASTS.contains(beastId(part.substring("species=".length())));
			}
		}
		return false;
	}

	/** The required Ultra Beasts {@code player} has not beaten yet. */
	public static List<String> unbeaten(ServerPlayer player) {
		Progress progress = progress(player);
		return required().stream().filter(beast -> !progress.beat(beast)).toList();
	}

	/** Whether {@code player} has beaten all of them. */
	public static boolean allUltraBeastsBeaten(ServerPlayer player) {
		return unbeaten(player).isEmpty();
	}

	/** A comparable species id from a species name, with or without namespace ({@code "cobblemon:naganadel"}).
	 *  Species that count as one Ultra Beast are collapsed (Naganadel counts as Poipole). */
	public static String beastId(String species) {
		// Without a colon, indexOf gives -1 and the whole name is kept. Example:
		// "cobblemon:Naganadel" becomes "naganadel", then "poipole".
		String name = species.substring(species.indexOf(':') + 1).toLowerCase(Locale.ROOT);
		return SAME_BEAST.getOrDefault(name, name);
	}

	private static String beastOf(Pokemon pokemon) {
		return beastId(pokemon.getSpecies().getResourceIdentifier().getPath());
	}

	private static final Map<String, String> SAME_BEAST = Map.of(
		"naganadel", "poipole"
	);

	// --------------------------------------------- how the rider traveled

	/**
	 * Records whether the current trip counts for each player on the ride: always for the rider, and for
	 * each passenger as {@link HwModes#countsTowardsProgression} decides.
	 */
	static void arrived(@Nullable ServerPlayer rider, List<ServerPlayer> passengers) {
		// The rider always counts. Skipping her in the loop below keeps that true from being
		// overwritten.
		if (rider != null) TRIPS.put(rider.getUUID(), true);

		for (ServerPlayer passenger : passengers) {
			if (passenger == rider) continue;

			boolean counts = HwModes.countsTowardsProgression(passenger, rider);
			TRIPS.put(passenger.getUUID(), counts);
			// Tell the passenger, so that refusals later on are explained.
			if (!counts && HwModes.playsProgression(passenger)) tell(passenger, "ride_not_counted", ChatFormatting.GRAY);
		}
	}

	/** Whether {@code player}'s current trip is counted: defaults to yes. */
	static boolean tripCounts(ServerPlayer player) {
		// A player with no recorded trip counts. An entry lasts until her next arrival or server
		// stop.
		return TRIPS.getOrDefault(player.getUUID(), true);
	}

	private static final Map<UUID, Boolean> TRIPS = new HashMap<>();

	// --------------------------------------------------- where they come out

	/**
	 * Which Ultra Beast world, for {@code rings} rings, this player's next wormhole leads to. After Necrozma
	 * any of them; with every required beast beaten, Necrozma; otherwise the story beasts, beaten ones
	 * weighted down. Falls back to {@code pokemon} when nothing is picked.
	 */
	@Nullable
	static String whiteDestination(ServerPlayer rider, @Nullable String pokemon, int rings, RandomSource random) {
		Progress progress = progress(rider);

		if (progress.necrozma) {
			String beast = WormholePokemon.ultraBeastWorld(rings, random);

			return beast != null ? beast : pokemon;
		}

		List<String> left = unbeaten(rider);

		if (left.isEmpty()) {
			String beast = WormholePokemon.ultraBeastNamed("necrozma", random);

			return beast != null ? beast : pokemon;
		}

		// Unbeaten story beasts weigh 1, beaten ones progressionBeatenUltraBeastWeight, others nothing.
		double beaten = GameplayConfig.get().progressionBeatenUltraBeastWeight;

		String beast = WormholePokemon.ultraBeastWorld(rings, random, b ->
			!STORY_BEASTS.contains(b) ? 0.0 : progress.beat(b) ? beaten : 1.0);

		if (beast != null) return beast;

		// Nothing picked that way: draw among the unbeaten ones only.
		beast = WormholePokemon.ultraBeastWorld(rings, random, b -> left.contains(b) ? 1.0 : 0.0);

		return beast != null ? beast : pokemon;
	}

	// ---------------------------------------------------------------- catching

	/** The labels that make a non-Ultra Beast a legendary for this mode. */
	private static final Set<String> SPECIAL = Set.of("legendary", "mythical", "paradox");

	/** Species this mode never stops from being caught. */
	private static final Set<String> ALWAYS_CATCHABLE = Set.of("necrozma", "hoopa");

	/**
	 * Whether {@code player} may catch this Pokemon under this mode's rules; refusals tell the player why.
	 * <ul>
	 * <li>Pokemon that are neither Ultra Beasts nor legendaries, and {@link #ALWAYS_CATCHABLE} ones, are always fine.</li>
	 * <li>A Hyperspace legendary needs Hoopa beaten.</li>
	 * <li>A wormhole Pokemon needs a counted trip.</li>
	 * <li>An Ultra Beast needs Necrozma beaten, and one from a wormhole must be in its Boss's catch phase.</li>
	 * <li>A legendary from a wormhole needs Necrozma beaten.</li>
	 * </ul>
	 */
	static boolean mayCatch(ServerPlayer player, PokemonEntity entity) {
		Pokemon pokemon = entity.getPokemon();
		Set<String> labels = pokemon.getSpecies().getLabels();
		boolean beast = labels.contains("ultra_beast");
		// A species labelled both ultra_beast and legendary follows the Ultra Beast rules only.
		boolean legend = !beast && labels.stream().anyMatch(SPECIAL::contains);

		if (!beast && !legend) return true;

		if (ALWAYS_CATCHABLE.contains(pokemon.getSpecies().getResourceIdentifier().getPath())) return true;

		// This check comes before the wormhole checks, so it applies wherever the legendary is
		// met.
		if (legend && pokemon.getPersistentData().getBoolean(HYPERSPACE_BOSS) && !hoopaBeaten(player)) {
			return refuse(player, "cant_catch.hyperspace_legendary", pokemon);
		}

		boolean wormhole = entity.getTags().contains(FROM_WORMHOLE);

		// Checked before the Ultra Beast and legendary rules, so a passenger on an uncounted ride
		// gets this reason.
		if (wormhole && !tripCounts(player)) return refuse(player, "cant_catch.not_your_ride", pokemon);

		if (beast) {
			if (!necrozmaBeaten(player)) return refuse(player, "cant_catch.ultra_beast", pokemon);

			Boss boss = Bosses.of(entity);

			// Away from wormholes, an Ultra Beast needs only Necrozma beaten.
			if (wormhole && (boss == null || boss.phase() != Boss.Phase.CATCH)) {
				return refuse(player, "cant_catch.battle_first", pokemon);
			}

			return true;
		}

		if (wormhole && !necrozmaBeaten(player)) return refuse(player, "cant_catch.legendary", pokemon);

		return true;
	}

	/**
	 * Always returns false, so callers can return its result directly.
	 */
	private static boolean refuse(ServerPlayer player, String key, Pokemon pokemon) {
		player.sendSystemMessage(Component.translatable(KEY + key, pokemon.getSpecies().getTranslatedName()).withStyle(ChatFormatting.RED));

		return false;
	}

	// ----------------------------------------- fighting one in the wormholes

	private static final String DEF = "ultra_beast";

	/**
	 * The boss definition for {@code beast}: its own ({@code ultra_beast_naganadel}, ...) when one exists,
	 * otherwise the generic one.
	 */
	@Nullable
	static BossDef def(String beast) {
		// beast is a beastId. For example, "buzzwole" looks up "ultra_beast_buzzwole" before the
		// generic definition.
		BossDef own = BossDefs.get(Wormholes.id(DEF + '_' + beast));
		return own != null ? own : BossDefs.get(Wormholes.id(DEF));
	}

	/**
	 * Turns this wormhole Ultra Beast into a miniboss for {@code player}, or returns null when she may not
	 * fight it as one.
	 */
	@Nullable
	public static Boss miniboss(ServerPlayer player, PokemonEntity entity) {
		// Never on the client side.
		if (entity.level().isClientSide() || !HwModes.playsProgression(player)) return null;

		Pokemon pokemon = entity.getPokemon();

		// Only a wild Ultra Beast from a wormhole that is not battling yet.
		if (!pokemon.isWild() || !entity.getTags().contains(FROM_WORMHOLE) || entity.getBattleId() != null
			|| !pokemon.getSpecies().getLabels().contains("ultra_beast")) return null;

		// Someone else's encounter.
		UUID owner = OwnEncounters.owner(entity);
		if (owner != null && !owner.equals(player.getUUID())) return null;

		// No Showdown available to run the boss battle.
		if (!ShowdownPool.available()) return null;

		String beast = beastOf(pokemon);
		BossDef def = def(beast);
		if (def == null) return null;

		if (!entity.getTags().contains(MINIBOSS_TAG)) {
			// The level is read before the definition's properties, because those properties may
			// set a lower level; the check below raises it back.
			int level = pokemon.getLevel();

			// The definition's properties on the spawned Pokemon itself.
			if (!def.properties.isBlank()) PokemonProperties.Companion.parse(def.properties).apply(entity);

			// Never lower its level.
			if (pokemon.getLevel() < level) pokemon.setLevel(level);

			pokemon.heal();
			entity.addTag(MINIBOSS_TAG);
		}
		minibossAspect(pokemon, true);
		PokemonProperties.Companion.parse("uncatchable").apply(entity);

		Miniboss fight = new Miniboss(entity, beast);
		// The Boss is adopted after the tag is set. Adding it to MINIBOSSES lets tick() watch it.
		Boss boss = Bosses.adopt(entity, def, null, fight);
		MINIBOSSES.put(entity, fight);

		Wormholes.LOGGER.debug("[progression] {} is a miniboss for {} ({}, level {}, {}/{} HP)",
			beast, player.getGameProfile().getName(), def.id, pokemon.getLevel(), boss.hp(), boss.max());

		// The definition is applied only while the MINIBOSS_TAG is absent, so the level,
		// properties and heal are set up once per Pokemon. The aspect and "uncatchable" below are
		// applied on every call.
		return boss;
	}

	/** Adds or removes the miniboss aspect from the Pokemon's forced aspects. */
	private static void minibossAspect(Pokemon pokemon, boolean on) {
		if (pokemon.getForcedAspects().contains(MINIBOSS_ASPECT) == on) return;

		Set<String> forced = new HashSet<>(pokemon.getForcedAspects());

		if (on) forced.add(MINIBOSS_ASPECT);
		else forced.remove(MINIBOSS_ASPECT);

		pokemon.setForcedAspects(forced);
	}

	/**
	 * Starts {@code player}'s miniboss battle with this wormhole Ultra Beast, or null when it is not one
	 * for her. With the client's transition channel the battle is opened with a transition: her Pokemon
	 * are recalled, the boss music starts, the transition is sent, and {@link #openings()} joins the
	 * battle later; the immediate result is then an {@link ErroredBattleStart}. Without the channel she
	 * joins right away.
	 */
	@Nullable
	public static BattleStartResult minibossBattle(ServerPlayer player, PokemonEntity entity, @Nullable UUID lead) {
		if (entity.level().isClientSide() || !HwModes.playsProgression(player)
			|| !entity.getTags().contains(FROM_WORMHOLE) || !entity.getPokemon().isWild()
			|| !entity.getPokemon().getSpecies().getLabels().contains("ultra_beast")) return null;

		// Someone else's encounter.
		UUID owner = OwnEncounters.owner(entity);
		if (owner != null && !owner.equals(player.getUUID())) return null;

		Boss boss = Bosses.of(entity);
		// The boss is created on demand when the entity has none yet.
		if (boss == null) boss = miniboss(player, entity);
		if (boss == null) return null;

		Miniboss fight = MINIBOSSES.get(entity);
		// Already opening, already fighting, or no longer in the fight phase.
		if (OPENINGS.containsKey(player.getUUID()) || boss.fighting(player)
			|| boss.phase() != Boss.Phase.FIGHT || (fight != null && fight.beaten)) {
			return new ErroredBattleStart();
		}

		// A client without the transition channel joins right away.
		if (!player.connection.hasChannel(BossTransitionPayload.TYPE)) {
			seatFor(boss, player, entity);
			return boss.join(player, lead);
		}

		// Her Pokemon are recalled before the transition so none are out when she joins. They are
		// recalled again at join time in case she sent one out meanwhile.
		recall(player);

		ResourceLocation music = boss.def().music;
		if (music != null) new BattleMusicPacket(music, 1.0F, 1.0F, true).sendToPlayer(player);
		PacketDistributor.sendToPlayer(player, OPENING);
		// The music flag is kept so stopMusic only sends a stop when music was actually started.
		OPENINGS.put(player.getUUID(), new Opening(player, entity, boss, lead, music != null));

		Wormholes.LOGGER.debug("[progression] {}'s miniboss battle with {} opens (music {})",
			player.getGameProfile().getName(), beastOf(entity.getPokemon()), music);

		// The battle has not started yet; openings() joins it once the screen is black.
		// ErroredBattleStart tells the caller that nothing started now.
		return new ErroredBattleStart();
	}

	/** The battles still waiting on their opening transition, by player. */
	private static final Map<UUID, Opening> OPENINGS = new HashMap<>();

	/**
	 * Runs the openings: once the screen is black the player is placed and joins the battle, and the miniboss
	 * camera is sent if the stage allows it. After that her Pokemon are kept facing the Ultra Beast for a while.
	 */
	private static void openings() {
		for (Iterator<Opening> it = OPENINGS.values().iterator(); it.hasNext(); ) {
			Opening o = it.next();
			o.ticks++;

			// The boss is compared by identity. A replaced or removed Boss ends the opening, just
			// like a removed player or entity.
			if (o.player.isRemoved() || o.entity.isRemoved() || Bosses.of(o.entity) != o.boss) {
				stopMusic(o);
				it.remove();
				continue;
			}

			if (!o.joined) {
				if (o.ticks < OPENING.black()) continue;

				// joined is set before the checks below, so each opening tries to join only once.
				// Any failure removes it.
				o.joined = true;

				// She may have died, walked off, changed dimension or started another battle meanwhile.
				if (o.player.level() != o.entity.level() || !o.player.isAlive() || o.player.distanceTo(o.entity) > OPENING_REACH
					|| BattleRegistry.getBattleByParticipatingPlayer(o.player) != null
					|| o.boss.phase() != Boss.Phase.FIGHT) {
					stopMusic(o);
					it.remove();
					continue;
				}

				recall(o.player);
				MinibossStages.Stage stage = stage(o.boss, o.player, o.entity, o.lead);
				// A staged fight uses the stage's Pokemon spot, which stage() has already
				// reserved. Otherwise a seat is searched for.
				o.seat = stage != null ? stage.pokemon() : seatFor(o.boss, o.player, o.entity);

				// A failed join stops the music that was started for it and drops the opening.
				if (!(o.boss.join(o.player, o.lead) instanceof SuccessfulBattleStart)) {
					stopMusic(o);
					it.remove();
					continue;
				}

				// The staged camera only when it has a clear view and the client can take it.
				if (stage != null && cameraClear((ServerLevel) o.entity.level(), stage, o.entity)
					&& o.player.connection.hasChannel(MinibossCameraPayload.TYPE)) {
					PacketDistributor.sendToPlayer(o.player, new MinibossCameraPayload(
						stage.camera().x, stage.camera().y, stage.camera().z,
						stage.look().x, stage.look().y, stage.look().z, stage.fov()));
				}
				continue;
			}

			// After joining, her Pokemon are turned every FACE_EVERY ticks until FACE_TICKS past
			// the black point. For example, 5 and 60 give 12 turns over 3 seconds at 20 ticks a
			// second.
			if (o.seat != null && o.ticks % FACE_EVERY == 0) face(o.player, o.entity);

			if (o.ticks >= OPENING.black() + FACE_TICKS) it.remove();
		}
	}

	/** The miniboss stage for this fight, spread out and applied: the Ultra Beast moved home, the player
	 *  teleported, and her Pokemon's spot reserved. Null when there is no stage here or it isn't standable. */
	@Nullable
	private static MinibossStages.Stage stage(Boss boss, ServerPlayer player, PokemonEntity entity, @Nullable UUID lead) {
		ServerLevel level = (ServerLevel) entity.level();
		// Stages are looked up by horizontal position only.
		MinibossStages.Stage stage = MinibossStages.at(level, entity.getX(), entity.getZ());
		if (stage == null) return null;

		stage = spread(level, stage, entity, leadOf(player, lead));

		// Checked after spreading. When spread found no layout it returns the stage unchanged, and
		// that may still fail here.
		if (!standable(level, stage.pokemon()) || !standable(level, stage.player())) {
			Wormholes.LOGGER.warn("[progression] {}'s miniboss stage isn't standable here ({} / {}): finding a spot instead",
				level.dimension().location(), stage.pokemon(), stage.player());

			return null;
		}

		if (stage.ultraBeast() != null) {
			Vec3 at = stage.ultraBeast();
			// The Ultra Beast faces the player's spot.
			float yaw = facing(at, stage.player());
			boss.moveHome(at, yaw);
			// The spawn direction is set to the same wrapped yaw the home was given.
			entity.getEntityData().set(PokemonEntity.getSPAWN_DIRECTION(), Mth.wrapDegrees(yaw));
		}

		Vec3 at = stage.player();
		// An empty relative set means the coordinates and rotation are absolute. She faces the
		// Ultra Beast with level pitch.
		player.teleportTo(level, at.x, at.y, at.z, Set.of(), facing(at, entity.position()), 0.0F);
		boss.reserve(player.getUUID(), stage.pokemon(), at);

		Wormholes.LOGGER.debug("[progression] {}'s miniboss stage in {}: Pokemon {}, player {}, camera {}",
			player.getGameProfile().getName(), level.dimension().location(), stage.pokemon(), at, stage.camera());

		return stage;
	}

	/** Spreads the stage so that her lead and the Ultra Beast have room for their sizes: her Pokemon and she
	 *  move out along their lines, and a staged Ultra Beast may step back up to {@link #BACK_MOST}. The camera
	 *  is scaled to match and must see both. The stage is returned unchanged when no layout fits. */
	private static MinibossStages.Stage spread(ServerLevel level, MinibossStages.Stage stage,
		PokemonEntity entity, @Nullable Pokemon lead) {
		Vec3 beast = stage.ultraBeast() != null ? stage.ultraBeast() : entity.position();

		Vec3 toPokemon = new Vec3(stage.pokemon().x - beast.x, 0, stage.pokemon().z - beast.z);
		Vec3 toPlayer = new Vec3(stage.player().x - beast.x, 0, stage.player().z - beast.z);
		double pokemonAt = toPokemon.length(), playerAt = toPlayer.length();

		// Under half a block the directions below would divide by nearly zero, so the stage is
		// kept as it is.
		if (pokemonAt < 0.5 || playerAt < 0.5) return stage;

		// Example: a hitbox 2 wide and 3 high gives 3 / 2 * 1.25 = 1.875.
		double beastSize = size(entity.getBbWidth(), entity.getBbHeight());
		// The lead's size from its form's hitbox and scale.
		double leadSize = lead == null ? 1.0
			: size(lead.getForm().getHitbox().width() * lead.getForm().getBaseScale() * lead.getScaleModifier(),
				lead.getForm().getHitbox().height() * lead.getForm().getBaseScale() * lead.getScaleModifier());
		// Example: beast size 1.875, lead 1.0 (also used when there is no lead) and STAGE_GAP 4
		// give 6.875. The stage's own distance is kept if it is larger.
		double apartWant = Math.max(pokemonAt, beastSize + leadSize + STAGE_GAP);
		// The player keeps the stage's own distance behind the Pokemon, but never less than the
		// lead's size plus BEHIND.
		double behind = Math.max(playerAt - pokemonAt, leadSize + BEHIND);
		Vec3 dir = toPokemon.scale(1 / pokemonAt);
		Vec3 playerDir = toPlayer.scale(1 / playerAt);
		Vec3 middle0 = beast.add(dir.scale(pokemonAt / 2));
		double backMost = stage.ultraBeast() == null ? 0 : BACK_MOST;

		// With BACK_STEP 1 and BACK_MOST 8 this tries 0 to 8 blocks back, nine layouts. The 1e-6
		// keeps the last step despite rounding. A stage with no Ultra Beast spot tries only back =
		// 0.
		for (double back = 0; back <= backMost + 1e-6; back += BACK_STEP) {
			Vec3 b = beast;
			if (back > 0) {
				b = ground(level, beast.subtract(dir.scale(back)), beast.y + SEAT_UP, beast.y - SEAT_DOWN);
				if (b == null || !standable(level, b)) continue;
			}

			// Stepping the beast back by back shortens how far the Pokemon must go out. It is
			// never put closer than the stage placed it.
			double pd = Math.max(pokemonAt, apartWant - back);
			Vec3 pokemon = ground(level, beast.add(dir.scale(pd)).with(Direction.Axis.Y, stage.pokemon().y),
				stage.pokemon().y + SEAT_UP, stage.pokemon().y - SEAT_DOWN);
			Vec3 player = ground(level, beast.add(playerDir.scale(pd + behind)).with(Direction.Axis.Y, stage.player().y),
				stage.player().y + SEAT_UP, stage.player().y - SEAT_DOWN);
			if (pokemon == null || player == null || !standable(level, pokemon) || !standable(level, player)) continue;

			// The camera and look point scale around the new middle by how much wider the pair got.
			double k = (pd + back) / pokemonAt;
			// The middle lies between the stepped-back beast at -back and the Pokemon at pd along
			// dir, so it sits at (pd - back) / 2.
			Vec3 middle = beast.add(dir.scale((pd - back) / 2));
			Vec3 camera = middle.add(stage.camera().subtract(middle0).scale(k));
			Vec3 look = middle.add(stage.look().subtract(middle0).scale(k));
			Vec3 beastMiddle = b.add(0, entity.getBbHeight() / 2f, 0);
			if (!level.noCollision(new AABB(camera, camera).inflate(0.3))
				|| !sees(level, camera, beastMiddle, entity) || !sees(level, camera, pokemon.add(0, 0.6, 0), entity)) continue;

			Wormholes.LOGGER.debug("[progression] miniboss layout: {} (size {}) and {} (size {}) {} apart: "
					+ "the Ultra Beast {} back, their Pokemon {} out, player {} behind it, camera x{}",
				lead == null ? "?" : lead.getSpecies().getName(), oneDecimal(leadSize),
				entity.getPokemon().getSpecies().getName(), oneDecimal(beastSize), oneDecimal(pd + back),
				oneDecimal(back), oneDecimal(pd), oneDecimal(behind), oneDecimal(k));

			// A stage without its own Ultra Beast spot stays without one, so stage() does not move
			// the beast home.
			return new MinibossStages.Stage(stage.ultraBeast() == null ? null : b, pokemon, player,
				camera, look, stage.fov());
		}

		Wormholes.LOGGER.debug("[progression] miniboss layout: no room to spread it here, the stage's own spots");

		return stage;
	}

	/** How big something looks: half the larger of its width and height, times {@link #LOOKS}. */
	private static double size(double width, double height) {
		return Math.max(width, height) / 2 * LOOKS;
	}

	private static String oneDecimal(double value) {
		return String.format(Locale.ROOT, "%.1f", value);
	}

	/** The player's lead: the unfainted party Pokemon with {@code lead}'s id, or her first unfainted one. */
	@Nullable
	private static Pokemon leadOf(ServerPlayer player, @Nullable UUID lead) {
		Pokemon first = null;
		for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
			if (pokemon == null || pokemon.isFainted()) continue;
			// A matching lead id wins even after another Pokemon was found first. A fainted lead
			// is skipped.
			if (lead != null && lead.equals(pokemon.getUuid())) return pokemon;
			if (first == null) first = pokemon;
		}
		return first;
	}

	private static float facing(Vec3 from, Vec3 to) {
		// Minecraft yaw: 0 faces +Z and -90 faces +X. Example: from (0,0,0) to (1,0,0) gives
		// atan2(-1, 0) = -90.
		return (float) (Mth.atan2(from.x - to.x, to.z - from.z) * Mth.RAD_TO_DEG);
	}

	/** Solid ground below the feet and room for a body above them. */
	private static boolean standable(ServerLevel level, Vec3 feet) {
		// Half a block under the feet picks the block being stood on, also when the feet rest on a
		// slab top.
		BlockPos below = BlockPos.containing(feet.x, feet.y - 0.5, feet.z);
		if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return false;

		// A 1.2-wide, 1.8-high box. It starts 0.01 above the feet so the surface being stood on
		// does not count as a collision.
		return level.noCollision(new AABB(feet.x - 0.6, feet.y + 0.01, feet.z - 0.6, feet.x + 0.6, feet.y + 1.8, feet.z + 0.6));
	}

	/** Whether the stage's camera is free and sees both the Ultra Beast and her Pokemon's spot. */
	private static boolean cameraClear(ServerLevel level, MinibossStages.Stage stage, PokemonEntity entity) {
		Vec3 camera = stage.camera();

		Vec3 middle = entity.position().add(0, entity.getBbHeight() / 2f, 0);
		boolean clear = level.noCollision(new AABB(camera, camera).inflate(0.3))
			&& sees(level, camera, middle, entity) && sees(level, camera, stage.pokemon().add(0, 0.6, 0), entity);

		if (!clear) Wormholes.LOGGER.warn("[progression] {}'s miniboss camera {} is blocked here: normal battle view",
			level.dimension().location(), camera);

		return clear;
	}

	private static boolean sees(ServerLevel level, Vec3 from, Vec3 to, PokemonEntity entity) {
		// Only block colliders are tested and fluids are ignored. MISS means nothing blocks the
		// line.
		return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity))
			.getType() == HitResult.Type.MISS;
	}

	private static void stopMusic(Opening o) {
		// Stops the music started for an opening that did not lead to a battle.
		if (o.music && !o.player.isRemoved()) new BattleMusicPacket(null, 1.0F, 1.0F, true).sendToPlayer(o.player);
	}

	/** Recalls every party Pokemon the player has out that is not battling. */
	private static void recall(ServerPlayer player) {
		for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
			PokemonEntity out = pokemon.getEntity();
			// Pokemon that are battling are left out.
			if (out != null && !out.isRemoved() && !out.isBattling()) out.recallWithAnimation();
		}
	}

	/**
	 * Finds and reserves the spot where this player's Pokemon go out against {@code entity}. Null means
	 * Cobblemon's own spot.
	 */
	@Nullable
	private static Vec3 seatFor(Boss boss, ServerPlayer player, PokemonEntity entity) {
		Vec3 seat = seat((ServerLevel) entity.level(), entity, player);

		if (seat != null) boss.reserve(player.getUUID(), seat, player.position());

		Wormholes.LOGGER.debug("[progression] {}'s Pokemon go out at {}", player.getGameProfile().getName(),
			seat != null ? seat : "Cobblemon's spot");

		return seat;
	}

	/**
	 * Where the player's Pokemon stand: on the ground between {@code boss} and the player, about
	 * {@link #SEAT_GAP} blocks past the boss's edge, with a clear line to the boss's middle. Null when no
	 * such spot is found.
	 */
	@Nullable
	static Vec3 seat(ServerLevel level, PokemonEntity boss, ServerPlayer player) {
		Vec3 from = boss.position();
		Vec3 toward = new Vec3(player.getX() - from.x, 0, player.getZ() - from.z);
		double apart = toward.length();
		// The player stands on the boss: use the way the boss is facing instead.
		Vec3 dir = apart > 0.5 ? toward.scale(1 / apart)
			: Vec3.directionFromRotation(0, boss.getYRot()).multiply(1, 0, 1).normalize();
		Vec3 side = new Vec3(-dir.z, 0, dir.x);

		double edge = boss.getBbWidth() / 2f;
		// Example: boss width 2 gives edge 1 and best 4. With the player 10 away, most = max(2,
		// min(7, 9)) = 7. With her 3 away, most = 2, so the first distance tried is 2.
		double best = edge + SEAT_GAP, most = Math.max(edge + 1, Math.min(best + SEAT_GAP, apart - 1));
		Vec3 middle = from.add(0, boss.getBbHeight() / 2f, 0);

		// Distances to try: the best one first, then alternating closer and farther.
		List<Double> distances = new ArrayList<>();
		distances.add(Math.min(best, most));

		// Up to SEAT_SEARCH steps closer and farther. Closer spots never come within one block of
		// the boss's edge, and farther ones never pass most.
		for (double d = 1; d <= SEAT_SEARCH; d++) {
			if (best - d >= edge + 1) distances.add(best - d);
			if (best + d <= most) distances.add(best + d);
		}

		// Distance is the outer loop, so a good distance beats staying centred. That is at most 7
		// distances times 5 side offsets.
		for (double d : distances) for (double s : SEAT_SIDES) {
			Vec3 at = from.add(dir.scale(d)).add(side.scale(s));
			// The height search covers both the boss's and the player's heights, plus SEAT_UP
			// above and SEAT_DOWN below.
			Vec3 ground = ground(level, at, Math.max(from.y, player.getY()) + SEAT_UP, Math.min(from.y, player.getY()) - SEAT_DOWN);

			if (ground == null) continue;

			// The line runs from one block above the spot to the boss's middle, roughly a
			// Pokemon's eye height.
			BlockHitResult hit = level.clip(new ClipContext(ground.add(0, 1, 0), middle,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));

			if (hit.getType() == HitResult.Type.MISS) return ground;
		}

		return null;
	}

	/** The highest surface at {@code at} between the two heights with room for a body above it. */
	@Nullable
	private static Vec3 ground(ServerLevel level, Vec3 at, double top, double bottom) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		// Searching goes top down, so the highest surface with headroom wins. y is the candidate
		// feet block.
		for (int y = Mth.floor(top); y >= Mth.floor(bottom); y--) {
			pos.set(Mth.floor(at.x), y - 1, Mth.floor(at.z));
			VoxelShape below = level.getBlockState(pos).getCollisionShape(level, pos);
			if (below.isEmpty()) continue;

			// The feet rest on the top of the block's actual collision shape. For example, a
			// bottom slab at 63 gives 63.5.
			Vec3 feet = new Vec3(at.x, (y - 1) + below.max(Direction.Axis.Y), at.z);
			// and a body's headroom
			AABB room = new AABB(feet.x - 0.6, feet.y + 0.01, feet.z - 0.6, feet.x + 0.6, feet.y + 1.8, feet.z + 0.6);

			if (level.noCollision(room)) return feet;
		}

		return null;
	}

	/** Turns the player's battling Pokemon to face the boss. */
	private static void face(ServerPlayer player, PokemonEntity boss) {
		PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
		if (battle == null) return;

		for (ActiveBattlePokemon active : battle.getActivePokemon()) {
			BattlePokemon pokemon = active.getBattlePokemon();
			if (pokemon == null || !(pokemon.getActor() instanceof PlayerBattleActor actor)
				|| !actor.getUuid().equals(player.getUUID())) continue;

			PokemonEntity out = pokemon.getEntity();
			if (out == null || out.isRemoved()) continue;

			// This is the same yaw formula as facing(), from the Pokemon toward the boss.
			float yaw = (float) (Mth.atan2(out.getX() - boss.getX(), boss.getZ() - out.getZ()) * Mth.RAD_TO_DEG);

			// Navigation is stopped so the Pokemon does not turn back toward a path target.
			out.getNavigation().stop();
			out.setYRot(yaw);
			out.setYBodyRot(yaw);
			out.setYHeadRot(yaw);
		}
	}

	/** The live minibosses and their fights. */
	private static final Map<PokemonEntity, Miniboss> MINIBOSSES = new IdentityHashMap<>();

	private static void tick() {
		// Openings run even when no miniboss is being tracked.
		if (!OPENINGS.isEmpty()) openings();
		if (MINIBOSSES.isEmpty()) return;

		for (Iterator<Map.Entry<PokemonEntity, Miniboss>> it = MINIBOSSES.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<PokemonEntity, Miniboss> entry = it.next();
			PokemonEntity entity = entry.getKey();
			Miniboss fight = entry.getValue();
			// A removed entity counts as having lost its Boss, and is dropped from tracking.
			Boss boss = entity.isRemoved() ? null : Bosses.of(entity);

			if (boss == null) {
				it.remove();
				continue;
			}

			if (!fight.beaten) {
				// The entity's own tickCount spreads the keep-apart checks of different minibosses
				// over different ticks.
				if (entity.tickCount % APART_EVERY == 0) keepApart(entity, boss);
				continue;
			}

			fight.ticks++;

			// A beaten miniboss stays while battles are on, up to the catch time (or GONE_LIMIT ticks), then goes.
			boolean fighting = !boss.battles().isEmpty();
			// Example: catchSeconds 30 gives 600 ticks. GONE_LIMIT 200 is 10 seconds at 20 ticks a
			// second.
			int limit = fight.catchable ? BossConfig.get().catchSeconds * 20 : GONE_LIMIT;
			// A beaten miniboss leaves as soon as its last battle ends, or when the limit passes
			// while battles go on.
			if (fighting && fight.ticks <= limit) continue;

			// Remaining battles are stopped before the entity is discarded.
			for (PokemonBattle battle : boss.battles()) battle.stop();

			if (!fight.catchable) vanish(entity, fight);

			entity.discard();
			it.remove();
		}
	}

	/** Keeps the battling players' Pokemon far enough from the Ultra Beast: moves a Pokemon that is too
	 *  close back out, or, where there is no ground for that, moves the Ultra Beast's home back instead. */
	private static void keepApart(PokemonEntity beast, Boss boss) {
		if (!(beast.level() instanceof ServerLevel level)) return;

		for (ServerPlayer player : boss.players()) {
			PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
			if (battle == null) continue;

			for (ActiveBattlePokemon active : battle.getActivePokemon()) {
				BattlePokemon pokemon = active.getBattlePokemon();
				if (pokemon == null || !(pokemon.getActor() instanceof PlayerBattleActor actor)
					|| !actor.getUuid().equals(player.getUUID())) continue;

				PokemonEntity out = pokemon.getEntity();
				if (out == null || out.isRemoved() || out.level() != level) continue;

				Vec3 away = new Vec3(out.getX() - beast.getX(), 0, out.getZ() - beast.getZ());
				double apart = away.length();
				// Example: sizes 1.875 and 0.625 with STAGE_GAP 4 give 6.0. The 0.25 slack means
				// only Pokemon nearer than 5.75 are moved.
				double want = size(beast.getBbWidth(), beast.getBbHeight()) + size(out.getBbWidth(), out.getBbHeight())
					+ STAGE_GAP - 0.5;
				if (apart >= want - 0.25) continue;

				// When the Pokemon stands on the beast, push toward the player. If she is there
				// too, use the beast's facing.
				if (apart < 0.05) away = new Vec3(player.getX() - beast.getX(), 0, player.getZ() - beast.getZ());
				if (away.lengthSqr() < 1.0E-4) away = Vec3.directionFromRotation(0, beast.getYRot()).multiply(1, 0, 1);
				Vec3 dir = away.normalize();

				Vec3 at = beast.position().add(dir.scale(want));
				Vec3 ground = ground(level, at.with(Direction.Axis.Y, out.getY()), out.getY() + SEAT_UP,
					out.getY() - SEAT_DOWN);
				if (ground == null) {
					// No ground out there: the Ultra Beast steps back instead, if it can.
					Vec3 back = beast.position().subtract(dir.scale(want - apart));
					Vec3 beastGround = ground(level, back, beast.getY() + SEAT_UP, beast.getY() - SEAT_DOWN);
					if (beastGround != null) {
						boss.moveHome(beastGround, (float) (Mth.atan2(beastGround.x - out.getX(), out.getZ() - beastGround.z)
							* Mth.RAD_TO_DEG));
						Wormholes.LOGGER.debug("[progression] {} stepped back from {}'s {} ({} blocks apart, wants {})",
							beast.getPokemon().getSpecies().getName(), player.getGameProfile().getName(),
							out.getPokemon().getSpecies().getName(), oneDecimal(apart), oneDecimal(want));
						continue;
					}
				}

				// With no ground for either, the Pokemon is still moved out at its current height.
				double y = ground != null ? ground.y : out.getY();
				float yaw = (float) (Mth.atan2(at.x - beast.getX(), beast.getZ() - at.z) * Mth.RAD_TO_DEG);
				out.getNavigation().stop();
				// Velocity is cleared so the Pokemon does not drift back after the move.
				out.setDeltaMovement(Vec3.ZERO);
				out.moveTo(at.x, y, at.z, yaw, out.getXRot());
				out.setYBodyRot(yaw);
				out.setYHeadRot(yaw);

				Wormholes.LOGGER.debug("[progression] {}'s {} was {} blocks from {}: moved back to {}",
					player.getGameProfile().getName(), out.getPokemon().getSpecies().getName(), oneDecimal(apart),
					beast.getPokemon().getSpecies().getName(), oneDecimal(want));
			}
		}
	}

	/** Portal particles where the miniboss was, and a message to the progression players who beat it. */
	private static void vanish(PokemonEntity entity, Miniboss fight) {
		if (!(entity.level() instanceof ServerLevel level)) return;

		level.sendParticles(ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() / 2f, entity.getZ(),
			60, entity.getBbWidth() / 2f, entity.getBbHeight() / 2f, entity.getBbWidth() / 2f, 0.4);

		for (UUID id : fight.beatenBy) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
			if (player != null && HwModes.playsProgression(player)) {
				player.sendSystemMessage(Component.translatable(KEY + "ultra_beast_escaped",
					entity.getPokemon().getSpecies().getTranslatedName()).withStyle(ChatFormatting.GRAY));
			}
		}
	}

	/** The rules for a miniboss fight: beating it counts for every player in it. */
	private static final class Miniboss implements Boss.Rules {
		final PokemonEntity entity;
		final String beast;
		final List<UUID> beatenBy = new ArrayList<>();
		boolean beaten;
		boolean catchable;
		int ticks;

		Miniboss(PokemonEntity entity, String beast) {
			this.entity = entity;
			this.beast = beast;
		}

		@Override
		public boolean defeated(Boss boss) {
			// beaten starts the countdown in tick(). catchable holds only if every player below
			// keeps it.
			beaten = true;
			catchable = true;

			// Catchable only if every winner plays progression, has beaten Necrozma and is on a counted trip.
			for (ServerPlayer player : boss.players()) {
				beatenBy.add(player.getUUID());
				// Each winner is recorded through beat(), which itself skips players outside
				// progression or off a counted trip.
				beat(player, beast);
				if (!HwModes.playsProgression(player) || !necrozmaBeaten(player) || !tripCounts(player)) {
					catchable = false;
				}
			}

			Wormholes.LOGGER.debug("[progression] miniboss {} beaten by {}: {}", beast, beatenBy,
				catchable ? "catch phase" : "it slips away");

			// When it is catchable, the battles are left running for the catch phase. Otherwise
			// they are all ended as wins here.
			if (catchable) return false;

			// No catch phase: end all battles as wins.
			boss.endAllAsWins();

			return true;
		}

		@Override
		public boolean saved() {
			return false;
		}
	}

	/** A battle waiting on its opening transition. */
	private static final class Opening {
		final ServerPlayer player;
		final PokemonEntity entity;
		final Boss boss;
		@Nullable
		final UUID lead;
		final boolean music;

		/** Where her Pokemon go out; null for Cobblemon's own spot. */
		@Nullable
		Vec3 seat;
		boolean joined;
		int ticks;

		Opening(ServerPlayer player, PokemonEntity entity, Boss boss, @Nullable UUID lead, boolean music) {
			this.player = player;
			this.entity = entity;
			this.boss = boss;
			this.lead = lead;
			this.music = music;
		}
	}

	/** Records that {@code player} beat this Ultra Beast, if she plays progression on a counted trip. */
	static void beat(ServerPlayer player, String beast) {
		if (!HwModes.playsProgression(player) || !tripCounts(player)) return;

		Progress progress = progress(player);
		// An already beaten beast changes nothing and sends no message.
		if (progress.beat(beast)) return;

		progress = progress.with(beast);
		save(player, progress);

		List<String> required = required();
		// Only required beasts are counted, so beaten post-game beasts never raise the count.
		long done = required.stream().filter(progress::beat).count();

		Wormholes.LOGGER.debug("[progression] {} beat {} ({} of {})", player.getGameProfile().getName(), beast, done, required.size());

		long left = required.size() - done;

		// Example: 7 required and 5 done gives arguments 5, 7 and 2. ".last" is used once none are
		// left.
		player.sendSystemMessage(Component.translatable(KEY + "ultra_beast_beaten" + (left > 0 ? "" : ".last"), done, required.size(), left).withStyle(ChatFormatting.GOLD));

		// "all_ultra_beasts" is shown only while Necrozma is still unbeaten.
		if (done >= required.size() && !progress.necrozma) tell(player, "all_ultra_beasts", ChatFormatting.GOLD);
	}

	/** Records a Necrozma win, if the trip counts and every required Ultra Beast is beaten. */
	public static void necrozmaDefeated(ServerPlayer player) {
		// Repeat wins are ignored once Necrozma is recorded.
		if (!HwModes.playsProgression(player) || progress(player).necrozma) return;

		// The trip is checked before the beasts, which decides which refusal she sees.
		if (!tripCounts(player)) {
			tell(player, "necrozma_not_counted.ride", ChatFormatting.GRAY);
			return;
		}

		if (!allUltraBeastsBeaten(player)) {
			tell(player, "necrozma_not_counted", ChatFormatting.GRAY);
			return;
		}

		save(player, progress(player).withNecrozma(true));

		Wormholes.LOGGER.debug("[progression] {} beat Necrozma", player.getGameProfile().getName());

		tell(player, "necrozma_beaten", ChatFormatting.GOLD);
	}

	/** Records a Hoopa win. */
	public static void hoopaDefeated(ServerPlayer player) {
		if (!HwModes.playsProgression(player) || progress(player).hoopa) return;

		save(player, progress(player).withHoopa(true));

		Wormholes.LOGGER.debug("[progression] {} beat Hoopa", player.getGameProfile().getName());

		tell(player, "hoopa_beaten", ChatFormatting.GOLD);
	}

	/**
	 * Whether {@code player} may keep a Hyperspace legendary: always outside progression, otherwise only
	 * once Hoopa is beaten.
	 */
	public static boolean hyperspaceLegendaryAllowed(@Nullable ServerPlayer player) {
		return !HwModes.playsProgression(player) || hoopaBeaten(player);
	}

	/** Tells the player a Hyperspace legendary is held back. */
	public static void hyperspaceLegendaryHeld(ServerPlayer player) {
		tell(player, "hyperspace_legendary_held", ChatFormatting.GRAY);
	}

	private static void tell(ServerPlayer player, String key, ChatFormatting color) {
		player.sendSystemMessage(Component.translatable(KEY + key).withStyle(color));
	}

	// ---------------------------------------------------------------- the data

	/**
	 * What one player has earned.
	 *
	 * @param ultraBeasts the beasts she has beaten, by plain species name
	 * @param necrozma whether she has beaten Necrozma
	 * @param hoopa whether she has beaten Hoopa
	 */
	public record Progress(List<String> ultraBeasts, boolean necrozma, boolean hoopa) {
		public static final Progress NONE = new Progress(List.of(), false, false);

		/**
		 * Every field is optional with a default, so records that lack a field still decode.
		 */
		public static final Codec<Progress> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.STRING.listOf().optionalFieldOf("ultra_beasts", List.of()).forGetter(Progress::ultraBeasts),
			Codec.BOOL.optionalFieldOf("necrozma", false).forGetter(Progress::necrozma),
			Codec.BOOL.optionalFieldOf("hoopa", false).forGetter(Progress::hoopa)
		).apply(i, Progress::new));

		public boolean beat(String beast) {
			return ultraBeasts.contains(beast);
		}

		Progress with(String beast) {
			// Never adds a duplicate. Lists are copied to immutable ones.
			if (beat(beast)) return this;

			List<String> out = new ArrayList<>(ultraBeasts);
			out.add(beast);

			return new Progress(List.copyOf(out), necrozma, hoopa);
		}

		Progress without(String beast) {
			List<String> out = new ArrayList<>(ultraBeasts);
			out.remove(beast);

			return new Progress(List.copyOf(out), necrozma, hoopa);
		}

		Progress withNecrozma(boolean beaten) {
			return new Progress(ultraBeasts, beaten, hoopa);
		}

		Progress withHoopa(boolean beaten) {
			return new Progress(ultraBeasts, necrozma, beaten);
		}
	}

	/** The Ultra Beasts on the road to Necrozma. */
	public static final Set<String> STORY_BEASTS = Set.of("nihilego", "buzzwole", "pheromosa",
		"xurkitree", "celesteela", "kartana", "guzzlord");

	/** Persistent-data flag of a Hyperspace legendary boss. */
	private static final String HYPERSPACE_BOSS = "hyperspace_boss";

	public static final Supplier<AttachmentType<Progress>> PROGRESS = Wormholes.attachment("progression", Progress.CODEC);

	/** The forced aspect a miniboss carries until it is caught or demoted. */
	public static final String MINIBOSS_ASPECT = "hyperspace_miniboss";

	/** The transition sent when a miniboss battle opens. */
	private static final BossTransitionPayload OPENING = new BossTransitionPayload(false, 8, 12, 16, 12, 0);

	/** Extra room between her Pokemon and the Ultra Beast beyond their sizes. */
	private static final double STAGE_GAP = 4;
	/** Minimum distance of the player behind her Pokemon, beyond its size. */
	private static final double BEHIND = 2;
	/** How much bigger than half their hitbox things look. */
	private static final double LOOKS = 1.25;
	private static final int SPREAD_STEPS = 6;
	/** Every how many ticks battling Pokemon are kept apart from a miniboss. */
	private static final int APART_EVERY = 5;
	/** Steps and limit of the Ultra Beast stepping back when spreading a stage. */
	private static final double BACK_STEP = 1;
	/**
	 * With BACK_STEP 1 this allows nine positions, 0 to 8 blocks back.
	 */
	private static final double BACK_MOST = 8;

	/** How far the player may be from the Ultra Beast when her opening ends. */
	private static final double OPENING_REACH = 48;

	/** Distance past the boss's edge, and the heights above and below searched for ground. */
	private static final double SEAT_GAP = 3, SEAT_UP = 3, SEAT_DOWN = 4;

	/** Sideways offsets tried for a seat, centre first. */
	private static final double[] SEAT_SIDES = {0, 1.5, -1.5, 3, -3};
	private static final int SEAT_SEARCH = 3;
	/** Every how many ticks her Pokemon are turned to the boss, and for how long after the opening. */
	private static final int FACE_EVERY = 5, FACE_TICKS = 60;

	/** The tag on a miniboss Pokemon, kept through saves. */
	static final String MINIBOSS_TAG = "hyperspace_wormholes.miniboss";
}
