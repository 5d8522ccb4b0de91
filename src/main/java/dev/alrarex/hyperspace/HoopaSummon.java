/*
 * Runs Hoopa's ring summons on the server, counted on this class's own tick. start builds a test
 * Hoopa and a legend and passes them to ringIn, which queues a Summoning; each tick a Summoning
 * throws a ring, opens a portal display above the landing spot, adds the legend, lowers it through
 * and lands it, while the ring shuts and flies home. Rings that move or resize are item displays
 * whose per-tick poses go once to nearby clients as a Track, and a Clip tells clients to hide the
 * part of the legend above the ring. All schedules share now and the static lists; stop settles
 * the legends and removes everything spawned here, and the load hook discards tagged leftovers.
 */
package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.math.Transformation;

import dev.alrarex.Packets;
import dev.alrarex.hyperspace.mixin.DisplayAccessor;
import dev.alrarex.hyperspace.mixin.ItemDisplayAccessor;
import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * Hoopa's rings: thrown from a wrist, opened over a landing spot so a legend drops through, then
 * closed and flown home. The flights and resizes play on clients as pose tracks (HoopaTracks) and
 * the legend is cut off at the ring by a clip plane (HoopaClip).
 */
public final class HoopaSummon {
    /** The tag on every display and test Hoopa spawned here. */
    private static final String TAG = "hyperspace_wormholes_hoopa_summon";
    /** Tracks and clips go to players this close, the tracking range of a display. */
    private static final double RANGE = 160;

    // ===== The ring models. =====
    /** The portal model's outside width at display scale 1, in blocks. */
    private static final float PORTAL_UNITS = 3.0f;
    /** The portal model's inside width at display scale 1, as HoopaEvent measures it. */
    private static final double INNER_UNITS = 2.275;
    /** Room left around a legend's hitbox inside the ring, and the narrowest ring. */
    private static final double INSIDE_ROOM = 1.0, MIN_INSIDE = 2.0;
    /** How far above a legend's head the ring hangs before it drops. */
    private static final double ABOVE_ROOM = 2.5;

    // ===== Timing, in ticks. =====
    /**
     * The throw, the opening and the least time the legend takes to come through the ring. After
     * that the ring shuts (CLOSE), flies home (HOME) and reaches the wrist CATCH_EARLY ticks before
     * the legend lands, which is when Hoopa catches its rings.
     */
    private static final int THROW = 9, OPEN = 9, EMERGE = 16, MIN_EMERGE = 4;
    /**
     * CLOSE is how long the portal takes to shrink, HOME how long the ring takes to fly back.
     */
    private static final int CLOSE = 8, HOME = 12, CATCH_EARLY = 4;
    /**
     * FALL is 8 + 12 + 4 = 24 ticks, from the ring shutting to the landing, so the legend is
     * always through the ring FALL ticks before it lands.
     */
    private static final int FALL = CLOSE + HOME + CATCH_EARLY;
    /** How far out along the wrist's direction a flight bends, as a share of its length. */
    private static final double BEND = 0.5;
    /** The overshoot of a ring that pops open. */
    private static final float POP = 1.2f;
    /** How far below a point ground is looked for. */
    private static final int GROUND_DEPTH = 16;

    // ===== The test summon. =====
    private static final String TEST_HOOPA = "hoopa djinn_state=unbound uncatchable";
    private static final String TEST_CLIP = "hoopa_unbound_hyperspace/summon2";
    /** The first legend's beat and wrists in that clip. */
    private static final int TEST_AT = 44;
    /**
     * Position, leaving direction and pose of each wrist in Hoopa's model, in the units Wrist
     * describes; OFF throws the ring and ON catches it.
     */
    private static final Wrist TEST_OFF = new Wrist(new double[]{-21.20, 75.43, 45.22},
            new double[]{0.093, -0.006, 0.996}, new float[]{0.0039f, 0.0464f, 0.0175f, 0.9988f});
    private static final Wrist TEST_ON = new Wrist(new double[]{-31.80, 83.07, 24.46},
            new double[]{-0.290, 0.439, 0.851}, new float[]{-0.2221f, -0.1591f, -0.0368f, 0.9612f});
    /**
     * The ring's width in model pixels; ringIn turns it into blocks with hoopaScale.
     */
    private static final float TEST_RING_PX = 8f;
    /** Hoopa floats this far beyond the landing spot and this high; it goes this long after. */
    private static final double TEST_BEHIND = 7, TEST_UP = 2;
    private static final int TEST_LINGER = 40;

    /**
     * The clip normal: the side below the ring is kept, so whatever part of the legend is still
     * above it stays hidden.
     */
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    /** Lies a ring model flat, its front facing down. */
    public static final Quaternionfc FLAT = new Quaternionf().rotationX((float) (Math.PI / 2));

