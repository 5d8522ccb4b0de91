package dev.alrarex.wormholes.trainers.rct;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.math.Transformation;

import dev.alrarex.hyperspace.Money;
import dev.alrarex.hyperspace.mixin.DisplayAccessor;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.mixin.TextDisplayAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Trainers laid out from zone trainer files around the players standing near them.
 *
 * <p>Each person is spawned as a Cobblemon {@link NPCEntity} of the class its file names. A person
 * with a trainer team watches the direction it faces, notices a player in its sight, walks up,
 * speaks and starts a battle through {@link RctZoneTrainers}; a person without one only talks
 * when used.
 */
public final class TrainerPosts {
	/**
	 * Put on every trainer and mark so onLoad can tell this class's entities apart and discard the
	 * ones no post owns.
	 */
	static final String TAG = "hyperspace_wormholes.zone_trainer";

	/** How close a player must be to a point before that point spawns a trainer. */
	private static final double SPAWN_RANGE = 64;
	/** How far every player must be from a trainer's home before the trainer is removed. */
	private static final double DESPAWN_RANGE = 96;
	/**
	 * 0.16 blocks per tick is 3.2 blocks a second.
	 */
	private static final double STEP = 0.16; // blocks per tick
	private static final double KEEP = 1.6; // blocks a trainer stops short of the player
	/** So a trainer's sight is never narrower than this, however the file scales it. */
	private static final double MIN_HALF_WIDTH = 1;
	/**
	 * 24 ticks, 1.2 s, with the mark shown and the player held before the trainer starts walking.
	 */
	private static final int NOTICE_TICKS = 24;
	/**
	 * The walk gives up after 160 ticks, up to 25.6 blocks at STEP, and the trainer talks from
	 * wherever it stands.
	 */
	private static final int WALK_LIMIT = 160;
	private static final int TALK_TICKS = 40;
	/**
	 * 200 ticks, 10 s, of rest after a lost battle or a battle that could not start.
	 */
	private static final int RETRY_TICKS = 200;
	/** How long to wait on a battle that is gone without an end event, and how long the player then rests. */
	private static final int LOST_BATTLE_TICKS = 200;
	/**
	 * Degrees per tick a trainer turns while watching, noticing, talking or battling.
	 */
	private static final float TURN = 20f;

	/**
	 * The usual run is WATCH, NOTICE, WALK, TALK, BATTLE, RETURN, then WATCH again. back() jumps
	 * to RETURN from any stage.
	 */
	private enum Stage { WATCH, NOTICE, WALK, TALK, BATTLE, RETURN }

	private static final class Post {
		final ZoneTrainerFile file;
		final ZoneTrainerFile.Person person;
		final Vec3 home;
		final float yaw;
		final NPCEntity entity;
		Stage stage = Stage.WATCH;
		/**
		 * Counts down in NOTICE, WALK and TALK. In BATTLE it counts up the ticks the battle has
		 * been missing from the registry.
		 */
		int timer;
		@Nullable UUID player;
		/** Where the player is held while the trainer comes over and talks. */
		@Nullable Vec3 lock;
		@Nullable UUID battle;
		/** A little {@code !} over the trainer while it notices a player. */
		@Nullable Display.TextDisplay mark;

		Post(ZoneTrainerFile file, ZoneTrainerFile.Person person, Vec3 home, NPCEntity entity) {
			this.file = file;
			this.person = person;
			this.home = home;
			this.yaw = ZoneTrainerFile.yaw(person);
			this.entity = entity;
		}

		/** The key a win against this person is remembered by, independent of where the layout put it. */
		String beatenKey() { return file.dimension().location() + "|" + RctZoneTrainers.trainerId(file, person); }
	}

	/** One slot per trainer and position, holding that copy's trainer. */
	private static final Map<String, Post> POSTS = new HashMap<>();
	/** Which post each player is currently engaged with. */
	private static final Map<UUID, Post> ENGAGED = new HashMap<>();
	/** Beaten persons, per player, by beatenKey. */
	private static final Map<UUID, Set<String>> BEATEN = new HashMap<>();
	/** When a player may be challenged again, by game time. */
	private static final Map<UUID, Long> RESTING = new HashMap<>();
	/** Trainer classes that are not registered, logged once rather than every cycle. */
	private static final Set<ResourceLocation> MISSING = new HashSet<>();

