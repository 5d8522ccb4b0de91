package dev.alrarex.wormholes.client;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.render.RenderStages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side ambience of the Ultra Plant dimension: fireflies over the canopy floor, smoke drifting
 * out of lit pockets, and electric sparks around statue Pokémon.
 */
public final class UltraPlantAmbience {
    /** Ticks between pocket scans. */
    private static final int SCAN_EVERY = 20;
    /** Fireflies spawn only over floors below this height. */
    private static final int TOWER_TOP = 84;

    /** Most fireflies spawned per tick. */
    private static final int FIREFLY_MAX = 250;
    /**
     * Base lifetime in ticks. The actual lifetime is 50–79.
     */
    private static final int FIREFLY_LIFE = 50;
    /** Fireflies spawned per tick per square block of the sampled area. */
    private static final double FIREFLY_DENSITY = 0.0003;

    /** Base scale of a firefly. */
    private static final float FIREFLY_SIZE = 2.4f;
    /** Beyond this distance fireflies grow with distance, so far ones stay visible. */
    private static final float FIREFLY_NEAR = 40f;
    /** The two ends of the firefly colour range, blended per firefly. */
    private static final float[] FIREFLY_DIM = {0.2f, 0.55f, 1f};
    private static final float[] FIREFLY_BRIGHT = {0.40f, 0.85f, 1f};

    /** A plain particle sprite, tinted per firefly. */
    private static final ResourceLocation SPECK = ResourceLocation.withDefaultNamespace("generic_0");
    /** Ticks between spark bursts around statues. */
    private static final int SPARK_EVERY = 3;
    /**
     * Blocks the player's box is grown by in every direction.
     */
    private static final int SPARK_RANGE = 96;

    /**
     * Chunk radius of the pocket scan: 11 × 11 = 121 chunks.
     */
    private static final int POCKET_CHUNKS = 5;
    /** Ticks between smoke puffs from each pocket. */
    private static final int POCKET_EVERY = 4;
    /** Most tracked smoke puffs at once. */
    private static final int PUFF_LIMIT = 600;
    /**
     * Most blocks walked along out when looking for the mouth.
     */
    private static final int MOUTH_SEARCH = 6;
    /** Horizontal speed of a puff while still inside its pocket. */
    private static final double POCKET_IN = 0.16;
    /** Horizontal speed of a puff leaving the mouth, before jitter. */
    private static final double POCKET_OUT = 0.22;
    /**
     * Horizontal speed factor per tick after leaving. 0.22 × 0.88^10 ≈ 0.061 after ten ticks.
     */
    private static final double POCKET_BEND = 0.88;
    /**
     * Cap on upward speed. From 0, POCKET_LIFT reaches it in 12 ticks.
     */
    private static final double POCKET_RISE = 0.07;
    /** Upward speed gained per tick once out of the pocket, up to POCKET_RISE. */
    private static final double POCKET_LIFT = 0.006;

    /** Widens the view cone used to cull fireflies. */
    private static final float VIEW_MARGIN = 1.15f;
    /** Fireflies this close to the camera are always drawn. */
    private static final double NEAR = 4.0;

    /**
     * pos is a light block, out is its open side, and depth is the distance in blocks from pos to
     * the mouth.
     */
    private record Pocket(BlockPos pos, Direction out, double depth) {}

    /** A tracked smoke particle and its velocity; insideTicks counts the ticks it still spends inside the pocket. */
    private static final class Puff {
        final Particle particle;
        double vx, vy, vz;
        int insideTicks;

        Puff(Particle particle, double vx, double vz, int insideTicks) {
            this.particle = particle;
            this.vx = vx;
            this.vz = vz;
            this.insideTicks = insideTicks;
        }
    }

    private static final List<Pocket> pockets = new ArrayList<>();
    private static final List<Puff> puffs = new ArrayList<>();
    private static int ticks;
    /** Cosine of the half-angle of the view cone, updated each frame from the projection. */
    private static float viewCos = -1f;

