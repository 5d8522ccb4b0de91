package dev.alrarex.usum.battle;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/*
 * A boss faces its fight. While its battle runs it is turned, a little each
 * server tick, to look at what it is striking or, failing that, at the centre
 * of the Pokemon on the other side.
 */
public final class BattleSpacing {

	// marks -- entity tags read off the Pokemon entities.
	private static final String NECROZMA_BOSS = "hyperspace_wormholes.necrozma_boss";
	private static final String BOSS = "hyperspace_wormholes.boss";
	private static final String STAYS_PUT = "hyperspace_wormholes.stays_put";

	/** How fast a boss turns to its fight, in degrees a tick. */
	private static final float TURN_SPEED = 14F;

	/** The battles started and not yet ended. */
	private static final List<PokemonBattle> BATTLES = new ArrayList<>();

	/**
	 * The wormholes side's read of which entity a boss is striking, by plain
	 * reflection so this add-on needs no build dependency on it. Resolved once;
	 * absent, the boss faces the other side instead.
	 */
	@Nullable
	private static Method targetMethod;
	private static boolean targetLooked;

	public static void init(IEventBus modBus) {
		CobblemonEvents.BATTLE_STARTED_POST.subscribe(Priority.NORMAL, event -> {
			// Kotlin listeners must return Unit. Only battles that start after init are tracked,
			// and each is added once.
			BATTLES.add(event.getBattle());
			return Unit.INSTANCE;
		});
		NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> tick());
	}

	private static void tick() {
		// Ended battles are dropped before facing, so a boss stops turning on the tick its battle
		// ends.
		BATTLES.removeIf(PokemonBattle::getEnded);
		faceBosses();
	}

	private static boolean boss(PokemonEntity entity) {
		return entity.getTags().contains(BOSS);
	}

	private static boolean pinned(PokemonEntity entity) {
		Set<String> tags = entity.getTags();
		return tags.contains(NECROZMA_BOSS) || tags.contains(STAYS_PUT);
	}

	private static boolean busy(PokemonEntity entity) {
		// A boss carrying or riding something is not turned.
		return entity.isVehicle() || entity.isPassenger();
	}

	/**
	 * Turns each boss in a running battle to face what it is fighting.
	 *
	 * If the wormholes side names what the boss is striking, the boss faces
	 * that. Otherwise it faces the centre of the Pokemon on the other side of
	 * its battle in its own level.
	 */
	private static void faceBosses() {
		// boss -> the Pokemon on the other side of its battles, rebuilt each tick.
		Map<PokemonEntity, List<PokemonEntity>> foes = new HashMap<>();

		for (PokemonBattle battle : BATTLES) {
			List<PokemonEntity> one = onField(battle.getSide1());
			List<PokemonEntity> two = onField(battle.getSide2());
			for (PokemonEntity entity : one) {
				if (boss(entity)) {
					// A boss in more than one battle gathers foes from each of them. Repeats are
					// filtered below.
					foes.computeIfAbsent(entity, e -> new ArrayList<>()).addAll(two);
				}
			}
			for (PokemonEntity entity : two) {
				if (boss(entity)) {
					foes.computeIfAbsent(entity, e -> new ArrayList<>()).addAll(one);
				}
			}
		}

		for (Map.Entry<PokemonEntity, List<PokemonEntity>> entry : foes.entrySet()) {
			PokemonEntity boss = entry.getKey();

			List<PokemonEntity> around = new ArrayList<>();
			for (PokemonEntity foe : entry.getValue()) {
				// Only foes in the boss's own level count. The contains check drops a foe reached
				// through two battles, so it is not weighted twice.
				if (foe.level() == boss.level() && !around.contains(foe)) {
					around.add(foe);
				}
			}
			// centre() must never get an empty list. 1D / 0 is Infinity, and scaling the zero sum
			// by it gives a NaN position.
			if (around.isEmpty()) {
				continue;
			}

			// What the boss is striking, if the wormholes side says --
			// otherwise the centre of what it is fighting.
			Entity target = bossTarget(boss);
			// A target in another level is ignored, and the boss falls back to the centre.
			face(boss, target != null && target.level() == boss.level()
					? target.position() : centre(around));
		}
	}

	/**
	 * The entity the wormholes side reports the boss as striking right now, or
	 * {@code null} when nothing is singled out or that method is not there. The
	 * static method is looked up by name once, on the first call.
	 */
	@Nullable
	private static Entity bossTarget(PokemonEntity boss) {
		// The flag is set before the lookup, so a failed lookup is not retried every tick.
		if (!targetLooked) {
			targetLooked = true;
			try {
				targetMethod = Class.forName("dev.alrarex.wormholes.boss.Bosses")
						.getMethod("target", Entity.class);
			} catch (ReflectiveOperationException | LinkageError ignored) {
				targetMethod = null; // wormholes side absent: face the other side instead.
			}
		}
		if (targetMethod == null) {
			return null;
		}
		try {
			// The receiver is null because the method is static. A non-Entity result or a removed
			// entity counts as no target. A throw inside the method arrives wrapped as an
			// InvocationTargetException.
			return targetMethod.invoke(null, boss) instanceof Entity target && !target.isRemoved() ? target : null;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
	}

	/** The Pokemon entities in the active slots on one side that are out in the world. */
	private static List<PokemonEntity> onField(BattleSide side) {
		List<PokemonEntity> out = new ArrayList<>();
		for (BattleActor actor : side.getActors()) {
			for (ActiveBattlePokemon active : actor.getActivePokemon()) {
				BattlePokemon pokemon = active.getBattlePokemon();
				// A slot can hold no Pokemon, or one with no entity out in the world. Both are
				// skipped.
				PokemonEntity entity = pokemon == null ? null : pokemon.getEntity();
				if (entity != null && !entity.isRemoved()) {
					out.add(entity);
				}
			}
		}
		return out;
	}

	private static Vec3 centre(List<PokemonEntity> side) {
		Vec3 sum = Vec3.ZERO;
		for (PokemonEntity entity : side) {
			sum = sum.add(entity.position());
		}
		// Two foes at x 0 and x 4 give a centre at x 2. Height is averaged too, but face() reads
		// only x and z.
		return sum.scale(1D / side.size());
	}

	private static void face(PokemonEntity entity, Vec3 at) {
		// Pinned covers the Necrozma boss tag as well as the stays-put tag.
		if (busy(entity) || pinned(entity)) {
			return;
		}
		double dx = at.x - entity.getX();
		double dz = at.z - entity.getZ();
		// This is a horizontal distance under 0.01 blocks. atan2 of near-zero offsets would swing
		// the heading at random.
		if (dx * dx + dz * dz < 1.0E-4) {
			return; // already on top of what it faces; keep the old heading.
		}
		// Minecraft's yaw 0 faces +Z, a quarter turn from the atan2 angle; yaw -90 faces +X.
		float wanted = (float) (Mth.atan2(dz, dx) * (180F / (float) Math.PI)) - 90F;
		// This takes the shorter way round, at most 14 degrees a tick, so a half turn takes 13
		// ticks.
		float yaw = Mth.approachDegrees(entity.getYRot(), wanted, TURN_SPEED);
		entity.setYRot(yaw);
		// body and head are turned with it.
		entity.setYBodyRot(yaw);
		entity.setYHeadRot(yaw);
	}
}