	private TrainerPosts() {}

	/** Places and removes posts once a second, and steps every post each tick. */
	static void tick(MinecraftServer server, List<ZoneTrainerFile> files) {
		// All timing, including RESTING, uses overworld game time, so the clock is the same in
		// every dimension.
		long now = server.overworld().getGameTime();

		// Placing and despawning run once every 20 ticks. Stepping runs every tick.
		if (now % 20 == 0) place(server, files);

		Iterator<Post> posts = POSTS.values().iterator();
		while (posts.hasNext()) {
			Post post = posts.next();
			if (post.entity.isRemoved()) {
				// A death, an unload or anything else took the entity. Forget the post so a
				// later cycle can make a fresh one.
				release(post);
				unmark(post);
				posts.remove();
				continue;
			}
			step(server, post, now);
		}
	}

	private static void place(MinecraftServer server, List<ZoneTrainerFile> files) {
		for (ZoneTrainerFile file : files) {
			ServerLevel level = server.getLevel(file.dimension());
			if (level == null || level.players().isEmpty()) continue;

			for (ZoneTrainerFile.Person person : file.people()) {
				Vec3 base = file.world(person);

				for (ServerPlayer player : level.players()) {
					if (player.isSpectator()) continue;

					// With a repeating layout, each player gets the copy of this person nearest to
					// them.
					Vec3 home = base.add(file.copyNear(base, player.getX(), player.getZ()));
					// Horizontal distance only, so height never blocks a spawn.
					if (flat(player.position(), home) > SPAWN_RANGE) continue;

					// Keyed by trainer and block position, so each copy of the layout is
					// spawned once however many players stand near it.
					String key = RctZoneTrainers.trainerId(file, person) + "@"
						+ Mth.floor(home.x) + "," + Mth.floor(home.z);
					// Never spawns into an unloaded chunk.
					if (POSTS.containsKey(key) || !level.isLoaded(BlockPos.containing(home))) continue;

					spawn(level, file, person, home, key);
				}
			}
		}

		// Idle or returning trainers with no player within DESPAWN_RANGE of their home are removed.
		Iterator<Post> posts = POSTS.values().iterator();
		while (posts.hasNext()) {
			Post post = posts.next();
			// Engaged or battling trainers are never despawned mid-encounter.
			if (post.stage != Stage.WATCH && post.stage != Stage.RETURN) continue;

			boolean near = false;
			// Only players in the trainer's own level keep it alive.
			for (ServerPlayer player : ((ServerLevel) post.entity.level()).players()) {
				if (!player.isSpectator() && flat(player.position(), post.home) <= DESPAWN_RANGE) {
					near = true;
				}
			}
			if (near) continue;

			release(post);
			unmark(post);
			post.entity.discard();
			posts.remove();
		}
	}

	/** Stands a trainer up as an NPC of its class, ready to be watched and spoken to. */
	private static void spawn(ServerLevel level, ZoneTrainerFile file, ZoneTrainerFile.Person person, Vec3 home, String key) {
		NPCClass type = NPCClasses.getByIdentifier(person.npc());
		// No post is recorded here, so the next cycle looks the class up again.
		if (type == null) {
			// Warn once per missing class; later cycles try again.
			if (MISSING.add(person.npc())) {
				Wormholes.LOGGER.warn("No Cobblemon NPC class {} for zone trainer {}", person.npc(), person.id());
			}
			return;
		}

		NPCEntity npc = new NPCEntity(level);
		npc.setNpc(type);

		// Posts move and turn only as this class moves them, so the NPC's own behaviours are cleared.
		npc.setBehavioursAreCustom(true);
		npc.getBehaviours().clear();

		float yaw = ZoneTrainerFile.yaw(person);
		// The post's home is this grounded point, so RETURN and despawn checks use the floor
		// height, not the file's height.
		Vec3 stand = new Vec3(home.x, standY(level, home.x, home.z, home.y), home.z);
		npc.moveTo(stand.x, stand.y, stand.z, yaw, 0);
		// battles() is checked first, so a person without a trainer is never dereferenced. The NPC
		// takes the first team member's level, or 1.
		npc.initialize(person.battles() && !person.trainer().getTeam().isEmpty()
			? person.trainer().getTeam().get(0).getLevel() : 1);

		// Snap body and head to the post's facing at once.
		face(npc, yaw, 360);

		npc.setPersistenceRequired();
		npc.addTag(TAG);
		// The tag lets onLoad discard trainers saved by an earlier run that no post owns.

		POSTS.put(key, new Post(file, person, stand, npc));
		level.addFreshEntity(npc);
	}