    private UltraPlantAmbience() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> tick());
        RenderStages.start(event -> {
            // Tangent of the half-angle to the screen corner, with margin.
            Matrix4f p = event.getProjectionMatrix();
            // For a perspective projection, 1/m00 and 1/m11 are the tangents to the screen's side
            // and top edges. Their root sum of squares gives the corner. At a 70° vertical FOV and
            // 16:9: √(0.70² + 1.245²) ≈ 1.43, × 1.15 ≈ 1.64.
            float tan = VIEW_MARGIN * (float) Math.sqrt(1f / (p.m00() * p.m00()) + 1f / (p.m11() * p.m11()));
            // cos(atan(t)) = 1/√(1 + t²). The example above gives about 0.52.
            viewCos = (float) (1 / Math.sqrt(1 + tan * tan));
        });
    }

    private static boolean inView(Camera camera, double x, double y, double z) {
        Vec3 cam = camera.getPosition();
        Vector3f look = camera.getLookVector();
        double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Testing dot ≥ viewCos·d compares the angle without dividing by d. A point at the camera
        // passes through NEAR.
        return d < NEAR || dx * look.x() + dy * look.y() + dz * look.z() >= viewCos * d;
    }

    private static void scanPockets(ClientLevel level, BlockPos at) {
        pockets.clear();
        // >> 4 turns a block coordinate into a chunk coordinate, rounding down also for negatives.
        for (int cx = (at.getX() >> 4) - POCKET_CHUNKS; cx <= (at.getX() >> 4) + POCKET_CHUNKS; cx++)
            for (int cz = (at.getZ() >> 4) - POCKET_CHUNKS; cz <= (at.getZ() >> 4) + POCKET_CHUNKS; cz++) {
                // false means no loading. Chunks the client lacks come back null and are skipped.
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
                if (chunk == null)
                    continue;
                LevelChunkSection[] sections = chunk.getSections();
                for (int i = 0; i < sections.length; i++) {
                    LevelChunkSection section = sections[i];
                    // maybeHas checks only the palette. It cheaply skips sections that cannot hold
                    // a light block, and the loop below still checks each block.
                    if (section.hasOnlyAir() || !section.maybeHas(s -> s.is(Blocks.LIGHT)))
                        continue;
                    int y0 = chunk.getSectionYFromSectionIndex(i) << 4;
                    for (int x = 0; x < 16; x++)
                        for (int y = 0; y < 16; y++)
                            for (int z = 0; z < 16; z++)
                                if (section.getBlockState(x, y, z).is(Blocks.LIGHT)) {
                                    // The low four bits of cx << 4 are zero, so OR with 0–15
                                    // equals adding, even for negative cx.
                                    BlockPos pos = new BlockPos(cx << 4 | x, y0 + y, cz << 4 | z);
                                    Direction out = open(level, pos);
                                    if (out != null)
                                        pockets.add(new Pocket(pos, out, mouth(level, pos, out)));
                                }
                }
            }
    }

    /** The horizontal side with the longest run of air (at least two blocks, counting up to four), or null. */
    @Nullable
    private static Direction open(ClientLevel level, BlockPos pos) {
        Direction best = null;
        // Starting at 1 means a side needs at least two air blocks. With the strict test, ties
        // keep the earlier side.
        int bestRun = 1;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int run = 0;
            while (run < 4 && level.getBlockState(pos.relative(d, run + 1)).isAir())
                run++;
            if (run <= bestRun)
                continue;
            bestRun = run;
            best = d;
        }
        return best;
    }

    /** Distance along out to the pocket's mouth: past the first cell open two blocks upward, otherwise where the passage ends. */
    private static double mouth(ClientLevel level, BlockPos pos, Direction out) {
        // Example: air at 1 and 2 with open sky above 3 gives 3.5. A wall at 3 gives 2.5.
        // Exhausting the search gives 6.5.
        int k = 1;
        while (k <= MOUTH_SEARCH) {
            BlockPos cell = pos.relative(out, k);
            if (!level.getBlockState(cell).isAir())
                break;
            if (level.getBlockState(cell.above()).isAir() && level.getBlockState(cell.above(2)).isAir())
                return k + 0.5;
            k++;
        }
        return k - 0.5;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Outside the dimension all tracked state is dropped, but ticks keeps counting.
        if (level == null || mc.player == null || level.dimension() != Wormholes.ULTRA_PLANT) {
            pockets.clear();
            puffs.clear();
            return;
        }
        // While paused nothing advances, and the state is kept.
        if (mc.isPaused())
            return;
        ticks++;
        // Once a second at 20 ticks per second. Until the next scan, pockets stays empty.
        if (ticks % SCAN_EVERY == 0)
            scanPockets(level, mc.player.blockPosition());

        RandomSource random = level.getRandom();
        fireflies(mc, level, random);
        // Runs before this tick's new puffs are added, so a fresh puff is first steered on the
        // next tick.
        bend();
        if (ticks % SPARK_EVERY == 0)
            sparks(mc, level, random);
        if (ticks % POCKET_EVERY != 0)
            return;

        for (Pocket p : pockets)
            puff(mc, p, random);
    }

    private static void puff(Minecraft mc, Pocket p, RandomSource random) {
        if (puffs.size() >= PUFF_LIMIT)
            return;
        double ox = p.out().getStepX(), oz = p.out().getStepZ();
        // Unit vector across out, used to spread puffs sideways.
        double sx = -oz, sz = ox; // across the direction of travel
        double side = random.nextGaussian() * 0.25;
        double x = p.pos().getX() + 0.5 + sx * side;
        double z = p.pos().getZ() + 0.5 + sz * side;
        double y = p.pos().getY() + 0.3 + random.nextDouble() * 0.4;
        Particle smoke = mc.particleEngine.createParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                x, y, z, ox * POCKET_IN, 0, oz * POCKET_IN);
        if (smoke == null)
            return;
        double speed = POCKET_OUT * (0.8 + random.nextDouble() * 0.4);
        // Ticks needed to cross depth at POCKET_IN. For example, depth 2.5 gives ceil(15.6) = 16
        // ticks.
        puffs.add(new Puff(smoke, ox * speed, oz * speed, Mth.ceil(p.depth() / POCKET_IN)));
    }

    /** Two phases: move out of the pocket at a steady flat speed, then slow down and rise. */
    private static void bend() {
        Iterator<Puff> it = puffs.iterator();
        while (it.hasNext()) {
            Puff p = it.next();
            if (!p.particle.isAlive()) {
                it.remove();
                continue;
            }
            if (p.insideTicks > 0) {
                p.insideTicks--;
                // Rescales the stored horizontal velocity to POCKET_IN, keeping its direction. It
                // is never zero, since out is horizontal and speed is at least 0.176.
                double inward = POCKET_IN / Math.hypot(p.vx, p.vz);
                p.particle.setParticleSpeed(p.vx * inward, 0, p.vz * inward);
            } else {
                // Decay starts from the stored exit speed, not the inside speed. vy starts at 0.
                p.vx *= POCKET_BEND;
                p.vz *= POCKET_BEND;
                p.vy = Math.min(POCKET_RISE, p.vy + POCKET_LIFT);
                p.particle.setParticleSpeed(p.vx, p.vy, p.vz);
            }
        }
    }

    /** Random electric sparks around statue Pokémon near the player. */
    private static void sparks(Minecraft mc, ClientLevel level, RandomSource random) {
        AABB around = mc.player.getBoundingBox().inflate(SPARK_RANGE);
        for (PokemonEntity e : level.getEntitiesOfClass(PokemonEntity.class, around,
                p -> p.getAspects().contains("hyperspace_statue"))) {
            // Sparks gather near the top of the body.
            double size = e.getBbHeight(), spread = 0.12 * size;
            double cy = e.getY() + size * 0.86;
            // Zero to two sparks per statue per burst.
            for (int i = random.nextInt(3); i > 0; i--)
                mc.particleEngine.createParticle(ParticleTypes.ELECTRIC_SPARK,
                        e.getX() + random.nextGaussian() * spread, cy + random.nextGaussian() * spread,
                        e.getZ() + random.nextGaussian() * spread,
                        random.nextGaussian() * 0.08, random.nextGaussian() * 0.08, random.nextGaussian() * 0.08);
        }
    }

    private static void fireflies(Minecraft mc, ClientLevel level, RandomSource random) {
        BlockPos.MutableBlockPos top = new BlockPos.MutableBlockPos();
        int range = mc.options.getEffectiveRenderDistance() * 16;
        // The sampled square is 2 * range wide.
        int count = (int) Math.min(FIREFLY_MAX, FIREFLY_DENSITY * 4 * range * range);
        TextureAtlasSprite sprite = sprite(mc);
        for (int i = 0; i < count; i++) {
            int x = Mth.floor(mc.player.getX() + (random.nextDouble() * 2 - 1) * range);
            int z = Mth.floor(mc.player.getZ() + (random.nextDouble() * 2 - 1) * range);
            if (!level.hasChunk(x >> 4, z >> 4))
                continue;
            // The topmost motion-blocking block of the column.
            top.set(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1, z);
            if (top.getY() >= TOWER_TOP || !floor(level, top))
                continue;
            // The spawn point is 0.2–2.2 blocks above the top face, then lowered 0.125 in the
            // constructor.
            Firefly fly = new Firefly(level, x + random.nextDouble(), top.getY() + 1.2 + random.nextDouble() * 2.0,
                    z + random.nextDouble(), sprite);
            float t = random.nextFloat();
            fly.setColor(Mth.lerp(t, FIREFLY_DIM[0], FIREFLY_BRIGHT[0]),
                    Mth.lerp(t, FIREFLY_DIM[1], FIREFLY_BRIGHT[1]),
                    Mth.lerp(t, FIREFLY_DIM[2], FIREFLY_BRIGHT[2]));
            fly.setLifetime(FIREFLY_LIFE + random.nextInt(30));
            double far = Math.hypot(x - mc.player.getX(), z - mc.player.getZ());
            // Scale grows linearly past FIREFLY_NEAR. At 80 blocks the scale is doubled to 4.8.
            fly.scale(FIREFLY_SIZE * (float) Math.max(1f, far / FIREFLY_NEAR));
            mc.particleEngine.add(fly);
        }
    }

    private static TextureAtlasSprite sprite(Minecraft mc) {
        return ((TextureAtlas) mc.getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES))
                .getSprite(SPECK);
    }

    /** A fullbright firefly drifting slowly downward. */
    private static final class Firefly extends TextureSheetParticle {
        Firefly(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
            // A slow random downward drift.
            super(level, x, y - 0.125, z, 0, level.random.nextFloat() * -1.9 * level.random.nextFloat() * 0.1, 0);
            setSprite(sprite);
            setSize(0.001f, 0.001f);
            // Runs before scale() in fireflies, so the final size is this random factor times the
            // scale set there.
            quadSize *= random.nextFloat() * 0.6f + 0.6f;
            hasPhysics = false;
            friction = 1f;
            gravity = 0f;
        }

        // Moves without physics and dies at the end of its lifetime.
        @Override
        public void tick() {
            // Previous positions let rendering interpolate between ticks.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            // The post-increment removes the particle on the tick its age reaches lifetime.
            if (this.age++ >= this.lifetime)
                this.remove();
            else {
                this.x += this.xd;
                this.y += this.yd;
                this.z += this.zd;
            }
        }

        /** Skips fireflies outside the view cone. */
        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            if (inView(camera, x, y, z))
                super.render(buffer, camera, partialTick);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
        }

        /** Always fully lit. */
        @Override
        protected int getLightColor(float partialTick) {
            // Packs the maximum block light and sky light, 15 each.
            return 0xF000F0;
        }
    }

    private static boolean floor(ClientLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Fireflies appear only over these blocks.
        return state.is(Blocks.DARK_OAK_LEAVES) || state.is(Blocks.BLACKSTONE) || state.is(Blocks.OBSIDIAN);
    }
}
