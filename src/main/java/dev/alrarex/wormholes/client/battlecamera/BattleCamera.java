package dev.alrarex.wormholes.client.battlecamera;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.client.BossClient;
import dev.alrarex.wormholes.client.BurnsSkyClient;
import dev.alrarex.wormholes.client.cinematic.UltraBurstCinematic;
import dev.alrarex.wormholes.zmove.BurnsSkyTimeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The battle camera: active during a battle while the camera option is on and no
 * Ultra Burst cinematic plays. It frames whatever {@link ArenaShot} gives and
 * tracks which entities the renderer should hide.
 */
public final class BattleCamera {
    private static final double MAX_PITCH = 89.0;
    private static final double CULL_FOV = 70.0;
    private static final double CULL_GROW = 2.5;
    private static final double CULL_RADIUS = 3.5, CULL_KEEP = 4.0;
    /** Margin applied to the flying ball's radius when boxing it. */
    private static final double BALL_OUTER = 1.08;

    public record Shot(Vec3 position, float yaw, float pitch, float roll, float fov) {}

    private static final Logger LOG = LoggerFactory.getLogger("horizons_movefx camera");
    private static final Map<UUID, Entity> ENTITIES = new HashMap<>();
    private static final Set<Integer> BATTLER_IDS = new HashSet<>();
    private static final Set<UUID> LINKED = new HashSet<>();
    private static final List<Entity> ARENA = new ArrayList<>();
    private static final List<Vec3> SUBJECTS = new ArrayList<>();
    private static final List<UUID> near = new ArrayList<>(), far = new ArrayList<>();
    private static Set<Integer> hiddenBefore = new HashSet<>(), hiddenNow = new HashSet<>();

    private static double clock;
    private static long lastNanos;
    @Nullable private static UUID battleId;
    private static boolean active;
    private static float lastYaw;
    @Nullable private static Shot lastShot;

    // One-shot pose set by fixedShot; dropped once a battle has used it, or after
    // FIXED_WAIT ticks without one.
    record Pose(Vec3 pos, Vec3 look, Vec3 up, double fov) {}
    @Nullable private static Pose fixed;
    private static final int FIXED_WAIT = 200;
    private static int fixedWait;
    private static boolean fixedUsed;

    private BattleCamera() {}

    public static boolean active() {
        return active;
    }

    /** Camera clock in ticks; only advances while the camera is active and the game isn't paused. */
    private static double now() {
        var mc = Minecraft.getInstance();
        long nanos = System.nanoTime();
        if (lastNanos != 0 && active && !mc.isPaused())
            clock += Math.min((nanos - lastNanos) / 50_000_000.0, 5.0);
        // Updated even when the clock does not advance, so time spent paused or inactive is never
        // added later as one jump.
        lastNanos = nanos;
        return clock;
    }

    /** Sets a fixed camera pose for the next battle; it lapses if no battle starts in time. */
    public static void fixedShot(Vec3 position, Vec3 look, float fov) {
        fixed = new Pose(position, look, new Vec3(0, 1, 0), fov);
        fixedWait = FIXED_WAIT;
        fixedUsed = false;
        LOG.info("[battlecam] miniboss camera at {} looking at {}, fov {}", position, look, fov);
    }

    // ----- tick -------------------------------------------------------------

    static void tick(Minecraft mc) {
        var battle = CobblemonClient.INSTANCE.getBattle();
        double now = now();
        if (battle == null || mc.player == null || mc.level == null) {
            reset();
            active = false;
            // Drop the fixed pose once a battle has used it, or when none started in time.
            if (fixed != null && (fixedUsed || --fixedWait <= 0)) fixed = null;
            return;
        }
        if (fixed != null) fixedUsed = true;
        // A null battleId never matches, so the first battle also resets the state.
        if (!battle.getBattleId().equals(battleId)) {
            reset();
            battleId = battle.getBattleId();
        }
        collect(mc, battle);
        var runs = BurnsSkyClient.runs();

        var bossMons = new ArrayList<Entity>();
        for (var id : near) if (ENTITIES.get(id) != null) bossMons.add(ENTITIES.get(id));
        // Must run after collect, because arenaBall and the boss list read ARENA, near and
        // ENTITIES as filled this tick.
        ArenaShot.tick(mc, ARENA, bossMons, !runs.isEmpty(), arenaBall(mc, runs), now);

        // Evaluated after ArenaShot.tick so that ArenaShot.on() reflects this tick.
        active = BattleCameraClient.enabled()
                && (ArenaShot.on() || fixed != null)
                && !battle.getMinimised()
                && mc.getCameraEntity() == mc.player && !mc.player.isPassenger()
                && !UltraBurstCinematic.isPlaying();
    }