	private static void step(MinecraftServer server, Post post, long now) {
		NPCEntity npc = post.entity;
		ServerLevel level = (ServerLevel) npc.level();
		ServerPlayer player = post.player == null ? null : server.getPlayerList().getPlayer(post.player);

		// In these stages the player must exist. Past this check, player is non-null for NOTICE,
		// WALK and TALK.
		boolean held = post.stage == Stage.NOTICE || post.stage == Stage.WALK || post.stage == Stage.TALK;
		if (held && (player == null || player.level() != level || player.isSpectator()
			|| BattleRegistry.getBattleByParticipatingPlayer(player) != null)) {
			// The player left, is spectating or is already in a battle. Let them go, and take
			// the trainer home rather than leaving it planted at the end of a chase.
			back(post);
			return;
		}

		switch (post.stage) {
			case WATCH -> {
				face(npc, post.yaw, TURN);
				// Sight is checked every fourth tick.
				if (post.person.battles() && now % 4 == 0) {
					ServerPlayer seen = spotted(level, post, now);
					if (seen != null) notice(post, seen);
				}
			}
			case NOTICE -> {
				hold(player, post);
				face(npc, towards(npc.position(), player.position()), TURN);
				if (post.mark != null) {
					// Keeps the mark 0.7 blocks above the head as the trainer turns.
					post.mark.setPos(npc.getX(), npc.getY() + npc.getBbHeight() + 0.7, npc.getZ());
				}
				if (--post.timer <= 0) {
					unmark(post);
					post.stage = Stage.WALK;
					post.timer = WALK_LIMIT;
				}
			}
			case WALK -> {
				hold(player, post);
				Vec3 to = player.position().subtract(npc.position()).multiply(1, 0, 1);
				// Aims KEEP blocks short of the player along the line between them. For example, 5
				// blocks apart gives a target 3.4 blocks ahead. Within KEEP, it stays put.
				Vec3 target = to.length() <= KEEP ? npc.position() : player.position().subtract(to.normalize().scale(KEEP));
				// The trainer talks when it arrives, when it is blocked, or when WALK_LIMIT runs
				// out.
				if (walk(level, npc, target) || --post.timer <= 0) talk(post, player);
			}
			case TALK -> {
				hold(player, post);
				face(npc, towards(npc.position(), player.position()), TURN);
				if (--post.timer <= 0) begin(post, player, now);
			}
			case BATTLE -> {
				if (player != null && player.level() == level) {
					face(npc, towards(npc.position(), player.position()), TURN);
				}
				// Without a battle, or once the battle has been gone for LOST_BATTLE_TICKS
				// without an end event, the player rests and the trainer goes home.
				if (post.battle == null || (BattleRegistry.getBattle(post.battle) == null
					&& ++post.timer > LOST_BATTLE_TICKS)) {
					// The rest here is LOST_BATTLE_TICKS, not RETRY_TICKS.
					if (player != null) RESTING.put(player.getUUID(), now + LOST_BATTLE_TICKS);
					back(post);
				}
			}
			case RETURN -> {
				// walk also returns true when blocked. The trainer is then placed straight at
				// home, so a blocked return still ends at the post.
				if (walk(level, npc, post.home)) {
					npc.setPos(post.home.x, standY(level, post.home.x, post.home.z, npc.getY()), post.home.z);
					post.stage = Stage.WATCH;
				}
			}
		}
	}