    /**
     * Poses for a display, one per client tick: eight floats each, the translation, the rotation
     * quaternion xyzw and a uniform scale.
     */
    public record Track(int entity, float[] poses) implements CustomPacketPayload {
        public static final Type<Track> TYPE = new Type<>(Hyperspace.id("hoopa_track"));
        /** A var-int count, then the raw floats; a count that isn't whole poses is refused. */
        public static final StreamCodec<ByteBuf, Track> CODEC = StreamCodec.of(
                (buf, t) -> {ByteBufCodecs.VAR_INT.encode(buf, t.entity);
                    ByteBufCodecs.VAR_INT.encode(buf, t.poses.length);
                    for (float f : t.poses) buf.writeFloat(f);},
                buf -> {
                    int entity = ByteBufCodecs.VAR_INT.decode(buf);
                    int n = ByteBufCodecs.VAR_INT.decode(buf);
                    // Checked before the array is made: a negative count, one that isn't whole
                    // eight-float poses, or one larger than the remaining bytes can hold at four
                    // bytes a float is refused, so a count of 16 needs 64 readable bytes.
                    if (n < 0 || n % 8 != 0 || n > buf.readableBytes() / 4) {
                        throw new DecoderException("bad pose track length " + n);
                    }
                    float[] poses = new float[n];
                    // Floats are read back in the order the encoder wrote them.
                    for (int i = 0; i < n; i++) poses[i] = buf.readFloat();
                    return new Track(entity, poses);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A clip plane for an entity: the side the normal points to is kept. {@code on=false} clears
     * it.
     */
    public record Clip(int entity, boolean on, double x, double y, double z, float nx, float ny, float nz)
            implements CustomPacketPayload {
        public static final Type<Clip> TYPE = new Type<>(Hyperspace.id("hoopa_clip"));
        /** Field order is the wire format: the point as raw doubles, the normal as floats. */
        public static final StreamCodec<ByteBuf, Clip> CODEC = StreamCodec.of(
                (buf, c) -> {ByteBufCodecs.VAR_INT.encode(buf, c.entity);
                    ByteBufCodecs.BOOL.encode(buf, c.on);
                    ByteBufCodecs.DOUBLE.encode(buf, c.x);
                    ByteBufCodecs.DOUBLE.encode(buf, c.y);
                    ByteBufCodecs.DOUBLE.encode(buf, c.z);
                    ByteBufCodecs.FLOAT.encode(buf, c.nx);
                    ByteBufCodecs.FLOAT.encode(buf, c.ny);
                    ByteBufCodecs.FLOAT.encode(buf, c.nz);},
                buf -> new Clip(ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf),
                        ByteBufCodecs.FLOAT.decode(buf), ByteBufCodecs.FLOAT.decode(buf), ByteBufCodecs.FLOAT.decode(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A ring on Hoopa's wrist, in Hoopa's model at scale 1: {@code at} is {left, up, forward} in
     * pixels, {@code dir} the unit direction the ring leaves along, {@code rot} its pose xyzw.
     */
    public record Wrist(double[] at, double[] dir, float[] rot) {}

    /** Ticks counted by this class's own server tick; every schedule here runs on it. */
    private static long now;
    /**
     * Summons still being stepped, in the order they began.
     */
    private static final List<Summoning> summons = new ArrayList<>();
    /**
     * Rings whose trail is still being drawn.
     */
    private static final List<Flight> flights = new ArrayList<>();
    /**
     * Callbacks waiting for now to reach their tick; tick runs and drops them.
     */
    private static final List<Later> later = new ArrayList<>();
    /** Every entity spawned here and still in the world, so it can be cleared on a stop. */
    private static final List<Entity> spawned = new ArrayList<>();
    /** Their UUIDs, so a reloaded one can be told from a leftover. */
    private static final Set<UUID> ours = new HashSet<>();

    private HoopaSummon() {}

    public static void register() {
        // Both payloads travel from server to client only.
        Packets.toClient(Track.TYPE, Track.CODEC);
        Packets.toClient(Clip.TYPE, Clip.CODEC);
        // now advances once per server tick, after the server's own tick work.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick());
        // A tagged display or test Hoopa that we did not spawn is left from an earlier session.
        Wormholes.onEntityLoad((entity, level) -> {
            if (entity.getTags().contains(TAG) && !ours.contains(entity.getUUID())) entity.discard();
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> stop());
    }

    // ===== The test summon =====

    /**
     * Test summon: a Hoopa Unbound appears a little beyond the spot {@code dist} blocks ahead of
     * the player, facing them, and rings in the Pokemon of {@code spec} (random when empty) there.
     *
     * @return null when it started, or why it could not
     */
    public static @Nullable String start(ServerPlayer player, String spec, double dist) {
        ServerLevel level = player.serverLevel();
        try {
            // A missing species and an error during the lookup give the same reply.
            if (PokemonSpecies.getByName("hoopa") == null) return "Hoopa isn't loaded.";
        } catch (RuntimeException ex) {
            return "Hoopa isn't loaded.";
        }
        PokemonEntity legend;
        PokemonEntity hoopa;
        try {
            // The legend is made but not added to the level; drop adds it when the ring opens.
            legend = PokemonProperties.Companion.parse(spec).createEntity(level);
        } catch (RuntimeException ex) {
            return "Couldn't make " + (spec.isBlank() ? "a Pokemon" : spec) + ": " + ex.getMessage();
        }
        try {
            hoopa = PokemonProperties.Companion.parse(TEST_HOOPA).createEntity(level);
        } catch (RuntimeException ex) {
            return "Couldn't make Hoopa: " + ex.getMessage();
        }
        // Yaw only, pitch 0, so ahead stays level even when the player looks up or down.
        Vec3 ahead = Vec3.directionFromRotation(0, player.getYRot());
        Vec3 spot = player.position().add(ahead.scale(dist));
        // Ground is searched from 4 blocks above the spot downward; with none found the spot
        // itself is used.
        Vec3 land = orSpot(ground(level, spot.add(0, 4, 0)), spot);
        Vec3 behind = spot.add(ahead.scale(TEST_BEHIND));
        // Hoopa goes TEST_BEHIND blocks further along the same line, on its own ground, then
        // TEST_UP higher: a spot 5 blocks ahead puts Hoopa 12 blocks out and 2 above the ground
        // there.
        Vec3 away = orSpot(ground(level, behind.add(0, 4, 0)), behind).add(0, TEST_UP, 0);
        float yaw = HoopaFeed.yawTo(away, player.position());
        hoopa.moveTo(away.x, away.y, away.z, yaw, 0f);
        HoopaEvent.face(hoopa, yaw);
        // Held still in mid-air and unharmable for the whole show.
        hoopa.setNoAi(true);
        hoopa.setNoGravity(true);
        hoopa.setInvulnerable(true);
        hoopa.getEntityData().set(PokemonEntity.getUNBATTLEABLE(), true);
        // If Hoopa can't join, the command ends here and the legend is never added.
        if (!add(level, hoopa)) return "Hoopa couldn't appear here.";
        HoopaFeed.send(hoopa, TEST_CLIP, yaw);
        // The ring hangs the legend's height plus ABOVE_ROOM over the landing point: a legend 2
        // tall gets a ring 4.5 blocks up.
        Summoning summoning = ringIn(hoopa, legend, land, player.position(), TEST_AT, TEST_OFF, TEST_ON,
                TEST_RING_PX, away, land.y + aboveFor(legend.getBbHeight()), insideFor(legend));
        // The test Hoopa goes a while after its ring is home.
        summoning.after = () -> later(TEST_LINGER, () -> vanish(level, hoopa));
        Hyperspace.LOGGER.debug("[hoopa] {} test-summons '{}' {} blocks away", player.getName().getString(), spec, dist);
        return null;
    }

    // ===== Summoning =====

    /**
     * Rings a legend in: {@code at} ticks from now the ring leaves wrist {@code off}, opens at
     * {@code ringY} over {@code land} wide enough for {@code inside} blocks, and the legend is
     * added to the level and drops through it to {@code land}, facing {@code lookAt}; the ring then
     * shuts and flies home to wrist {@code on} of Hoopa standing at {@code away}.
     */
    public static Summoning ringIn(PokemonEntity hoopa, PokemonEntity legend, Vec3 land, Vec3 lookAt, int at,
            Wrist off, Wrist on, float ringPx, Vec3 away, double ringY, double inside) {
        // The ring width goes from model pixels to blocks at Hoopa's current scale, and the
        // legend's facing is the yaw from the landing spot to lookAt.
        var summoning = new Summoning((ServerLevel) hoopa.level(), hoopa, legend, land,
                HoopaFeed.yawTo(land, lookAt), at, off, on, (float) (ringPx * hoopaScale(hoopa)), away,
                new Vec3(land.x, ringY, land.z), inside);
        // Until it drops, the legend waits at the ring, out of the level.
        legend.moveTo(land.x, ringY, land.z, summoning.facing, 0f);
        // Stepping starts on the next tick of this class.
        summons.add(summoning);
        return summoning;
    }

    /** One legend's ring-in, stepped once a tick from the call. */
    public static final class Summoning {
        private final ServerLevel level;
        private final PokemonEntity hoopa, legend;
        private final Vec3 land, ring, away;
        private final float facing, ringSize;
        private final Wrist off, on;
        private final double inside;
        /**
         * now at creation; every age is counted from it.
         */
        private final long born;
        private final int throwAt, openAt, dropAt;
        /**
         * Not final, since landAt moves it.
         */
        private int landing;
        /**
         * Null before the portal opens, after it shuts, and when no display could join.
         */
        private @Nullable Display.ItemDisplay portal;
        /**
         * added means the legend is in the level, out that the summoning is over; the two was
         * flags hold the legend's own settings for land and settle to restore.
         */
        private boolean added, out, wasNoAi, wasNoGravity;
        /**
         * Runs once, on landing or on giving up.
         */
        private @Nullable Runnable after;

        private Summoning(ServerLevel level, PokemonEntity hoopa, PokemonEntity legend, Vec3 land, float facing,
                int at, Wrist off, Wrist on, float ringSize, Vec3 away, Vec3 ring, double inside) {
            this.level = level;
            this.hoopa = hoopa;
            this.legend = legend;
            this.land = land;
            this.facing = facing;
            this.off = off;
            this.on = on;
            this.ringSize = ringSize;
            this.away = away;
            this.ring = ring;
            this.inside = inside;
            born = now;
            // At least 1 because age 1 is the first age step acts on; at 0 the throw would never
            // fire.
            throwAt = Math.max(1, at);
            openAt = throwAt + THROW;
            dropAt = openAt + OPEN;
            // For the test's at of 44: throw at 44, open at 53, drop at 62 and landing at 62 + 16
            // + 24 = 102.
            landing = dropAt + EMERGE + FALL;
        }

        /** Whether the legend is out: landed, or gone so there is nothing left to wait for. */
        public boolean out() {
            return out;
        }

        /** The tick after the call on which the legend lands. */
        public int landing() {
            return landing;
        }

        /**
         * Moves the landing to {@code tick} after the call; the legend comes through the ring more
         * slowly to meet it. A tick too soon to make is moved to the soonest one.
         */
        public void landAt(int tick) {
            // For at 44 the soonest landing is 62 + 4 + 24 = 90, so asking for 80 gives 90, while
            // 120 lets the legend spend 34 ticks coming through.
            landing = Math.max(tick, dropAt + MIN_EMERGE + FALL);
        }

        /** False once done. */
        private boolean step() {
            int age = (int) (now - born);
            if (age < 1) return true;
            // Checked every step, so a legend removed at any point ends the summoning through
            // giveUp.
            if (legend.isRemoved()) {
                giveUp();
                return false;
            }
            // Worked out again each step from landing, so a landAt call takes effect on the next
            // tick; with landing 102 it is 78.
            int through = landing - FALL;
            // Each stage fires on exactly its tick, since the tests are equalities.
            if (age == throwAt) throwRing();
            if (age == openAt) openPortal();
            if (age == dropAt) {
                // The portal switches to its open model as the legend drops.
                if (portal != null) {
                    item(portal, ModItems.HOOPA_PORTAL.get());
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, ring.x, ring.y, ring.z, 60, inside / 3, 0.3, inside / 3, 0.2);
                    level.playSound(null, ring.x, ring.y, ring.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2, 0.8f);
                }
                if (!drop()) {
                    giveUp();
                    return false;
                }
            }
            // Strictly between drop and landing, so on the drop tick the legend stays at the ring
            // and on the landing tick land places it.
            if (age > dropAt && age < landing) descend(age, through);
            // The ring shuts the moment the legend is through, FALL ticks before landing.
            if (age == through) closePortal();
            if (age >= landing) {
                land();
                if (after != null) after.run();
                return false;
            }
            return true;
        }

        private Vec3 wrist(Wrist wrist) {
            double s = hoopaScale(hoopa);
            var ahead = Vec3.directionFromRotation(0, hoopa.getYRot());
            // left is ahead turned a quarter about the vertical: for yaw 0 ahead is (0, 0, 1) and
            // left is (1, 0, 0).
            var left = new Vec3(ahead.z, 0, -ahead.x);
            double[] at = wrist.at();
            // Pixel offsets become blocks at Hoopa's scale and are laid off from away: at 0.0625
            // blocks a pixel, 16 pixels up is one block up.
            return away.add(left.scale(at[0] * s)).add(0, at[1] * s, 0).add(ahead.scale(at[2] * s));
        }

        private void throwRing() {
            // With Hoopa gone no ring is thrown, but the portal still opens on time.
            if (hoopa.isRemoved()) return;
            Vec3 from = wrist(off);
            // Lasts THROW ticks, so the ring arrives at openAt, the tick the portal display
            // appears.
            fly(level, from, ring, hoopa.getYRot(), off, ringSize, THROW, false, null);
            level.playSound(null, from.x, from.y, from.z, SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 1.5f, 0.9f);
        }

        private void openPortal() {
            var display = EntityType.ITEM_DISPLAY.create(level);
            // Without a display the legend still comes, through no ring.
            if (display == null) return;
            // The display sits at the ring point; its size and tilt live in its transformation.
            display.setPos(ring.x, ring.y, ring.z);
            display.setYRot(hoopa.getYRot());
            ((ItemDisplayAccessor) display).hyperspace_wormholes$setItem(new ItemStack(ModItems.HOOPA_PORTAL_CLOSED.get()));
            ((DisplayAccessor) display).hyperspace_wormholes$setBrightness(new Brightness(15, 15));
            ((DisplayAccessor) display).hyperspace_wormholes$setViewRange(8f);
            ((DisplayAccessor) display).hyperspace_wormholes$setTransformation(flat(hoopFor(ringSize)));
            // If the display can't join, portal stays null and the later steps leave the ring out.
            if (!add(level, display)) return;
            portal = display;
            // Grows from hoopFor(ringSize), a portal ringSize blocks across, to the open scale:
            // inside 2.98 gives 2.98 / 2.275 ≈ 1.31, a ring about 3.93 blocks across.
            resize(display, hoopFor(ringSize), (float) (inside / INNER_UNITS), OPEN, true, FLAT);
            level.sendParticles(ParticleTypes.END_ROD, ring.x, ring.y, ring.z, 30, 1.2, 0.3, 1.2, 0.15);
            level.sendParticles(dust(0xF3FF00, 2.0f), ring.x, ring.y, ring.z, 30, 1.5, 0.3, 1.5, 0);
            level.playSound(null, ring.x, ring.y, ring.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2, 0.8f);
            level.playSound(null, ring.x, ring.y, ring.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 2, 0.7f);
        }

        /** Adds the legend at the ring, held there and cut off above it; false if it can't join. */
        private boolean drop() {
            legend.moveTo(ring.x, ring.y, ring.z, facing, 0f);
            HoopaEvent.face(legend, facing);
            // Saved so land and settle give the legend back its own AI and gravity.
            wasNoAi = legend.isNoAi();
            wasNoGravity = legend.isNoGravity();
            legend.setNoAi(true);
            legend.setNoGravity(true);
            legend.setDeltaMovement(Vec3.ZERO);
            // Sent first: the plane waits on the client for the entity, keyed by its id.
            sendClip(level, legend, ring, DOWN, true);
            // If the legend can't join, the plane just sent is cleared again.
            if (!level.addFreshEntity(legend)) {
                sendClip(level, legend, ring, DOWN, false);
                return false;
            }
            added = true;
            level.playSound(null, ring.x, ring.y, ring.z, SoundEvents.PORTAL_TRAVEL, SoundSource.HOSTILE, 0.4f, 1.4f);
            return true;
        }

        /**
         * The legend's feet go from the ring to one body height below it by {@code through}, then
         * ease down to the ground, leaving at the speed they came through.
         */
        private void descend(int age, int through) {
            double top = ring.y;
            // clear is where the feet are once the whole body is below the ring, but never lower
            // than the ground.
            double clear = Math.max(land.y, top - legend.getBbHeight());
            double y;
            if (age <= through) {
                // Through the ring the feet move at a steady rate from the ring down to clear.
                y = Mth.lerp((age - dropAt) / (double) (through - dropAt), top, clear);
            } else {
                double s = (age - through) / (double) (landing - through);
                double fall = clear - land.y;
                // Below the ring a cubic Hermite curve runs from clear to the ground, ending at
                // rest; its start speed carries on the rate through the ring over this stretch's
                // ticks, and the cap at three times the fall keeps the curve from dipping under
                // the ground. At the test timings a legend 2 tall covers 2 blocks in 16 ticks,
                // then starts at 0.125 × 24 = 3 against a fall of 2.5.
                double speed = Math.min((top - clear) / (through - dropAt) * (landing - through), 3 * fall);
                // At s 0 this is clear and at s 1 exactly land.y.
                y = clear - (speed * (s * s * s - 2 * s * s + s) + fall * (3 * s * s - 2 * s * s * s));
            }
            legend.setPos(land.x, y, land.z);
            // Motion and fall distance are cleared every tick so physics doesn't pull against the
            // placement or count a fall.
            legend.setDeltaMovement(Vec3.ZERO);
            legend.resetFallDistance();
            HoopaEvent.face(legend, facing);
        }

        /** Shuts the ring once the legend is through and flies it home to the wrist. */
        private void closePortal() {
            var display = portal;
            // Cleared first so a later giveUp does not close the same display again.
            portal = null;
            if (display == null) return;
            item(display, ModItems.HOOPA_PORTAL_CLOSED.get());
            // Shrinks from the open size back to the closed one, speeding up as it shuts.
            resize(display, (float) (inside / INNER_UNITS), hoopFor(ringSize), CLOSE, false, FLAT);
            level.playSound(null, ring.x, ring.y, ring.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2, 0.8f);
            // After CLOSE ticks the display goes and a ring flies HOME ticks back to the catching
            // wrist; at the test timings from 86 to 98, CATCH_EARLY ticks before the landing at
            // 102.
            later(CLOSE, () -> {
                remove(display);
                // Without Hoopa there is no wrist to fly to, so only the display is removed.
                if (!hoopa.isRemoved()) {
                    fly(level, ring, wrist(on), hoopa.getYRot(), on, ringSize, HOME, true, null);
                }
            });
        }

        private void land() {
            // A summoning already given up or settled does not land again.
            if (out) return;
            out = true;
            legend.moveTo(land.x, land.y, land.z, facing, 0f);
            HoopaEvent.face(legend, facing);
            legend.setDeltaMovement(Vec3.ZERO);
            legend.resetFallDistance();
            legend.setNoGravity(wasNoGravity);
            legend.setNoAi(wasNoAi);
            // Clearing the plane shows the whole legend again.
            sendClip(level, legend, ring, DOWN, false);
            // Half the hitbox width spreads the particles over its footprint.
            double w = legend.getBbWidth() / 2;
            level.sendParticles(ParticleTypes.END_ROD, land.x, land.y + 0.2, land.z, 24, w, 0.2, w, 0.08);
            level.sendParticles(dust(0xF3FF00, 1.4f), land.x, land.y + 0.2, land.z, 16, w, 0.2, w, 0);
            level.playSound(null, land.x, land.y, land.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 2, 0.7f);
            legend.cry();
        }

        /** The legend is gone before landing: the ring shuts where it is and nothing more comes. */
        private void giveUp() {
            if (out) return;
            out = true;
            // An open portal shrinks and is removed after CLOSE as in a normal close, but no ring
            // flies home.
            if (portal != null) {
                var display = portal;
                portal = null;
                item(display, ModItems.HOOPA_PORTAL_CLOSED.get());
                resize(display, (float) (inside / INNER_UNITS), hoopFor(ringSize), CLOSE, false, FLAT);
                later(CLOSE, () -> remove(display));
            }
            // A plane went out only if the legend was added.
            if (added) sendClip(level, legend, ring, DOWN, false);
            // after still runs, so the test Hoopa leaves even when the legend is lost.
            if (after != null) after.run();
        }

        /** On a stop: a legend caught mid-air is put down as it would have landed. */
        private void settle() {
            // Only a legend in the level and not yet out is moved; no clip message, sound or
            // particles go out.
            if (!added || out || legend.isRemoved()) return;
            out = true;
            legend.moveTo(land.x, land.y, land.z, facing, 0f);
            legend.setNoGravity(wasNoGravity);
            legend.setNoAi(wasNoAi);
        }
    }

    // ===== Rings in flight =====

    /**
     * Flies a thrown ring {@code size} blocks across from {@code from} to {@code to} in
     * {@code ticks}. Thrown ({@code homing} false), it leaves along the wrist's direction in the
     * wrist's pose and arrives flat; homing, it leaves flat and comes into the wrist pose from the
     * wrist's direction. {@code then} runs on arrival, on this class's own tick.
     */
    public static void fly(ServerLevel level, Vec3 from, Vec3 to, float yaw, Wrist wrist, float size, int ticks,
            boolean homing, @Nullable Runnable then) {
        // At least one step, so the division below never has a zero divisor.
        int n = Math.max(1, ticks);
        // Minecraft yaw turns the opposite way to a JOML Y rotation, hence the negated angle.
        var turn = new Quaternionf().rotationY((float) Math.toRadians(-yaw));
        float[] r = wrist.rot();
        // The wrist pose turned to Hoopa's yaw; mul writes into the new quaternion, leaving turn
        // as it was for the transform below.
        Quaternionf held = turn.mul(new Quaternionf(r[0], r[1], r[2], r[3]).normalize(), new Quaternionf());
        double[] d = wrist.dir();
        // The wrist direction turned the same way, so it points out from Hoopa in the world.
        Vector3f out = turn.transform(new Vector3f((float) d[0], (float) d[1], (float) d[2])).normalize();
        Vec3 dir = new Vec3(out.x, out.y, out.z);
        // The bend reaches out half the straight distance: a 10-block throw bends 5 blocks out.
        double reach = from.distanceTo(to) * BEND;
        // A throw bends out from its start along the wrist direction; a homing ring bends out from
        // its end, so it comes in along that direction.
        Vec3 bend = homing ? to.add(dir.scale(reach)) : from.add(dir.scale(reach));
        Quaternionfc start = homing ? FLAT : held, end = homing ? held : FLAT;

        Vec3[] path = new Vec3[n + 1];
        // Poses cover steps 1 to n and the path 0 to n: 9 ticks give 10 path points and 72 floats.
        // A throw eases as 1 - (1 - t)^2, three quarters along at half time; homing uses
        // smoothstep, 0.5 at the middle and about 0.156 at a quarter.
        float[] poses = new float[n * 8];
        for (int i = 0; i <= n; i++) {
            float t = (float) i / n;
            // A throw leaves fast and slows to its spot; a homing ring eases in and out.
            float s = homing ? t * t * (3 - 2 * t) : 1 - (1 - t) * (1 - t);
            path[i] = curve(from, bend, to, s);
            // Each pose is an offset from from, with the rotation slerped from start to end by the
            // same eased s.
            if (i > 0) put(poses, i - 1, path[i].subtract(from), new Quaternionf(start).slerp(end, s), size);
        }
        var ring = EntityType.ITEM_DISPLAY.create(level);
        if (ring != null) {
            // The display stays at from; every pose is an offset from there.
            ring.setPos(from.x, from.y, from.z);
            ((ItemDisplayAccessor) ring).hyperspace_wormholes$setItem(new ItemStack(ModItems.HOOPA_THROWN_RING.get()));
            ((DisplayAccessor) ring).hyperspace_wormholes$setBrightness(new Brightness(15, 15));
            ((DisplayAccessor) ring).hyperspace_wormholes$setViewRange(4f);
            ((DisplayAccessor) ring).hyperspace_wormholes$setTransformation(pose(Vec3.ZERO, start, size));
            // A Track goes out only when the ring joined; otherwise ring is null and the flight
            // still draws its trail and runs then.
            if (add(level, ring)) send(level, from, new Track(ring.getId(), poses));
            else ring = null;
        }
        // Recorded with start now, so it acts from the next tick on.
        flights.add(new Flight(level, ring, path, now, then));
    }

    /**
     * A ring in flight: its display, the path it follows, the count it began on and what runs on
     * arrival.
     */
    private record Flight(ServerLevel level, @Nullable Display.ItemDisplay ring, Vec3[] path, long start,
            @Nullable Runnable then) {
        /** Leaves a trail; false once it has arrived. */
        boolean step() {
            int i = (int) (now - start);
            if (i < 1) return true;
            int n = path.length - 1;
            // Clamped to the last point of the path.
            Vec3 here = path[Math.min(i, n)];
            // Two dust colours alternate by tick parity, with an end rod spark every other tick.
            level.sendParticles(dust(i % 2 == 0 ? 0xFFE145 : 0xF9C539, 1.2f), here.x, here.y, here.z, 2, 0.08, 0.08, 0.08, 0);
            if (i % 2 == 0) level.sendParticles(ParticleTypes.END_ROD, here.x, here.y, here.z, 1, 0.05, 0.05, 0.05, 0.005);
            // At i equal to n, 12 for a homing ring, the display is removed and then runs; remove
            // accepts a null ring.
            if (i < n) return true;
            remove(ring);
            if (then != null) then.run();
            return false;
        }
    }

    private static Vec3 curve(Vec3 a, Vec3 b, Vec3 c, double s) {
        double u = 1 - s;
        // A quadratic Bézier: it starts at a, ends at c and is pulled toward b without passing
        // through it; s 0.5 gives a/4 + b/2 + c/4.
        return a.scale(u * u).add(b.scale(2 * s * u)).add(c.scale(s * s));
    }

    // ===== Ring sizes and poses =====

    /**
     * Scales a ring display from {@code from} to {@code to} over {@code ticks}, turned by
     * {@code turn}: opening, it pops a little past its size; closing, it speeds up as it shuts.
     * Clients play it as a track; the display takes the end pose once it is over.
     */
    public static void resize(@Nullable Display.ItemDisplay display, float from, float to, int ticks, boolean opening,
            Quaternionfc turn) {
        // Nothing plays for a missing or removed display, or one whose level is not a server
        // level.
        if (display == null || display.isRemoved() || !(display.level() instanceof ServerLevel level)) return;
        // A zero or negative length sets the end pose at once.
        if (ticks <= 0) {
            HoopaFeed.pose(display, pose(Vec3.ZERO, turn, to), 0);
            return;
        }
        float[] poses = new float[ticks * 8];
        for (int i = 1; i <= ticks; i++) {
            float t = (float) i / ticks;
            // Opening overshoots and settles: k is 0 at t 0, 1.025 at t 0.5 and 1 at t 1. Closing
            // uses t cubed, slow at first and fastest at the end.
            float k = opening ? 1 + (POP + 1) * (t - 1) * (t - 1) * (t - 1) + POP * (t - 1) * (t - 1) : t * t * t;
            // Scale goes from from toward to by k, so k past 1 means a ring wider than its final
            // size.
            put(poses, i - 1, Vec3.ZERO, turn, Mth.lerp(k, from, to));
        }
        send(level, display.position(), new Track(display.getId(), poses));
        // Scheduled for the track's own length; a display removed by then is skipped.
        later(ticks, () -> {
            if (!display.isRemoved()) HoopaFeed.pose(display, pose(Vec3.ZERO, turn, to), 0);
        });
    }

    /** A horizontal ring at a uniform display scale. */
    public static Transformation flat(float scale) {
        return pose(Vec3.ZERO, FLAT, scale);
    }

    /** The portal display scale for a ring {@code size} blocks across. */
    public static float hoopFor(float size) {
        // A ring 3 blocks across is display scale 1, one 1.5 across is 0.5.
        return size / PORTAL_UNITS;
    }

    /** Blocks per pixel of Hoopa's model, at its current size. */
    public static double hoopaScale(PokemonEntity hoopa) {
        // Model pixels are sixteenths of a block at scale 1, times the form's base scale and the
        // Pokemon's own scale.
        return hoopa.getPokemon().getForm().getBaseScale() * hoopa.getPokemon().getEffectiveScale() / 16.0f;
    }

    /** The inside width of a ring a legend fits through: its hitbox's diagonal and some room. */
    public static double insideFor(PokemonEntity legend) {
        // A hitbox 1.4 wide gives 1.4 × 1.414 + 1 ≈ 2.98; one 0.6 wide would give about 1.85 and
        // is raised to 2.
        return Math.max(MIN_INSIDE, legend.getBbWidth() * Math.sqrt(2) + INSIDE_ROOM);
    }

    /** The outside width of a ring {@code inside} blocks wide inside. */
    public static double outsideFor(double inside) {
        // The portal model's outside to inside ratio: 2.275 inside is 3 outside.
        return inside * PORTAL_UNITS / INNER_UNITS;
    }

    /** How high above the ground a ring hangs for a legend {@code height} blocks tall. */
    public static double aboveFor(double height) {
        return height + ABOVE_ROOM;
    }

    private static Transformation pose(Vec3 at, Quaternionfc turn, float scale) {
        // The turn is the left rotation and the right rotation is the identity, so the scale is
        // the same along every turned axis.
        return new Transformation(new Vector3f((float) at.x, (float) at.y, (float) at.z), new Quaternionf(turn),
                new Vector3f(scale, scale, scale), new Quaternionf());
    }

    private static void put(float[] poses, int i, Vec3 at, Quaternionfc turn, float scale) {
        // Pose i fills floats 8i to 8i + 7 in the order Track gives.
        int o = i * 8;
        poses[o] = (float) at.x;
        poses[o + 1] = (float) at.y;
        poses[o + 2] = (float) at.z;
        poses[o + 3] = turn.x();
        poses[o + 4] = turn.y();
        poses[o + 5] = turn.z();
        poses[o + 6] = turn.w();
        poses[o + 7] = scale;
    }

    // ===== Small things =====

    /** Sends a clip plane for a Pokemon to the players near it. */
    public static void sendClip(ServerLevel level, PokemonEntity entity, Vec3 point, Vec3 normal, boolean on) {
        // Sent to players near the entity, which may stand far from the plane point.
        send(level, entity.position(), new Clip(entity.getId(), on, point.x, point.y, point.z,
                (float) normal.x, (float) normal.y, (float) normal.z));
    }

    /** Dust of an RGB colour. */
    public static DustParticleOptions dust(int rgb, float size) {
        // Red, green and blue are the high, middle and low bytes of rgb, each divided by 255 into
        // the range 0 to 1.
        return new DustParticleOptions(new Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f), size);
    }

    /**
     * The first surface at or below {@code at}, straight down, or null when there is none within
     * reach or the point is inside something solid.
     */
    public static @Nullable Vec3 ground(ServerLevel level, Vec3 at) {
        var block = new BlockPos.MutableBlockPos();
        int top = Mth.floor(at.y);
        // Looks at 17 block rows, from the point's own down to 16 below it.
        for (int y = top; y >= top - GROUND_DEPTH; y--) {
            block.set(Mth.floor(at.x), y, Mth.floor(at.z));
            VoxelShape shape = level.getBlockState(block).getCollisionShape(level, block);
            if (shape.isEmpty()) continue;
            // The top of the block's collision shape: a bottom slab on row 68 tops out at 68.5.
            double surface = y + shape.max(Direction.Axis.Y);
            // A surface above the point means it started inside that block, which counts as no
            // ground.
            return surface > at.y ? null : new Vec3(at.x, surface, at.z);
        }
        return null;
    }

    private static Vec3 orSpot(@Nullable Vec3 found, Vec3 spot) {
        return found != null ? found : spot;
    }

    private static void send(ServerLevel level, Vec3 at, CustomPacketPayload payload) {
        for (ServerPlayer player : level.players()) {
            // Squared distances are compared, so the check is under 25600 for 160 blocks with no
            // square root.
            if (player.position().distanceToSqr(at) < RANGE * RANGE) PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private static void item(Display.ItemDisplay display, Item item) {
        ((ItemDisplayAccessor) display).hyperspace_wormholes$setItem(new ItemStack(item));
    }

    /** Tags and adds an entity of ours; false if it did not join. */
    private static boolean add(ServerLevel level, Entity entity) {
        entity.addTag(TAG);
        // The UUID goes in before the add, so the load hook seeing the entity as it joins does not
        // take it for a leftover; a failed add takes it out again.
        ours.add(entity.getUUID());
        if (!level.addFreshEntity(entity)) {
            ours.remove(entity.getUUID());
            return false;
        }
        // Only entities that joined are kept for stop to remove.
        spawned.add(entity);
        return true;
    }

    private static void remove(@Nullable Entity entity) {
        // Accepts null for a flight whose display never joined.
        if (entity == null) return;
        ours.remove(entity.getUUID());
        spawned.remove(entity);
        entity.discard();
    }

    private static void vanish(ServerLevel level, Entity entity) {
        if (entity.isRemoved()) return;
        // Effects centre on the middle of the body.
        double h = entity.getBbHeight() / 2;
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, entity.getX(), entity.getY() + h, entity.getZ(), 60, 0.6, h, 0.6, 0.2);
        level.sendParticles(dust(0xF3FF00, 1.4f), entity.getX(), entity.getY() + h, entity.getZ(), 20, 0.6, h, 0.6, 0);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PORTAL_TRAVEL, SoundSource.HOSTILE, 0.3f, 1.8f);
        remove(entity);
    }

    // ===== Scheduling =====

    private static final class Later {
        final long at;
        final Runnable run;

        Later(long at, Runnable run) {
            this.at = at;
            this.run = run;
        }
    }

    /** Runs {@code run} on this class's tick {@code ticks} from now. */
    private static void later(int ticks, Runnable run) {
        // Runs on the first tick where now has reached the target: later(8) at now 100 runs when
        // now becomes 108.
        later.add(new Later(now + ticks, run));
    }

    /** Steps run over copies, so anything they start joins the lists safely. */
    private static void tick() {
        // now advances first, so something created since the last tick sees age 1.
        now++;
        // Summons step before flights and flights before callbacks; a flight a summoning starts
        // this tick is stepped too, but at age 0 it waits.
        for (var summoning : List.copyOf(summons)) if (!summoning.step()) summons.remove(summoning);
        for (var flight : List.copyOf(flights)) if (!flight.step()) flights.remove(flight);
        for (var l : List.copyOf(later)) {
            if (l.at > now) continue;
            // Dropped before it runs, so a callback that schedules another leaves this pass
            // undisturbed.
            later.remove(l);
            l.run.run();
        }
    }

    private static void stop() {
        // Legends mid-drop are put on the ground before the lists empty; pending then, after and
        // later callbacks never run.
        for (var summoning : summons) summoning.settle();
        summons.clear();
        flights.clear();
        later.clear();
        // Iterates a copy because remove takes each entity out of spawned.
        for (var entity : List.copyOf(spawned)) remove(entity);
    }
}