    private static void reset() {
        battleId = null;
        near.clear(); far.clear();
        ENTITIES.clear(); BATTLER_IDS.clear(); LINKED.clear();
        ARENA.clear();
        ArenaShot.clear();
    }

    /**
     * Sorts the active battlers into the near and far side and finds their
     * entities, keyed by the battler's UUID. Boss entities on the far side that
     * aren't minibosses also go into the arena.
     */
    private static void collect(Minecraft mc, ClientBattle battle) {
        // Our own side is near; a spectator sees side 1 as near.
        var own = battle.getParticipatingActor(mc.player.getUUID());
        var nearSide = (own != null ? own.getSide() : battle.getSide1());
        near.clear(); far.clear();
        for (var side : battle.getSides())
            for (var actor : side.getActors())
                for (var active : actor.getActivePokemon()) {
                    var bp = active.getBattlePokemon();
                    // Active slots without a battle Pokémon are skipped.
                    if (bp != null) (side == nearSide ? near : far).add(bp.getUuid());
                }

        // Battlers present as Pokémon entities on the client.
        ENTITIES.clear();
        BATTLER_IDS.clear();
        ARENA.clear();
        for (var e : mc.level.entitiesForRendering())
            if (e instanceof PokemonEntity pe && !e.isRemoved()) {
                var uuid = pe.getPokemon().getUuid();
                if (!near.contains(uuid) && !far.contains(uuid)) continue;
                ENTITIES.put(uuid, e);
                BATTLER_IDS.add(e.getId());
            }
        // Far battlers not found above may be drawn by a boss entity.
        for (var uuid : far) {
            // A battler found as a Pokémon entity takes precedence over a boss entity.
            if (ENTITIES.containsKey(uuid)) continue;
            Entity boss = BossClient.entity(uuid);
            if (boss != null && !boss.isRemoved()) {
                ENTITIES.put(uuid, boss);
                BATTLER_IDS.add(boss.getId());
                var marker = boss instanceof PokemonEntity pe
                        ? pe.getEntityData().get(PokemonEntity.getASPECTS())
                        : Set.<String>of();
                if (marker.contains("hyperspace_miniboss")) continue;  // minibosses stay out of the arena
                // One boss entity can draw several battlers, so it is added to the arena only
                // once.
                if (!ARENA.contains(boss)) ARENA.add(boss);
                // LINKED is cleared only in reset, so this logs once per battler per battle.
                if (LINKED.add(uuid))
                    LOG.info("[battlecam] battler {} drawn by boss entity {} (Horizons' BossClient)",
                            uuid, boss.getId());
            }
        }
    }

    /**
     * The box around the flying ball of the first run whose user is in the
     * arena, or null if there is none.
     */
    @Nullable private static AABB arenaBall(Minecraft mc, Map<Integer, BurnsSkyClient.Run> runs) {
        if (ARENA.isEmpty() || runs.isEmpty()) return null;
        // Only runs whose user is an arena entity count.
        for (var run : List.copyOf(runs.values())) {
            var user = mc.level.getEntity(run.payload.userId());
            // A user entity that is not loaded comes back as null, which ARENA never contains, so
            // that run is skipped.
            if (!ARENA.contains(user)) continue;
            double age = mc.level.getGameTime() - run.start;
            var ball = run.ball(mc, age, 1f);
            double radius = BurnsSkyTimeline.ballRadius(age) * BALL_OUTER;
            // Also rejects a NaN radius.
            if (!(radius > 0)) continue;
            return new AABB(ball, ball).inflate(radius);
        }
        return null;
    }