	/** A player this trainer can see and wants to fight, else null. */
	private static @Nullable ServerPlayer spotted(ServerLevel level, Post post, long now) {
		NPCEntity npc = post.entity;
		// Minecraft yaw 0 faces +Z, so the forward vector is (-sin, cos). For example, yaw 90
		// gives (-1, 0), which faces -X.
		float yaw = post.yaw * Mth.DEG_TO_RAD;
		double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
		// The file's range is in zone units. The trainer's own width is added on top.
		double range = post.file.blocks(post.person.sightRange()) + npc.getBbWidth();
		double half = Math.max(post.file.blocks(post.person.sightHalfWidth()), MIN_HALF_WIDTH);

		for (ServerPlayer player : level.players()) {
			if (!ready(player, post, now)) continue;

			Vec3 rel = player.position().subtract(npc.position());
			// Players more than 2.5 blocks above or below are never seen.
			if (Math.abs(rel.y) > 2.5) continue;

			// along is the distance straight ahead and side the distance to either side. Together
			// they give a rectangle in front, widened by half the player's width.
			double along = rel.x * fx + rel.z * fz;
			double side = Math.abs(rel.x * fz - rel.z * fx);
			if (along <= 0) continue;
			if (along > range + player.getBbWidth() / 2) continue;
			if (side > half + player.getBbWidth() / 2) continue;

			// The first player, in level order, who passes every test is taken.
			if (npc.hasLineOfSight(player)) return player;
		}
		return null;
	}

