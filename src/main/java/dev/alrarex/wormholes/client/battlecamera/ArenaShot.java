package dev.alrarex.wormholes.client.battlecamera;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.FormData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The locked shot for a big figure standing centre stage.
 *
 * <p>The shot holds one pose while the figure stays settled. It widens to keep the figures and a
 * thrown ball in frame, opens out for Light That Burns the Sky, and eases back to its base shot once
 * everything fits again. {@link #clear} lets go of the figure.</p>
 *
 * <p>It only produces the pose; it never moves the engine camera itself.</p>
 */
final class ArenaShot {

    private ArenaShot() {}

    // ---- framing ----

    /** degrees the shot looks down. */
    private static final double PITCH = 15.0;
    /** vertical field of view, degrees. */
    private static final double FOV = 42.0;
    /** share of the screen's width the framed boxes may span. */
    private static final double FILL = 0.88;
    /** how far up and down the frame's half-height the framed corners may reach. */
    private static final double TOP = 0.86;
    private static final double BOTTOM = -0.5;
    /** how far Necrozma's wings reach across, as a multiple of its height. */
    private static final double WINGSPAN = 2.4;
    /** how far its wings reach in depth, as a share of its height. */
    private static final double DEPTH = 0.35;
    /** horizontal distance from the settled place within which a figure counts as on stage. */
    private static final double REACH = 14.0;
    /** the same distance for the wide shot. */
    private static final double WIDE_REACH = 24.0;
    /** degrees the wide shot looks down. */
    private static final double WIDE_PITCH = 18.0;
    /** vertical field of view of the wide shot, degrees. */
    private static final double WIDE_FOV = 55.0;
    /** how far the held stage runs to either side of its centre, behind it and ahead of it. */
    private static final double STAGE_ACROSS = 13.0;
    private static final double STAGE_BEHIND = 10.0;
    private static final double STAGE_AHEAD = 19.0;
    /** how far above its feet the stage is held. */
    private static final double STAGE_HIGH = 15.0;

    // ---- how long to wait, and how settled it must be ----

    /** blocks the centre may move in a tick and still count as standing still. */
    private static final double STILL = 0.04;
    /** blocks of drift from the settled place past which a settled figure is framed anew. */
    private static final double MOVED = 1.0;
    /** height change from the settled place at which a move is no longer framed anew. */
    private static final double LEVEL = 2.0;
    /** ticks it must have held still before it is framed anew; also how long everything must fit
     *  before a widened shot eases back. */
    private static final int SETTLE = 10;
    /** ticks between checks that nearby figures are still in the shot. */
    private static final int CHECK_TICKS = 20;
    /** ticks to ease wider when something leaves the frame. */
    private static final double WIDEN_TICKS = 10.0;
    /** ticks to ease out for Light That Burns the Sky. */
    private static final double EASE_OUT_TICKS = 20.0;
    /** ticks to ease back to the base shot, or out for a nearby figure. */
    private static final double EASE_BACK_TICKS = 30.0;

    private static final String ULTRA = "ultra-fusion";
    private static final String NECROZMA = "necrozma";
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Logger LOG = LoggerFactory.getLogger("horizons_movefx camera");

    // ---- the lock ----

    /** how many ticks the centre figure has stood still through. */
    private static int still = 0;

    /** ticks since the last check that nearby figures are still in the shot. */
    private static int sinceCheck = 0;
    /** ticks everything has fit the base shot while the shot is widened. */
    private static int calm = 0;
    /** what the last far poll found, to tell when the figure has changed. */
    private static final Set<Integer> IDS = new HashSet<>();
    /** where it stood last tick. */
    @Nullable
    private static Vec3 lastBoss;
    /** where it settled. */
    @Nullable
    private static Vec3 rest;
    /** the horizontal direction the shot is taken from. */
    @Nullable
    private static Vec3 side;
    /** What the base shot keeps in frame, in world units. */
    private static final List<AABB> KEEP = new ArrayList<>();
    /** What the shot has been widened to hold on top of {@link #KEEP}. */
    private static final List<AABB> WIDE = new ArrayList<>();
    /** the shot this figure draws, used to tell when everyone has come back into it. */
    @Nullable
    private static BattleCamera.Pose base;
    /** the pose the current glide starts from. */
    @Nullable
    private static BattleCamera.Pose from;
    /** the pose the current glide ends on. */
    @Nullable
    private static BattleCamera.Pose to;
    /** when the current glide began. */
    private static double easeStart;
    /** how long it takes. */
    private static double easeTicks = 1.0;
    /** whether the shot is opened out for Light That Burns the Sky. */
    private static boolean flight;
    /** a shot built around the stage rather than the bodies, for fights without Necrozma. */
    private static boolean wide;

    /** How far up the body the mouth sits, as a share of its height. */
    private static final double MOUTH = 0.85;

    /** Radius of the box held around each point the beam reaches. */
    private static final double HELD_RADIUS = 5.7456000000000005;

    static boolean on() {
        // A shot counts as on whenever a target pose is held, even mid-glide.
        return to != null;
    }

    static boolean necrozma(Entity boss) {
        return boss instanceof PokemonEntity pokemon
                && pokemon.getPokemon().getSpecies().getResourceIdentifier().getPath().equals(NECROZMA);
    }

    /** Let go of who stood centre stage. */
    static void clear() {
        IDS.clear();
        still = 0;
        sinceCheck = 0;
        calm = 0;
        wide = false;
        lastBoss = rest = side = null;
        KEEP.clear();
        WIDE.clear();
        base = from = to = null;
        flight = false;
    }

    /**
     * Steers the shot: frames the figure, frames it anew once it has settled somewhere else, and
     * widens or eases back as needed.
     *
     * @param near the engaged figures beside the boss.
     * @param ball the thrown ball's box, or {@code null} when there is none.
     */
    static void tick(Minecraft mc, List<Entity> far, Collection<Entity> near, boolean burns, @Nullable AABB ball, double now) {
        // With no far figures the lock is dropped.
        if (far.isEmpty()) { clear(); return; }
        Set<Integer> ids = new HashSet<>();
        for (Entity e : far) ids.add(e.getId());
        // a different set of figures starts over
        if (!ids.equals(IDS)) {
            clear();
            IDS.addAll(ids);
            wide = far.stream().noneMatch(ArenaShot::necrozma);
        }
        // A wide shot is built once and never widened, eased or reframed until the figures change.
        if (wide && to != null) return; // a wide shot stays put once built
        Entity boss = far.getFirst();
        Vec3 at = middle(far);
        // under a beam it never counts as standing still
        still = !burns && lastBoss != null && at.distanceTo(lastBoss) < STILL ? still + 1 : 0;
        lastBoss = at;

        // frame it the first time, or once it has settled in a new place at about the same height
        if (rest == null || (still >= SETTLE && at.distanceTo(rest) > MOVED && Math.abs(at.y - rest.y) < LEVEL)) {
            rest = at;
            side = axis(mc, far, near);
            keep(mc, far, near);
            WIDE.clear();
            flight = false;
            // The base shot holds only KEEP. What is widened on top stays in WIDE.
            base = fit(mc, List.of());
            to = base;
            // With no `from` the new shot snaps in at once instead of gliding.
            from = null;
            AABB drawn = drawn(boss, boss.position());
            LOG.info("[battlecam] arena shot of {} (hitbox {} by {}, framed {} by {}, {} far) at {} looking {}",
                    boss.getName().getString(), String.format("%.1f", boss.getBbWidth()),
                    String.format("%.1f", boss.getBbHeight()), String.format("%.1f", Math.max(drawn.getXsize(), drawn.getZsize())),
                    String.format("%.1f", drawn.getYsize()), far.size(), to.pos(), to.look());
            return;
        }

        // The glide starts from what is on screen now, so retargeting mid-glide does not jump.
        BattleCamera.Pose shown = pose(now);
        if (shown == null || base == null) return;

        List<AABB> everyone = new ArrayList<>();
        for (Entity e : far) everyone.add(drawn(e, e.position()));

        // Light That Burns the Sky: open out over where it stands, where it flies to and the beam
        if (burns && !flight) {
            flight = true;
            calm = 0;
            WIDE.addAll(flightBoxes(boss));
            WIDE.addAll(everyone);
            ease(shown, fit(mc, WIDE), EASE_OUT_TICKS, now);
            LOG.info("[battlecam] arena shot eased out for Light That Burns the Sky to {}", to.pos());
            return;
        }
        if (!burns) flight = false;

        // widen when a figure or the ball leaves the frame
        List<AABB> must = new ArrayList<>(everyone);
        if (ball != null) must.add(ball);
        boolean out = false;
        // Tested against the target pose rather than the one shown, so a glide still under way is
        // not widened again.
        for (AABB box : must) out |= !inFrame(mc, to, box);
        if (out) {
            calm = 0;
            // WIDE only grows here. It is emptied by the ease back, by a reframe or by clear.
            WIDE.addAll(must);
            ease(shown, fit(mc, WIDE), WIDEN_TICKS, now);
            LOG.info("[battlecam] arena shot widened to keep {} in view: {}", boss.getName().getString(), to.pos());
            return;
        }

        // once widened, ease back when everyone has fit the base shot for long enough
        if (!WIDE.isEmpty()) {
            if (!burns) {
                // The figure must have held still this tick as well as fitting, and SETTLE such
                // ticks must run unbroken.
                calm = still > 0 && allInFrame(mc, base, everyone) ? calm + 1 : 0;
                if (calm >= SETTLE) {
                    WIDE.clear();
                    calm = 0;
                    ease(shown, base, EASE_BACK_TICKS, now);
                    LOG.info("[battlecam] arena shot back to {}", to.pos());
                }
            }
            return;
        }

        if (burns) return;

        // every so often, take in a nearby figure that has walked out of the shot
        if (++sinceCheck < CHECK_TICKS) return;
        sinceCheck = 0;
        for (Entity e : near) {
            if (onStage(e) && !inFrame(mc, to, e.getBoundingBox())) {
                KEEP.add(e.getBoundingBox());
                base = fit(mc, List.of());
                ease(shown, base, EASE_BACK_TICKS, now);
                LOG.info("[battlecam] arena shot widened for {} to {}", e.getName().getString(), to.pos());
                return;
            }
        }
    }

    /** The mean position of the far figures. */
    private static Vec3 middle(List<Entity> far) {
        // A single figure is used as it stands, without summing.
        if (far.size() == 1) return far.getFirst().position();
        Vec3 sum = Vec3.ZERO;
        for (Entity e : far) sum = sum.add(e.position());
        return sum.scale(1.0 / far.size());
    }

    /** The held pose, eased if a glide is under way, or {@code null} while no shot is locked. */
    @Nullable
    static BattleCamera.Pose pose(double now) {
        BattleCamera.Pose end = to;
        if (end == null) return null;
        BattleCamera.Pose start = from;
        if (start == null) return end;
        double frac = Mth.clamp((now - easeStart) / easeTicks, 0.0, 1.0);
        // Dropping `from` once the glide is done makes later calls return `to` directly.
        if (frac >= 1.0) { from = null; return end; }
        // Smoothstep 3f² - 2f³ starts and ends the glide at zero speed: f = 0.25 gives 0.156, f =
        // 0.5 gives 0.5.
        double t = frac * frac * (3.0 - 2.0 * frac);
        return new BattleCamera.Pose(start.pos().lerp(end.pos(), t), start.look().lerp(end.look(), t), UP,
                Mth.lerp(t, start.fov(), end.fov()));
    }

    private static void ease(BattleCamera.Pose shown, BattleCamera.Pose target, double ticks, double now) {
        from = shown;
        to = target;
        easeStart = now;
        easeTicks = ticks;
    }

    // ---- the shot ----

    /** The horizontal direction the figure is fought from. */
    private static Vec3 axis(Minecraft mc, List<Entity> far, Collection<Entity> near) {
        Vec3 centre = rest;
        Vec3 sum = Vec3.ZERO;
        for (Entity e : near) sum = sum.add(e.position().subtract(centre));
        // players and owned Pokémon on stage pull the axis toward them too
        if (mc.level != null) for (Entity e : mc.level.entitiesForRendering()) {
            // Figures already counted above are not counted twice.
            if (far.contains(e) || near.contains(e)) continue;
            boolean ally = e instanceof Player || (e instanceof PokemonEntity pk && pk.getOwnerUUID() != null);
            if (ally && e.position().subtract(centre).horizontalDistance() < reach()) sum = sum.add(e.position().subtract(centre));
        }
        // with nobody to go by, take the local player's side
        if (sum.horizontalDistanceSqr() < 1.0e-4 && mc.player != null) sum = mc.player.position().subtract(centre);
        // A wide shot looks along the exact direction. Otherwise it snaps to the stronger of X or
        // Z. A tie goes to Z, and no direction at all gives -Z.
        if (wide && sum.horizontalDistanceSqr() >= 1.0e-4) return new Vec3(sum.x, 0, sum.z).normalize();
        // otherwise snap to the stronger horizontal axis
        if (Math.abs(sum.x) > Math.abs(sum.z)) return new Vec3(Math.signum(sum.x), 0, 0);
        return new Vec3(0, 0, sum.z == 0 ? -1 : Math.signum(sum.z));
    }

    /** Rebuild the volume the base shot holds in frame. */
    private static void keep(Minecraft mc, List<Entity> far, Collection<Entity> near) {
        KEEP.clear();
        // the wide shot holds the stage itself
        if (wide) {
            // `side` points from the centre toward the camera. The stage spans 26 blocks across,
            // 10 behind and 19 ahead of `rest`, and 15 up.
            Vec3 across = new Vec3(-side.z, 0, side.x).scale(STAGE_ACROSS);
            KEEP.add(new AABB(rest.subtract(across).subtract(side.scale(STAGE_BEHIND)),
                    rest.add(across).add(side.scale(STAGE_AHEAD)).add(0, STAGE_HIGH, 0)));
            return;
        }
        for (Entity e : far) KEEP.add(drawn(e, e.position()));
        for (Entity e : near) if (onStage(e)) KEEP.add(e.getBoundingBox());
        if (mc.level == null) return;
        for (Entity e : mc.level.entitiesForRendering()) {
            // owned Pokémon on stage on the camera's side of the figure
            if (e instanceof PokemonEntity pk && !far.contains(e) && pk.getOwnerUUID() != null
                    && onStage(e) && e.position().subtract(rest).dot(side) > 1.0) KEEP.add(e.getBoundingBox());
        }
    }

    /** How far from the settled place a figure still counts as on stage. */
    private static double reach() {
        return wide ? WIDE_REACH : REACH;
    }

    /** Whether something stands close enough to the settled place to count as on stage. */
    private static boolean onStage(Entity e) {
        return rest != null && e.position().subtract(rest).horizontalDistance() < reach();
    }

    /**
     * The volume the figure is drawn in rather than its collision box: the largest of its
     * ultra-fusion forms at its current scale, and for Necrozma the reach of its wings.
     */
    private static AABB drawn(Entity boss, Vec3 at) {
        double height = boss.getBbHeight(), width = boss.getBbWidth();
        if (boss instanceof PokemonEntity pokemon) {
            FormData own = pokemon.getExposedForm();
            EntityDimensions hitbox = own.getHitbox();
            for (FormData form : pokemon.getPokemon().getSpecies().getForms()) {
                if (!form.getAspects().contains(ULTRA) || hitbox.height() <= 0 || own.getBaseScale() <= 0) continue;
                // Ratio of the drawn height to the exposed form's nominal height. A bb height of 6
                // from hitbox 2 at base scale 1.5 gives 2, so an ultra form with hitbox 3 at base
                // scale 1.5 counts as 9 tall. Zero heights or scales are skipped so this never
                // divides by zero.
                double scale = boss.getBbHeight() / (hitbox.height() * own.getBaseScale());
                height = Math.max(height, form.getHitbox().height() * form.getBaseScale() * scale);
                width = Math.max(width, form.getHitbox().width() * form.getBaseScale() * scale);
            }
        }
        boolean wings = necrozma(boss);
        double across = wings ? Math.max(width, height * WINGSPAN) / 2.0 : width / 2.0;
        double deep = wings ? Math.max(width / 2.0, height * DEPTH) : width / 2.0;
        // Wings span square to the camera axis: viewed along X they reach in Z. Before a side is
        // chosen they are laid along X.
        boolean alongX = side != null && side.x != 0;
        double dx = alongX ? deep : across, dz = alongX ? across : deep;
        return new AABB(at.x - dx, at.y, at.z - dz, at.x + dx, at.y + height, at.z + dz);
    }

    /**
     * What a flight has to keep: where the figure stands, where it flies to, and the region around
     * each mouth that the beam reaches.
     */
    private static List<AABB> flightBoxes(Entity boss) {
        List<AABB> boxes = new ArrayList<>();
        AABB home = drawn(boss, rest);
        // where the flight takes it: back away from the camera and up
        AABB away = home.move(side.scale(-7.0).add(0, home.getYsize() * 0.35, 0));
        boxes.add(home);
        boxes.add(away);
        for (AABB body : List.of(home, away)) {
            double reach = 6.3456;
            Vec3 mouth = new Vec3(body.getCenter().x, body.minY + body.getYsize() * MOUTH, body.getCenter().z);
            // 55 degrees above horizontal, toward the camera
            double angle = 0.9599310885968813;
            // At 55° a reach of 6.3456 puts the centre ≈3.64 toward the camera and ≈5.20 above the
            // mouth.
            Vec3 centre = mouth.add(side.scale(Math.cos(angle) * reach)).add(0, Math.sin(angle) * reach, 0);
            boxes.add(new AABB(centre, centre).inflate(HELD_RADIUS));
        }
        return boxes;
    }

    /** The pose whose frustum just holds every one of the boxes, corner to corner. */
    private static BattleCamera.Pose fit(Minecraft mc, List<AABB> extra) {
        List<AABB> boxes = new ArrayList<>(KEEP);
        boxes.addAll(extra);
        // KEEP is never empty here, since keep always adds the stage or at least one far figure.
        // The union starts from its first box.
        AABB all = boxes.getFirst();
        for (AABB box : boxes) all = all.minmax(box);
        double pitch = Math.toRadians(wide ? WIDE_PITCH : PITCH), fov = wide ? WIDE_FOV : FOV;
        // The camera sits out along `side` and looks back past it, tipped down by the pitch.
        Vec3 forward = side.scale(-Math.cos(pitch)).add(0, -Math.sin(pitch), 0).normalize();
        Vec3 right = forward.cross(UP).normalize();
        Vec3 up = right.cross(forward);
        double tall = Math.tan(Math.toRadians(fov / 2.0));
        // Width is checked against height times aspect ratio, then trimmed by FILL. For FOV 42 on
        // 1920x1080: tan 21° ≈ 0.384, times 0.88 and 1.778 gives ≈ 0.600. The max(1, …) keeps a
        // zero-height window from dividing by zero.
        double across = tall * FILL * mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
        // Corners are taken relative to the union's centre, which the camera then looks along
        // forward at.
        Vec3 centre = all.getCenter();
        List<Vec3> corners = new ArrayList<>();
        for (AABB box : boxes) for (int i = 0; i < 8; i++) corners.add(new Vec3((i & 1) == 0 ? box.minX : box.maxX,
                (i & 2) == 0 ? box.minY : box.maxY, (i & 4) == 0 ? box.minZ : box.maxZ).subtract(centre));
        // binary search for the closest distance at which some camera height fits every corner,
        // then sit in the middle of that height band
        double low = 0, high = 240;
        for (int i = 0; i < 40; i++) {
            double mid = (low + high) / 2.0;
            if (lift(corners, forward, right, up, mid, tall, across) != null) high = mid; else low = mid;
        }
        // Rerun at the found distance to sit in the middle of the height band.
        double[] lift = lift(corners, forward, right, up, high, tall, across);
        double raise = lift == null ? 0 : (lift[0] + lift[1]) / 2.0;
        Vec3 pos = centre.subtract(forward.scale(high)).add(up.scale(raise));
        return new BattleCamera.Pose(pos, pos.add(forward.scale(high)), UP, fov);
    }

    /**
     * The band of camera heights at this distance that keeps every corner in frame, or {@code null}
     * when there is none.
     */
    @Nullable
    private static double[] lift(List<Vec3> corners, Vec3 forward, Vec3 right, Vec3 up, double distance, double tall, double wide) {
        // Starts unbounded and narrows with each corner. It crosses only when no height fits.
        double from = -Double.MAX_VALUE, to = Double.MAX_VALUE;
        for (Vec3 p : corners) {
            double depth = p.dot(forward) + distance;
            double y = p.dot(up);
            // A corner within half a block of the camera, or behind it, rules this distance out.
            if (depth <= 0.5 || Math.abs(p.dot(right)) > depth * wide) return null;
            // With the camera raised by h along up, a corner sits y - h above the view axis, and
            // up is square to forward, so its depth does not change with h. Keeping y - h at or
            // below 86% of the half-height gives h >= y - depth*tall*TOP; keeping it at or above
            // half the half-height below the axis gives the upper bound on the next line.
            from = Math.max(from, y - depth * tall * TOP);
            to = Math.min(to, y - depth * tall * BOTTOM);
        }
        return from <= to ? new double[] { from, to } : null;
    }

    /** Whether all of {@code boxes} would land inside the frame seen from {@code pose}. */
    private static boolean allInFrame(Minecraft mc, BattleCamera.Pose pose, List<AABB> boxes) {
        for (AABB box : boxes) if (!inFrame(mc, pose, box)) return false;
        return true;
    }

    /** Whether {@code box}, seen from {@code pose}, lands entirely inside the frame. */
    private static boolean inFrame(Minecraft mc, BattleCamera.Pose pose, AABB box) {
        Vec3 forward = pose.look().subtract(pose.pos()).normalize();
        Vec3 right = forward.cross(UP).normalize();
        Vec3 up = right.cross(forward);
        double tall = Math.tan(Math.toRadians(pose.fov() / 2.0));
        // There is no FILL, TOP or BOTTOM margin here. A pose just built by fit therefore passes
        // this check, and only real movement out of frame triggers a widen.
        double wide = tall * mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
        for (int i = 0; i < 8; i++) {
            Vec3 p = new Vec3((i & 1) == 0 ? box.minX : box.maxX, (i & 2) == 0 ? box.minY : box.maxY,
                    (i & 4) == 0 ? box.minZ : box.maxZ).subtract(pose.pos());
            double depth = p.dot(forward);
            if (depth <= 0 || Math.abs(p.dot(right)) > depth * wide || Math.abs(p.dot(up)) > depth * tall) return false;
        }
        return true;
    }
}
