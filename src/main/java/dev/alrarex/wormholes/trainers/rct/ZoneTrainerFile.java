package dev.alrarex.wormholes.trainers.rct;

import com.gitlab.srcmc.rctapi.api.models.TrainerModel;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A zone's trainers file: where it lies in a dimension, how its units scale to blocks, and
 * the people in it with their lines and, for those who fight, their trainer.
 */
public record ZoneTrainerFile(
	ResourceLocation file,
	ResourceKey<Level> dimension,
	double scale,
	Vec3 offset,
	/** Blocks between repeated copies of the layout. 0 or less for a single copy. */
	int repeat,
	List<Person> people
) {
	public record Person(
		String id,
		/** The Cobblemon NPC class to stand up. */
		ResourceLocation npc,
		/** In the zone's own units; the transform's scale turns it into blocks. */
		Vec3 game,
		float facing,
		double sightRange,
		double sightHalfWidth,
		/** What a win pays. 0 for none. */
		long reward,
		Lines lines,
		@Nullable TrainerModel trainer
	) {
		public boolean battles() { return trainer != null; }
	}

	public record Lines(String before, String defeat, String after, String talk) {}

	/**
	 * dimension, transform, transform.offset, transform.scale, people, and each person's id, npc
	 * and position x/y/z are required, and GsonHelper throws when one is missing. Everything else
	 * defaults.
	 */
	public static ZoneTrainerFile parse(ResourceLocation file, JsonObject json, Gson gson) {
		ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION,
			ResourceLocation.parse(GsonHelper.getAsString(json, "dimension")));

		JsonObject transform = GsonHelper.getAsJsonObject(json, "transform");
		JsonObject offset = GsonHelper.getAsJsonObject(transform, "offset");
		Vec3 shift = new Vec3(
			GsonHelper.getAsDouble(offset, "x", 0),
			GsonHelper.getAsDouble(offset, "y", 0),
			GsonHelper.getAsDouble(offset, "z", 0));

		List<Person> people = new ArrayList<>();
		for (JsonElement element : GsonHelper.getAsJsonArray(json, "people")) {
			JsonObject person = element.getAsJsonObject();
			JsonObject at = GsonHelper.getAsJsonObject(person, "position");
			JsonObject lines = GsonHelper.getAsJsonObject(person, "lines", new JsonObject());
			JsonObject sight = GsonHelper.getAsJsonObject(person, "sight", new JsonObject());
			// A person without a trainer key never battles and only talks.
			TrainerModel trainer = person.has("trainer")
				? gson.fromJson(person.get("trainer"), TrainerModel.class) : null;

			people.add(new Person(
				GsonHelper.getAsString(person, "id"),
				ResourceLocation.parse(GsonHelper.getAsString(person, "npc")),
				new Vec3(GsonHelper.getAsDouble(at, "x"), GsonHelper.getAsDouble(at, "y"), GsonHelper.getAsDouble(at, "z")),
				GsonHelper.getAsFloat(person, "facing", 0),
				GsonHelper.getAsDouble(sight, "range", 0),
				GsonHelper.getAsDouble(sight, "halfWidth", 0),
				GsonHelper.getAsLong(person, "reward", 0),
				new Lines(line(lines, "before"), line(lines, "defeat"), line(lines, "after"), line(lines, "talk")),
				trainer));
		}
		// The people list is an unmodifiable copy.
		return new ZoneTrainerFile(file, dimension,
			GsonHelper.getAsDouble(transform, "scale"), shift, GsonHelper.getAsInt(transform, "repeat", 0), List.copyOf(people));
	}

	private static @Nullable String line(JsonObject lines, String name) {
		return lines.has(name) ? GsonHelper.getAsString(lines, name) : null;
	}

	public Vec3 world(Person person) {
		// scale is zone units per block and must not be 0. For example, game x 32, scale 2 and
		// offset x 100 give x 116.
		return person.game().scale(1 / scale).add(offset);
	}

	/** Game degrees to world yaw. */
	public static float yaw(Person person) { return -person.facing(); }

	/** Game units to blocks, for ranges. */
	public double blocks(double gameUnits) { return gameUnits / scale; }

	/**
	 * The offset, in whole multiples of {@code repeat}, from {@code center} to the copy of the
	 * layout nearest {@code (px, pz)}. Zero when the layout does not repeat.
	 */
	public Vec3 copyNear(Vec3 center, double px, double pz) {
		if (repeat <= 0) return Vec3.ZERO;
		// Rounds to the nearest multiple of repeat on each axis, and y never shifts. For example,
		// repeat 256, center x 0 and player x 300 give round(1.17) = 1, so the offset is 256.
		return new Vec3(Math.round((px - center.x) / repeat) * (double) repeat, 0, Math.round((pz - center.z) / repeat) * (double) repeat);
	}
}
