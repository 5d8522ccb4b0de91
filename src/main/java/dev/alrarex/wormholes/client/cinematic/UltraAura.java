package dev.alrarex.wormholes.client.cinematic;


import net.minecraft.world.phys.Vec3;

/**
 * Draws golden glitter sparks rising off wild Ultra Necrozma while they are powered up or battling.
 * Model cube centres are sampled while the model renders, and the sparks are drawn afterwards as
 * camera facing quads.
 */
public final class UltraAura {

    private static final int SPARKS = 110; // sparks per body
    private static final int CUBE_STEP = 2; // sample every nth model cube
    private static final int STEPS = 7; // rising steps per spark cycle
    private static final double RISE = 0.2; // climb per cycle, scaled by body height
    private static final double PIXEL = 0.011; // spark grid size, scaled by body height
    private static final float[][] COLOURS = { // warm white to orange, by rise step
        { 1.0F, 0.97F, 0.72F }, { 1.0F, 0.80F, 0.22F }, { 0.93F, 0.52F, 0.10F }
    };
    private static final float[][] CORNERS = {
        { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 }
    };

    /** Sampled body points in world space, their vertical extent and the game tick they were taken at. */
    private record Body(java.util.List<Vec3> points, double size, long frame) {}

    private static final java.util.Map<Integer, Body> BODIES = new java.util.HashMap<>();

    // Entity ids marked as powered up.
    private static final java.util.Set<Integer> POWERED = new java.util.HashSet<>();

    private static boolean registered;

    private UltraAura() {}

