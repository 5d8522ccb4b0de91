package dev.alrarex.usum.client;

import com.bedrockk.molang.runtime.value.DoubleValue;
import com.cobblemon.mod.common.client.particle.ParticleStorm;
import com.cobblemon.mod.common.client.render.MatrixWrapper;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.entity.PosableEntity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Diagnostic for VFX hit alignment. Every time a horizons_movefx particle
 * storm spawns, the numbers needed to reason about it are logged: the emitter
 * position, which entity the effect spawned on and its box, and the aim point
 * with the nearest living entity to it.
 *
 * Off unless -Dhorizons_movefx.hitcheck=true at launch.
 */
public final class HitCheck {

	private static final Logger LOG = LoggerFactory.getLogger("horizons_movefx");
	/**
	 * The property is read once, at class load. Setting it later has no effect.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("horizons_movefx.hitcheck");

	/**
	 * Every locator injected, so {@link #ensureBodyLocators} recognises its own
	 * work and never overwrites a locator the model declared. A weak set, so a
	 * dropped locator is not kept alive.
	 */
	private static final Set<MatrixWrapper> MADE = Collections.newSetFromMap(new WeakHashMap<>());

	/** The conventional body locators a rig can lack, placed up the body. */
	private static final List<String> BODY = List.of("middle", "target");

	private HitCheck() {}

	/**
	 * Make the conventional body locators ({@code middle}, {@code target}) exist
	 * on this entity, derived from its root locator and hitbox, for effects that
	 * aim at them on a model that does not declare them.
	 *
	 * Where the model declares its own locators this touches nothing; the ones
	 * injected here are placed again on every call.
	 */
	public static void ensureBodyLocators(final Entity entity) {
		// Only a posable entity whose delegate is a PosableState has locator states to fill.
		if (!(entity instanceof final PosableEntity posable)
				|| !(posable.getDelegate() instanceof final PosableState state)) {
			return;
		}
		final Map<String, MatrixWrapper> states = state.getLocatorStates();
		final MatrixWrapper root = states.get("root");
		if (root == null) {
			return;
		}
		// MC entities sit at the feet: the entity centre is about half the hitbox
		// height up from the root.
		final MatrixWrapper head = states.get("head");
		for (final String name : BODY) {
			final MatrixWrapper have = states.get(name);
			// Leave a locator the model itself declared; only fill an absence or
			// refresh one of our own.
			if (have != null && !MADE.contains(have)) {
				continue;
			}
			final Matrix4f matrix = new Matrix4f(root.getMatrix());
			final Vector3f at = matrix.getTranslation(new Vector3f());
			// Root at y 0 with a hitbox 2 high puts the locator at y 1.
			float y = at.y + entity.getBbHeight() / 2F;
			if (head != null && !MADE.contains(head)) {
				// Raise the height to no lower than a little under the head, for a
				// rig whose head sits far above its hitbox middle.
				y = Math.max(y, head.getMatrix().getTranslation(new Vector3f()).y - 0.35F * entity.getBbHeight());
			}
			matrix.setTranslation(at.x, y, at.z);
			// An injected wrapper is updated in place, so its map entry and its membership in MADE
			// stay valid.
			final MatrixWrapper made = have != null ? have : new MatrixWrapper();
			made.updateMatrix(matrix);
			made.updatePosition(root.getPosition());
			if (have == null) {
				try {
					// The put comes before the add, so a map that refuses the put leaves MADE
					// unchanged.
					states.put(name, made);
					MADE.add(made);
				} catch (final UnsupportedOperationException ignored) {
					// The state map is immutable; abandon rather than guess further.
					return;
				}
			}
		}
	}

	/**
	 * Export the emitter's animated world scale as the {@code emitter_scale}
	 * runtime variable, so an effect can read it from Molang.
	 */
	public static void prepare(final ParticleStorm storm) {
		// Only the x scale is exported. A non-uniform scale reads as its x component.
		final Vector3f scale = storm.getEmitterSpaceMatrix().getMatrix().getScale(new Vector3f());
		storm.getRuntime().getEnvironment().setSimpleVariable("emitter_scale", new DoubleValue(scale.x));
	}

	/** Call once per spawned storm; only horizons_movefx effects, only if enabled. */
	public static void log(final ParticleStorm storm) {
		if (!ENABLED) {
			return;
		}
		final ResourceLocation id = storm.getEffect().getId();
		// Storms from any other namespace, or with no id, are never logged.
		if (id == null || !"horizons_movefx".equals(id.getNamespace())) {
			return;
		}
		final Entity src = storm.getEntity();
		final Vec3 emitter = storm.getEmitterSpaceMatrix().getOrigin();
		final StringBuilder line = new StringBuilder("[movefx-hit] effect=").append(id.getPath());
		line.append(" emitter=").append(vec(emitter));
		if (src != null) {
			line.append(" src=").append(src.getId()).append(':').append(src.getName().getString().replace(' ', '_'));
			line.append(" box=").append(box(src.getBoundingBox()));
		}
		Vec3 aim = null;
		try {
			aim = storm.getTargetPos().invoke();
		} catch (final RuntimeException ignored) {
			// No target position; still log the emitter + source line below.
		}
		// A zero vector is treated as no aim point.
		if (aim != null && !aim.equals(Vec3.ZERO) && src != null) {
			line.append(" aim=").append(vec(aim));
			LivingEntity nearest = null;
			double best = Double.MAX_VALUE;
			for (final LivingEntity e : src.level().getEntitiesOfClass(LivingEntity.class,
					new AABB(aim, aim).inflate(16D), e -> e != src)) {
				// This is the distance to the box, not to its centre. Zero means the aim point is
				// inside the box.
				final double d = Math.sqrt(e.getBoundingBox().distanceToSqr(aim));
				if (d < best) {
					best = d;
					nearest = e;
				}
			}
			if (nearest != null) {
				line.append(" tgt=").append(nearest.getId()).append(':').append(nearest.getName().getString().replace(' ', '_'));
				line.append(" tbox=").append(box(nearest.getBoundingBox()));
			}
		}
		LOG.info(line.toString());
	}

	private static String vec(final Vec3 v) {
		// Locale.ROOT keeps the decimal separator a dot whatever the system locale, so the log
		// lines read the same everywhere.
		return String.format(Locale.ROOT, "%.2f,%.2f,%.2f", v.x, v.y, v.z);
	}

	private static String box(final AABB b) {
		return String.format(Locale.ROOT, "%.2f,%.2f,%.2f,%.2f,%.2f,%.2f", b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
	}
}
