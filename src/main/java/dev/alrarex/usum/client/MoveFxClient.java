package dev.alrarex.usum.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.alrarex.Packets;
import dev.alrarex.usum.CameraShakePayload;
import dev.alrarex.usum.ModelMotionPayload;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/*
 * Client entrypoint for horizons_movefx: camera shakes and model motions sent
 * by the server, and a small config file.
 */
public final class MoveFxClient {

	/** Degrees of tilt per unit of shake amplitude. */
	private static final float SHAKE_DEGREES = 0.035F;
	/** Scales a shake's rate into noise steps per tick. */
	private static final float SHAKE_RATE = 0.12F;

	/** Full force inside this distance. */
	private static final double SHAKE_NEAR = 24D;
	/** Gone beyond this, so a shake fades out rather than cutting off. */
	private static final double SHAKE_FAR = 48D;

	/** The shakes in progress. */
	private static final List<Shake> SHAKES = new ArrayList<>();

	/**
	 * A shake as the payload sent it, timed off the game clock: start in game
	 * ticks, duration in seconds.
	 */
	private record Shake(double start, Vec3 centre, float duration, float from, float to, float rate) {

		/** Whether it is spent, so the list does not grow across a long session. */
		boolean over(final double now) {
			// Start 100 with a 2 s duration is over after tick 140.
			return (now - start) / 20D > duration;
		}
	}

	/** Whether camera shake is on, read from config/horizons_movefx.json at startup. */
	private static boolean cameraShake = true;

	public static void init(final IEventBus modBus) {
		loadConfig();
		Packets.onClient(CameraShakePayload.TYPE, payload -> {
			final double now = now(0F);
			// A shake that arrives while shaking is off is dropped, not queued for later.
			if (cameraShake && now >= 0) { // no level to time against yet, or turned off, means nothing to feel.
				SHAKES.add(new Shake(now + payload.delay() * 20F, payload.centre(),
						payload.duration(), payload.from(), payload.to(), payload.rate()));
			}
		});
		Packets.onClient(ModelMotionPayload.TYPE, payload -> ModelMotion.add(payload));
		// shakes and motions expire against the game clock, once a client tick.
		NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
			ModelMotion.tick();
			final double now = now(0F);
			// Losing the level drops every shake.
			SHAKES.removeIf(shake -> now < 0 || shake.over(now));
		});
		// anything kept for one session must not carry into the next.
		NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> {
			SHAKES.clear();
			ModelMotion.clear();
		});
	}

	/** The game clock a shake is timed against; {@code -1} once there is no level to time one against. */
	private static double now(final float partialTick) {
		final Minecraft mc = Minecraft.getInstance();
		return mc.level == null ? -1D : mc.level.getGameTime() + partialTick;
	}

	/** The camera tilt in degrees on two axes for this frame; null when no shake is in range. */
	public static float @Nullable [] shake(final float partialTick) {
		final Minecraft mc = Minecraft.getInstance();
		if (SHAKES.isEmpty() || mc.player == null) {
			return null;
		}
		final double now = now(partialTick);
		if (now < 0) {
			return null;
		}
		final Vec3 eye = mc.player.getEyePosition(partialTick);
		float best = 0F; // keep the strongest shake rather than stacking them.
		float rate = 0F; // the rate of that strongest shake.
		for (final Shake shake : SHAKES) {
			final double t = (now - shake.start()) / 20D;
			if (t < 0 || t > shake.duration()) {
				continue;
			}
			final double distance = eye.distanceTo(shake.centre());
			if (distance > SHAKE_FAR) {
				continue; // out of range.
			}
			// Full force within SHAKE_NEAR, fading linearly to nothing at SHAKE_FAR.
			final double weight = distance < SHAKE_NEAR
					? 1D : (SHAKE_FAR - distance) / (SHAKE_FAR - SHAKE_NEAR);
			// The amplitude runs from `from` to `to` over the duration. A zero duration gives 0/0
			// = NaN at t 0, and NaN never beats best, so such a shake adds nothing.
			final float amplitude = (float) (Mth.lerp(t / shake.duration(), shake.from(), shake.to()) * weight);
			if (amplitude > best) {
				best = amplitude;
				rate = shake.rate();
			}
		}
		if (best <= 0F) {
			return null;
		}
		// Smooth value noise rather than a sine, a different seed per axis.
		final double phase = now * rate * SHAKE_RATE;
		final float degrees = best * SHAKE_DEGREES;
		return new float[] {
				(float) (noise(phase, 11L) * degrees),
				(float) (noise(phase + 17.3D, 23L) * degrees)
		};
	}

	/** Seeded value noise in [-1,1], smoothed between whole numbers, of x. */
	private static double noise(final double x, final long seed) {
		// floor, not a cast, so a negative x rounds down to the sample on its left.
		final long i = (long) Math.floor(x);
		final double f = x - i;
		final double a = unit(seed * 31 + i) * 2D - 1D;
		final double b = unit(seed * 31 + i + 1) * 2D - 1D;
		// At f 0.5 the weight is 0.5. At 0 and 1 the curve is flat, so there is no kink at whole
		// numbers.
		return Mth.lerp(f * f * (3D - 2D * f), a, b); // smoothstep between the whole-number samples.
	}

	/** A splitmix64 hash of x read back as a real in [0,1). */
	private static double unit(long x) {
		x += 0x9E3779B97F4A7C15L;
		x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
		x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
		x = x ^ (x >>> 31);
		// The top 53 bits times 2^-53 fill a double's mantissa exactly, so the result is always
		// below 1.
		return (x >>> 11) * 0x1.0p-53D;
	}

	private static void loadConfig() {
		final Path file = FMLPaths.CONFIGDIR.get().resolve("horizons_movefx.json");
		// start from whatever is on disk, so a missing field is filled below
		// rather than the file being replaced.
		JsonObject json = new JsonObject();
		if (Files.exists(file)) {
			try (final Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				final JsonElement read = JsonParser.parseReader(reader);
				// Valid JSON that is not an object is treated as empty and rewritten with the
				// default.
				if (read.isJsonObject()) {
					json = read.getAsJsonObject();
				}
			} catch (final IOException | RuntimeException ignored) {
				// A file that cannot be parsed is left untouched, and shaking defaults to on.
				cameraShake = true;
				return;
			}
		}
		final boolean complete = json.has("cameraShake");
		// A missing field means shaking is on.
		cameraShake = !complete || json.get("cameraShake").getAsBoolean();
		if (complete) {
			return; // already whole; nothing to write.
		}
		json.addProperty("cameraShake", cameraShake);
		try {
			// This creates the config folder on a first launch that has none.
			Files.createDirectories(file.getParent());
			Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json) + "\n",
					StandardCharsets.UTF_8);
		} catch (final IOException ignored) {
			// without the file the default is used every launch.
		}
	}
}