    /** Registers the render pass and the tick cleanup. Idempotent. */
    public static void register() {
        // Listeners would otherwise be added twice and every aura drawn twice.
        if (registered) {
            return;
        }
        registered = true;
        dev.alrarex.wormholes.client.render.RenderStages.last(UltraAura::collect);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            net.neoforged.neoforge.client.event.ClientTickEvent.Post.class, event -> {
                // Keeps the sets bounded by what is actually loaded.
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                // Entity ids belong to a level, so all marks are dropped when none is loaded.
                if (client.level == null) {
                    BODIES.clear();
                    POWERED.clear();
                    return;
                }
                // Powered marks are pruned first, so the body pruning below sees the current set.
                POWERED.removeIf(id -> !(client.level.getEntity(id)
                    instanceof com.cobblemon.mod.common.entity.pokemon.PokemonEntity p)
                    || p.isRemoved() || !ultra(p));
                BODIES.keySet().removeIf(id -> !(client.level.getEntity(id)
                    instanceof com.cobblemon.mod.common.entity.pokemon.PokemonEntity p) || !shows(p));
            });
    }

    /** Marks the entity as powered up. */
    static void powered(int entityId) {
        POWERED.add(entityId);
    }

    /** Clears the powered-up mark. */
    static void release(int entityId) {
        POWERED.remove(entityId);
    }

    private static boolean ultra(com.cobblemon.mod.common.entity.pokemon.PokemonEntity pokemon) {
        return pokemon.getEntityData().get(
            com.cobblemon.mod.common.entity.pokemon.PokemonEntity.getASPECTS())
            .contains("ultra-fusion");
    }

    // Shown on wild Ultra Necrozma only.
    static boolean shows(
        com.cobblemon.mod.common.entity.pokemon.PokemonEntity pokemon) {
        if (!ultra(pokemon) || pokemon.getOwner() != null) {
            return false;
        }
        if (UltraBurstCinematic.isBoss(pokemon)) {
            return false;
        }
        if (NecrozmaSceneCinematic.isBoss(pokemon)) {
            // The scene's boss shows the aura only from frame 266 on, and not in scene kind 1.
            return NecrozmaSceneCinematic.kind() != 1 && NecrozmaSceneCinematic.frame(0) >= 266;
        }
        return POWERED.contains(pokemon.getId()) || pokemon.isBattling();
    }

    /**
     * Samples every second model cube of a shown Pokémon while its world matrix is current and stores the
     * world-space centres per entity for the render pass.
     */
    public static void track(
        net.minecraft.world.entity.Entity entity,
        com.cobblemon.mod.common.client.render.models.blockbench.PosableModel model,
        com.cobblemon.mod.common.client.render.models.blockbench.PosableState state) {
        if (!(entity instanceof com.cobblemon.mod.common.entity.pokemon.PokemonEntity pokemon) || !shows(pokemon)) {
            return;
        }
        // Without a root locator there is no world matrix, so nothing is sampled.
        com.cobblemon.mod.common.client.render.MatrixWrapper root = state.getLocatorStates().get("root");
        if (root == null) {
            return;
        }
        com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
        // Rotating by π about Z negates x and y.
        pose.last().pose().set(root.getMatrix()).rotateZ(-(float) Math.PI);
        java.util.List<Vec3> points = new java.util.ArrayList<>();
        org.joml.Vector3f centre = new org.joml.Vector3f();
        // Arrays let the visitor lambda update the values. The counter spans all parts, so every
        // second cube of the whole model is taken.
        int[] count = { 0 };
        float[] box = { Float.MAX_VALUE, -Float.MAX_VALUE };
        Vec3 at = entity.getPosition(state.getPartialTicks());
        for (java.util.Map.Entry<String, com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone> top
            : model.getRootPart().getChildren().entrySet()) {
            if (!(top.getValue() instanceof net.minecraft.client.model.geom.ModelPart part)) {
                continue;
            }
            part.visit(pose, (p, path, index, cube) -> {
                if (count[0]++ % CUBE_STEP != 0) {
                    return;
                }
                // The midpoint of pixel bounds is (min + max) / 2 / 16 blocks. For example, 2 and
                // 6 give 0.25.
                p.pose().transformPosition((cube.minX + cube.maxX) / 32.0F, (cube.minY + cube.maxY) / 32.0F,
                    (cube.minZ + cube.maxZ) / 32.0F, centre);
                points.add(at.add(centre.x, centre.y, centre.z));
                box[0] = Math.min(box[0], centre.y);
                box[1] = Math.max(box[1], centre.y);
            });
        }
        // A model with no sampled cubes keeps its previous entry.
        if (points.isEmpty()) {
            return;
        }
        // Height is at least 1, so small models still get visible sparks.
        BODIES.put(entity.getId(), new Body(points, Math.max(1.0F, box[1] - box[0]),
            net.minecraft.client.Minecraft.getInstance().level.getGameTime()));
    }

    /** Renders every sampled body as glitter quads through the game's debug-quad pipeline. */
    private static void collect(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null || BODIES.isEmpty()) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        org.joml.Quaternionf orientation = event.getCamera().rotation();
        org.joml.Vector3f right = orientation.transform(new org.joml.Vector3f(1, 0, 0));
        org.joml.Vector3f up = orientation.transform(new org.joml.Vector3f(0, 1, 0));
        // Fractional ticks make the climb move between ticks.
        double time = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Each quad: camera-relative centre, half size and colour.
        java.util.List<float[]> quads = new java.util.ArrayList<>();
        for (java.util.Map.Entry<Integer, Body> entry : BODIES.entrySet()) {
            Body body = entry.getValue();
            if (mc.level.getGameTime() - body.frame > 2) {
                continue; // not sampled recently: the body is off-screen, culled, or unloaded
            }
            // Seeding from the entity id gives each slot the same spark every frame; the draw
            // order below must stay fixed.
            net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(
                entry.getKey() * 31L);
            double pixel = PIXEL * body.size;
            for (int i = 0; i < SPARKS; i++) {
                // Fixed per slot: where the spark starts, how long its climb takes and its phase.
                Vec3 from = body.points.get(random.nextInt(body.points.size()));
                // Period is 16..27 ticks and phase 0..31 ticks.
                double period = 16 + random.nextInt(12);
                double phase = random.nextInt(32);
                int big = random.nextInt(3) == 0 ? 2 : 1; // one spark in three is twice as large
                // Scatter on the pixel grid.
                double dx = (random.nextInt(5) - 2) * pixel;
                double dz = (random.nextInt(5) - 2) * pixel;
                double rise = RISE * body.size * (0.6 + random.nextDouble() * 0.8);
                // For example, time + phase = 40 and period 16 give round 2, life 0.5 and step 3.
                double cycle = (time + phase) / period;
                int round = (int) Math.floor(cycle);
                double life = cycle - round;
                int step = (int) (life * STEPS);
                // Some sparks are skipped each moment so the glitter flickers.
                if (Math.floorMod(round * STEPS + i * 13 + (int) (time / 3.0), 9) == 0) {
                    continue;
                }
                // The climb moves in 7 discrete steps, from 0 to 6/7 of rise.
                double y = rise * step / (double) STEPS;
                // Each round nudges x by -1, 0 or +1 pixel.
                double x = dx + Math.floorMod(round * 5 + i, 3) * pixel - pixel;
                double z = dz;
                // Steps 0-2 take the first colour, 3-4 the second and 5-6 the third.
                float[] colour = COLOURS[Math.min(COLOURS.length - 1, step * COLOURS.length / STEPS)];
                double half = pixel * big * 0.5;
                // Subtracting the camera before the float cast keeps precision far from the world
                // origin.
                Vec3 c = from.add(x, y, z).subtract(cam);
                quads.add(new float[] { (float) c.x, (float) c.y, (float) c.z, (float) half,
                    colour[0], colour[1], colour[2] });
            }
        }
        if (quads.isEmpty()) {
            return;
        }
        float rx = right.x, ry = right.y, rz = right.z, ux = up.x, uy = up.y, uz = up.z;
        net.minecraft.client.renderer.RenderType type = net.minecraft.client.renderer.RenderType.debugQuads();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        com.mojang.blaze3d.vertex.VertexConsumer buffer = buffers.getBuffer(type);
        for (float[] q : quads) {
            float h = q[3];
            // Vertices 0-3, then 3-0 reversed, so the quad shows from both sides.
            for (int v = 0; v < 8; v++) { // both windings
                float[] k = CORNERS[v < 4 ? v : 7 - v];
                buffer.addVertex(q[0] + (rx * k[0] + ux * k[1]) * h, q[1] + (ry * k[0] + uy * k[1]) * h,
                    q[2] + (rz * k[0] + uz * k[1]) * h).setColor(q[4], q[5], q[6], 0.9F);
            }
        }
        // Flushing here draws the sparks in this pass rather than at a later batch end.
        buffers.endBatch(type);
    }
}