	private static boolean ready(ServerPlayer player, Post post, long now) {
		if (player.isSpectator() || !player.isAlive() || player.isPassenger() || player.isSleeping()) return false;

		Post held = ENGAGED.get(player.getUUID());
		if (held != null && held != post) return false;
		// Absent from RESTING means the player is not resting.
		if (RESTING.getOrDefault(player.getUUID(), 0L) > now) return false;

		// A person is fought once, whichever of a zone's copies of it a player meets.
		if (BEATEN.getOrDefault(player.getUUID(), Set.of()).contains(post.beatenKey())) return false;

		if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) return false;
		boolean fit = false;
		// An empty party, or one where every member has fainted, can't be challenged.
		for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
			if (!pokemon.isFainted()) fit = true;
		}
		return fit;
	}

	private static void notice(Post post, ServerPlayer player) {
		engage(post, player);
		post.stage = Stage.NOTICE;
		post.timer = NOTICE_TICKS;

		ServerLevel level = (ServerLevel) post.entity.level();
		Display.TextDisplay mark = EntityType.TEXT_DISPLAY.create(level);
		// Without a display entity the notice still goes ahead, just with no mark.
		if (mark == null) return;
		((TextDisplayAccessor) mark).hyperspace_wormholes$setText(Component.literal("!").withStyle(ChatFormatting.BOLD));
		// Always turned toward whoever looks at it.
		((DisplayAccessor) mark).hyperspace_wormholes$setBillboard(Display.BillboardConstraints.CENTER);
		((DisplayAccessor) mark).hyperspace_wormholes$setTransformation(new Transformation(null, null, new Vector3f(1.6f), null));
		mark.moveTo(post.entity.getX(), post.entity.getY() + post.entity.getBbHeight() + 0.7, post.entity.getZ());
		mark.addTag(TAG);
		post.mark = mark;
		level.addFreshEntity(mark);
	}

	/** Takes this player out of every other trainer's reach until this one is done with them. */
	private static void engage(Post post, ServerPlayer player) {
		post.player = player.getUUID();
		// The player is held where they stood when noticed.
		post.lock = player.position();
		ENGAGED.put(player.getUUID(), post);
	}

	private static void talk(Post post, ServerPlayer player) {
		post.stage = Stage.TALK;
		post.timer = TALK_TICKS;

		// Turn the player to look the trainer in the eyes.
		Vec3 eyes = player.getEyePosition();
		Vec3 at = post.entity.getEyePosition();
		float yaw = towards(player.position(), post.entity.position());
		// Negated because Minecraft pitch is positive looking down. For example, trainer eyes 1
		// block higher and 2 blocks away give atan2(1, 2) = 26.6°, so pitch is -26.6.
		float pitch = (float) -(Mth.atan2(at.y - eyes.y, flat(eyes, at)) * Mth.RAD_TO_DEG);

		Vec3 lock = post.lock == null ? player.position() : post.lock;
		player.connection.teleport(lock.x, lock.y, lock.z, yaw, pitch);

		say(player, post, post.person.lines().before());
	}

	private static void begin(Post post, ServerPlayer player, long now) {
		// Readiness is checked again, since party, rest or another battle may have changed during
		// the walk and talk.
		if (!ready(player, post, now)) {
			back(post);
			return;
		}
		// The hold is lifted so the player can move during the battle.
		post.lock = null;

		UUID battle = RctZoneTrainers.start(player, post.file, post.person, post.entity);
		if (battle == null) {
			RESTING.put(player.getUUID(), now + RETRY_TICKS);
			back(post);
			return;
		}

		post.battle = battle;
		post.stage = Stage.BATTLE;
		// From here the timer counts the ticks the battle is missing.
		post.timer = 0;
	}

	/** Handles the end of a battle one of these posts started. */
	static void onBattleEnded(UUID battle, boolean playerWon) {
		for (Post post : POSTS.values()) {
			if (!battle.equals(post.battle)) continue;

			// Without a server there is no player, so nothing is recorded and no rest is given.
			MinecraftServer server = post.entity.getServer();
			ServerPlayer player = post.player == null || server == null ? null
				: server.getPlayerList().getPlayer(post.player);

			if (player != null && playerWon) {
				BEATEN.computeIfAbsent(player.getUUID(), key -> new HashSet<>()).add(post.beatenKey());
				say(player, post, post.person.lines().defeat());

				// A reward of 0 or less pays nothing.
				if (post.person.reward() > 0) {
					Money.give(player, post.person.reward());
				}
			} else if (player != null && server != null) {
				// After a loss the player rests before being challenged again.
				RESTING.put(player.getUUID(), server.overworld().getGameTime() + RETRY_TICKS);
			}

			back(post);
		}
	}

	private static void back(Post post) {
		release(post);
		unmark(post);
		post.stage = Stage.RETURN;
	}

	private static void release(Post post) {
		// Removes only this post's own entry, never another post's claim on the same player.
		if (post.player != null && ENGAGED.get(post.player) == post) ENGAGED.remove(post.player);
		post.player = null;
		post.lock = null;
		// Clearing battle means a later end event for it matches no post.
		post.battle = null;
	}

	private static void unmark(Post post) {
		if (post.mark != null) post.mark.discard();
		post.mark = null;
	}

	/** Stands the player still while they are spoken to. */
	private static void hold(ServerPlayer player, Post post) {
		if (post.lock == null) return;
		player.setDeltaMovement(Vec3.ZERO);
		// 0.01 squared is 0.1 blocks. Small drift is tolerated, so the player isn't teleported
		// every tick. Their rotation is kept.
		if (player.position().distanceToSqr(post.lock) > 0.01) {
			player.connection.teleport(post.lock.x, post.lock.y, post.lock.z, player.getYRot(), player.getXRot());
		}
	}

	/** Steps toward a point, settling it on the ground. Returns true once there or blocked. */
	private static boolean walk(ServerLevel level, NPCEntity npc, Vec3 target) {
		Vec3 at = npc.position();
		double dx = target.x - at.x, dz = target.z - at.z;
		double across = Math.sqrt(dx * dx + dz * dz);
		// Within 0.05 blocks counts as arrived.
		if (across < 0.05) return true;

		double step = Math.min(STEP, across);
		double x = at.x + dx / across * step;
		double z = at.z + dz / across * step;
		// The floor is searched from the trainer's current height at the new column.
		double y = standY(level, x, z, at.y);

		// A rise of more than a block cannot be climbed; stop here as if arrived.
		if (y - at.y > 1.05) return true;

		npc.setPos(x, y, z);
		face(npc, towards(at, target), 40);
		// True on the step that reaches the target.
		return across <= STEP;
	}

	/** A player using a trainer: talk, an after-defeat line, or a challenge when it is idle. */
	static void onUse(ServerPlayer player, Entity entity) {
		Post post = of(entity);
		if (post == null) return;
		if (!post.person.battles()) { say(player, post, post.person.lines().talk()); return; }
		if (BEATEN.getOrDefault(player.getUUID(), Set.of()).contains(post.beatenKey())) {
			say(player, post, post.person.lines().after());
			return;
		}
		// An idle trainer can be challenged by speaking to it.
		MinecraftServer server = player.getServer();
		// Speaking to the trainer skips NOTICE and WALK and goes straight to TALK. engage() holds
		// the player where they stand.
		if (server != null && post.stage == Stage.WATCH && ready(player, post, server.overworld().getGameTime())) {
			engage(post, player);
			talk(post, player);
		}
	}

	private static void say(ServerPlayer player, Post post, @Nullable String line) {
		// A missing or empty line sends nothing.
		if (line == null || line.isEmpty()) return;

		Component name = post.person.battles() ? post.person.trainer().getName().getComponent() : post.entity.getName();
		player.sendSystemMessage(Component.empty()
			.append(name.copy().withStyle(ChatFormatting.GOLD)).append(": ")
			.append(line.replace("\n", " ")));
	}

	/** Whether this entity is a trainer placed by these posts. */
	static boolean isPost(Entity entity) {
		return entity.getTags().contains(TAG) && of(entity) != null;
	}

	private static @Nullable Post of(Entity entity) {
		for (Post post : POSTS.values()) {
			if (post.entity == entity) return post;
		}
		return null;
	}

	/**
	 * Discards a loading entity carrying the tag when no current post owns it as its trainer
	 * or its mark, such as one saved by an earlier run.
	 */
	static void onLoad(Entity entity, ServerLevel level) {
		if (!entity.getTags().contains(TAG)) return;
		for (Post post : POSTS.values()) {
			if (post.entity == entity || post.mark == entity) return;
		}
		entity.discard();
	}

	/** Removes every post; with {@code everything}, also forgets wins, rests and missing classes. */
	static void clear(boolean everything) {
		for (Post post : POSTS.values()) {
			unmark(post);
			post.entity.discard();
		}
		POSTS.clear();
		ENGAGED.clear();

		if (!everything) return;
		// Without everything, wins and rests survive the cleared posts.
		BEATEN.clear();
		RESTING.clear();
		MISSING.clear();
	}

	/** Turns the NPC toward {@code yaw} by at most {@code most} degrees. */
	private static void face(NPCEntity npc, float yaw, float most) {
		// approachDegrees takes the short way round. For example, 350 toward 10 with most 20 gives
		// 370, the same facing as 10.
		float turned = Mth.approachDegrees(npc.getYRot(), yaw, most);
		npc.setYRot(turned);
		npc.setYHeadRot(turned);
		npc.setYBodyRot(turned);
	}

	/**
	 * A player leaving a level: a trainer engaged with them outside a battle goes home, and
	 * their wins against trainers of that level are forgotten.
	 */
	static void onLeave(ServerPlayer player, ServerLevel from) {
		Post post = ENGAGED.get(player.getUUID());
		// A trainer in battle is left for onBattleEnded to send home.
		if (post != null && post.stage != Stage.BATTLE) back(post);

		// Matches the dimension| start of beatenKey, so wins in other dimensions are kept.
		String prefix = from.dimension().location() + "|";
		Set<String> beaten = BEATEN.get(player.getUUID());
		if (beaten != null) {
			beaten.removeIf(key -> key.startsWith(prefix));
			if (beaten.isEmpty()) BEATEN.remove(player.getUUID());
		}
	}

	/** Sends home the trainer a disconnecting player was engaged with. */
	static void onDisconnect(ServerPlayer player) {
		Post post = ENGAGED.get(player.getUUID());
		if (post != null) back(post);
	}

	/** The yaw that looks from one point toward another. */
	private static float towards(Vec3 from, Vec3 to) {
		// Subtracting 90 turns atan2's angle into Minecraft yaw. For example, a point at +X gives
		// -90, which faces +X.
		return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * Mth.RAD_TO_DEG) - 90;
	}

	private static double flat(Vec3 a, Vec3 b) {
		return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.z - b.z) * (a.z - b.z));
	}

	/**
	 * The top of the first solid block with two open blocks above it, searched downward from
	 * three blocks above {@code above} through thirteen blocks. Returns {@code above} where no
	 * such floor is found.
	 */
	static double standY(Level level, double x, double z, double above) {
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		// The search starts three blocks above and covers 13 blocks, down to top - 12.
		int top = Mth.floor(above) + 3;

		for (int y = top; y >= top - 12; y--) {
			cursor.set(Mth.floor(x), y, Mth.floor(z));
			VoxelShape shape = level.getBlockState(cursor).getCollisionShape(level, cursor);
			if (shape.isEmpty()) continue;

			// Returns the top of the collision shape. For example, a bottom slab at y gives y +
			// 0.5.
			if (open(level, cursor.above()) && open(level, cursor.above(2))) return y + shape.max(Direction.Axis.Y);
		}
		return above;
	}

	private static boolean open(Level level, BlockPos pos) {
		return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
	}
}