    // ----- the frame --------------------------------------------------------

    @Nullable public static Shot lastShot() { return lastShot; }

    /** Computes this frame's shot and rotates the sets of hidden entities. */
    @Nullable
    public static Shot frame(float partialTick) {
        // Swaps the two sets instead of allocating new ones. hiddenBefore then holds last frame's
        // hidden ids, which hidden() uses for hysteresis.
        var wasHidden = hiddenBefore; hiddenBefore = hiddenNow; hiddenNow = wasHidden;
        hiddenNow.clear();
        var mc = Minecraft.getInstance();
        // No shot while the Ultra Burst cinematic plays.
        var pose = BattleCamera.active && mc.player != null && mc.level != null
                && !UltraBurstCinematic.isPlaying()
                ? (fixed != null && !ArenaShot.on() ? fixed : ArenaShot.pose(now())) : null;
        lastShot = pose == null ? null : shot(pose);
        return lastShot;
    }

    private static Shot shot(Pose pose) {
        var look = pose.look().subtract(pose.pos()).normalize();

        // The look target and every battler, for the line-of-sight culling.
        SUBJECTS.clear();
        SUBJECTS.add(pose.look());
        for (var e : ENTITIES.values()) SUBJECTS.add(e.getBoundingBox().getCenter());

        // Looking straight up or down keeps the previous yaw.
        double flat = Math.sqrt(look.x * look.x + look.z * look.z);
        // Yaw 0 faces +Z. For a look of (1, 0, 0), atan2(-1, 0) gives -90 degrees.
        float yaw = flat < 1e-4 ? lastYaw : (float) Math.toDegrees(Mth.atan2(-look.x, look.z));
        lastYaw = yaw;
        // Looking up gives a negative pitch, so look.y = 0.5 gives -30 degrees. The inner clamp
        // keeps rounding from pushing asin out of its domain.
        float pitch = (float) Mth.clamp(-Math.toDegrees(
                Math.asin(Mth.clamp(look.y, -1.0, 1.0))), -MAX_PITCH, MAX_PITCH);

        return new Shot(pose.pos(), yaw, pitch, 0f,
                (float) Mth.clamp(pose.fov(), 5.0, 110.0));
    }

    // ----- arena culling ----------------------------------------------------

    /**
     * Whether a non-battler entity should be hidden: it is close to the camera,
     * or it blocks the view of a subject.
     */
    public static boolean hidden(Entity entity) {
        var s = lastShot;
        // Battlers are never hidden.
        if (s == null || !active || BATTLER_IDS.contains(entity.getId())) return false;
        // Only living, item and vehicle entities are culled.
        if (!(entity instanceof LivingEntity)
                && !(entity instanceof ItemEntity)
                && !(entity instanceof VehicleEntity)) return false;

        var box = entity.getBoundingBox();
        // Narrower fields of view cull a wider radius; already hidden entities get a larger one.
        double zoom = Mth.clamp(CULL_FOV / Math.max(1f, s.fov()), 1.0, CULL_GROW);
        // The larger radius for entities hidden last frame keeps one near the edge from
        // flickering. At FOV 35 the radii are 7 and 8 blocks.
        double keep = (hiddenBefore.contains(entity.getId()) ? CULL_KEEP : CULL_RADIUS) * zoom;
        boolean hide = box.distanceToSqr(s.position()) < keep * keep;
        // Pokémon entities are hidden only by distance, never for blocking a subject.
        check: if (!hide && !(entity instanceof PokemonEntity)) {
            // The small margin lets thin entities still catch the ray.
            var grown = box.inflate(0.1);
            for (var subject : SUBJECTS)
                if (grown.clip(s.position(), subject).isPresent()) { hide = true; break check; }
        }
        // Only entities checked this frame carry over, so hysteresis needs hidden() to be called
        // every frame.
        if (hide) hiddenNow.add(entity.getId());
        return hide;
    }

    /** Whether the entity is a battler framed by the active camera. */
    public static boolean battler(Entity entity) {
        return active && lastShot != null && BATTLER_IDS.contains(entity.getId());
    }
}
