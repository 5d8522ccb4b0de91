package dev.alrarex.hyperspace;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/*
 * Draws the floating ball: a bobbing, tilted, spinning ball under a translucent tinted shell, with
 * glowing edges, a camera-facing halo, and target brackets while it is the quick-battle target.
 */
public class FloatingBallRenderer extends EntityRenderer<FloatingBall> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/poke_balls/poke_ball.png");
    private static final ResourceLocation GOLDEN_TEXTURE = Hyperspace.id("textures/entity/golden_poke_ball.png");
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/white.png");

    private static final float MODEL_SIZE = 0.5F; // the model is 8 pixels, half a block, tall
    private static final float TILT = -20.0F; // degrees the spin axis leans
    private static final float RADIUS = 0.95F; // target bracket radius at normal size
    private static final int GLOW_STEPS = 32;

    private final ModelPart model;

    private final ModelPart edges;

    private final ModelPart shell;

    public FloatingBallRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.3F;
        // The ball: bottom half and lid, each with a slightly inflated outer layer.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("bottom", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-4, -4, -4, 8, 4, 8)
                .texOffs(32, 20).addBox(-4, -4, -4, 8, 4, 8, new CubeDeformation(0.25F)),
                PartPose.ZERO);
        root.addOrReplaceChild("lid", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4, -8, -4, 8, 4, 8)
                        .texOffs(0, 0).addBox(-1, -5, -4.34F, 2, 2, 0) // flat square on the front face
                        .texOffs(0, 20).addBox(-4, -8, -4, 8, 4, 8, new CubeDeformation(0.26F)),
                PartPose.ZERO);
        this.model = LayerDefinition.create(mesh, 64, 32).bakeRoot();

        // Glowing bars along the twelve edges of the cube, set slightly outside it.
        float wire = 0.3F, y0 = -8.0F - wire, y1 = wire, thick = 0.45F, r = thick / 2.0F;
        CubeListBuilder bones = CubeListBuilder.create().texOffs(0, 0);
        // A square frame around the front square of the lid.
        CubeListBuilder band = CubeListBuilder.create().texOffs(0, 0);
        // Two sides by two heights by two directions gives eight horizontal bars, plus four
        // vertical ones: twelve edges, each pushed wire out from the cube and centred on its line.
        for (float x : new float[]{-4 - wire, 4 + wire}) {
            for (float yy : new float[]{y0, y1}) {
                bones.addBox(-4 - wire, yy - r, x - r, 8 + wire * 2, thick, thick);
                bones.addBox(x - r, yy - r, -4 - wire, thick, thick, 8 + wire * 2);
            }
            for (float z : new float[]{-4 - wire, 4 + wire}) bones.addBox(x - r, y0, z - r, thick, y1 - y0, thick);
        }
        // Four 0.6-thick bars frame the lid's 2 × 2 front square, just in front of it.
        band.addBox(-1.4F, -5.4F, -4.5F, 2.8F, 0.6F, 0.4F);
        band.addBox(-1.4F, -3.2F, -4.5F, 2.8F, 0.6F, 0.4F);
        band.addBox(-1.4F, -5.4F, -4.5F, 0.6F, 2.8F, 0.4F);
        band.addBox(0.8F, -5.4F, -4.5F, 0.6F, 2.8F, 0.4F);
        MeshDefinition edgeMesh = new MeshDefinition();
        edgeMesh.getRoot().addOrReplaceChild("edges", bones, PartPose.ZERO);
        edgeMesh.getRoot().addOrReplaceChild("band", band, PartPose.ZERO);
        this.edges = LayerDefinition.create(edgeMesh, 16, 16).bakeRoot();

        // A translucent shell just outside the ball, split into lid and bottom with a thin gap between.
        MeshDefinition shellMesh = new MeshDefinition();
        // The lid spans y -8.46 to -4.06 and the bottom -3.94 to 0.46, leaving a 0.12 gap around
        // the seam at -4.
        shellMesh.getRoot().addOrReplaceChild("lid", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4.46F, -8.46F, -4.46F, 8.92F, 4.4F, 8.92F),
                PartPose.ZERO);
        shellMesh.getRoot().addOrReplaceChild("bottom", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4.46F, -3.94F, -4.46F, 8.92F, 4.4F, 8.92F),
                PartPose.ZERO);
        this.shell = LayerDefinition.create(shellMesh, 16, 16).bakeRoot();
    }

    @Override
    public void render(FloatingBall ball, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float age = ball.tickCount + partialTick;
        float bob = Mth.sin(age * 0.08F) * 0.08F;
        float size = ball.size();
        // 1 for plain balls and 1.5 for golden ones.
        float grow = size / FloatingBall.SIZE; // halo and brackets grow with golden balls
        float modelScale = size / MODEL_SIZE;

        poseStack.pushPose();
        // Lifts to the ball's middle, bobbing by up to ±0.08 blocks.
        poseStack.translate(0.0F, size / 2 + bob, 0.0F);

        // The ball: spinning about the vertical axis, tilted, scaled to its size.
        poseStack.pushPose();
        float spin = age * 1.5F;
        poseStack.mulPose(Axis.YP.rotationDegrees(ball.getYRot() + spin));
        poseStack.mulPose(Axis.XP.rotationDegrees(TILT));
        // Together with the flipped scale this sets the ball's middle at the pivot, so spin and
        // tilt turn it about its centre.
        poseStack.translate(0.0, -size / 2, 0.0);
        // Negating y and z flips the y-down model upright. A model 8 pixels tall scaled by
        // size/0.5 ends up exactly size tall, e.g. 1.5 for plain and 2.25 for golden.
        poseStack.scale(modelScale, -modelScale, -modelScale);
        VertexConsumer baseVertices = buffer.getBuffer(
                RenderType.entityCutoutNoCull(ball.golden() ? GOLDEN_TEXTURE : TEXTURE));
        // 0xF000F0 is full light, so the ball glows regardless of packedLight.
        model.render(poseStack, baseVertices, 0xF000F0, OverlayTexture.NO_OVERLAY);
        // Translucent tint over lid and bottom, drifting slowly in hue.
        float hue = age * 0.006F;
        VertexConsumer film = buffer.getBuffer(RenderType.entityTranslucent(WHITE));
        int lidAwash = ball.golden()
                ? Mth.hsvToRgb(0.14F + Mth.sin(hue) * 0.02F, 0.35F, 1.0F)
                : Mth.hsvToRgb((0.93F + Mth.sin(hue) * 0.06F + 1.0F) % 1.0F, 0.35F, 1.0F);
        int bottomAwash = ball.golden()
                ? Mth.hsvToRgb(0.11F + Mth.sin(hue * 1.3F) * 0.02F, 0.40F, 1.0F)
                : Mth.hsvToRgb(0.5F + Mth.sin(hue * 1.3F) * 0.08F, 0.30F, 1.0F);
        shell.getChild("lid").render(poseStack, film, 0xF000F0, OverlayTexture.NO_OVERLAY,
                0x78000000 | lidAwash);
        shell.getChild("bottom").render(poseStack, film, 0xF000F0, OverlayTexture.NO_OVERLAY,
                0x78000000 | bottomAwash);
        // Glowing edges, cycling through hues (a fixed gold for golden balls), and a white front frame.
        VertexConsumer glowLines = buffer.getBuffer(RenderType.eyes(WHITE));
        edges.getChild("edges").render(poseStack, glowLines, 0xF000F0, OverlayTexture.NO_OVERLAY,
                0xFF000000 | (ball.golden() ? Mth.hsvToRgb(0.13F, 0.30F, 1.0F)
                                : Mth.hsvToRgb((age * 0.01F) % 1.0F, 0.30F, 0.8F)));
        // -1 is opaque white.
        edges.getChild("band").render(poseStack, glowLines, 0xF000F0, OverlayTexture.NO_OVERLAY, -1);

        poseStack.popPose();

        // The halo, facing the camera.
        poseStack.pushPose();
        poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
        poseStack.scale(grow, grow, grow);
        VertexConsumer glowVertices = buffer.getBuffer(RenderType.debugQuads());
        Matrix4f pose = poseStack.last().pose();
        glow(pose, glowVertices, age, ball.golden());
        poseStack.popPose();

        // Target brackets while this ball is the quick-battle target.
        if (QuickBattleTargeting.target == ball.getId()) {
            target(poseStack, buffer, entityRenderDispatcher.cameraOrientation(),
                    (float) Math.sqrt(entityRenderDispatcher.distanceToSqr(ball)), RADIUS * grow,
                    age);
        }

        poseStack.popPose();
        super.render(ball, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** Camera-facing target brackets; cells grow with distance and the radius pulses every second. */
    public static void target(PoseStack pose, MultiBufferSource buffer, Quaternionf cameraOrientation,
                              float distance, float halo, float age) {
        pose.pushPose();
        pose.mulPose(cameraOrientation);
        // One cell is 1/16 block up to 6 blocks away and grows linearly beyond that, e.g. 0.125 at
        // 12 blocks, so the brackets stay readable.
        float pixel = 0.0625F * Math.max(1.0F, distance / 6.0F);
        // Every other 20 ticks the brackets sit two cells further out.
        float flick = ((int) (age / 20.0F)) % 2 == 0 ? 0.0F : 2.0F * pixel;
        brackets(pose.last().pose(), buffer.getBuffer(RenderType.debugQuads()),
                halo + flick, pixel);
        pose.popPose();
    }

    /** A one-cell-wide ring of square cells, kept only near the horizontal: a left and a right bracket. */
    private static void brackets(Matrix4f pose, VertexConsumer vertices, float r, float cell) {
        float a = 0.9F; // largest angle from the horizontal, in radians
        // Enough cells to reach the ring's outer edge, e.g. r 0.95 and cell 0.0625 give n =
        // ceil(16.2) = 17.
        int n = Mth.ceil((r + cell) / cell);
        for (int gx = -n; gx <= n; gx++) for (int gy = -n; gy <= n; gy++) {
            float cx = (gx + 0.5F) * cell, cy = (gy + 0.5F) * cell, dist = Mth.sqrt(cx * cx + cy * cy);
            // Only cells whose centre lies in [r, r + cell) are kept, which makes a ring exactly
            // one cell thick.
            if (dist < r || dist >= r + cell) continue;
            // atan2 on |cx| folds the left side onto the right, and 0.9 rad is about 52°. Cells
            // steeper than that are dropped, leaving gaps at top and bottom.
            if (Math.abs(Mth.atan2(cy, Math.abs(cx))) > a) continue; // |angle| from horizontal
            // Cells are tested at their centre but drawn from their lower corner.
            float x = gx * cell, y = gy * cell;
            square(pose, vertices, x, y, cell);
        }
    }

    /**
     * The halo: a ring of quads fading from the inner radius outward, with each boundary's colour
     * shared by the neighbouring quads so the hue changes smoothly around the ring.
     */
    private static final float GLOW_INNER = 0.30F, GLOW_OUTER = 0.95F;
    private static final int GLOW_ALPHA = 110;

    private static void glow(Matrix4f pose, VertexConsumer vertices, float age, boolean golden) {
        int n = GLOW_STEPS;
        float a1 = 0.0F;
        int lastRgb = glowColour(a1, age, golden);
        for (int k = 0; k < n; k++) {
            float a0 = a1;
            int firstRgb = lastRgb;
            // The angle comes from k rather than being summed, so the last quad ends at a full
            // turn. The colour at a boundary is computed once and reused, n + 1 calls instead of
            // 2n.
            a1 = (k + 1) * (Mth.TWO_PI / n); // only the new endpoint is fresh
            lastRgb = glowColour(a1, age, golden);
            glowVertex(pose, vertices, a0, GLOW_INNER, firstRgb, GLOW_ALPHA);
            // The outer vertices have zero alpha, so the halo fades out from the inner edge.
            glowVertex(pose, vertices, a0, GLOW_OUTER, firstRgb, 0);
            glowVertex(pose, vertices, a1, GLOW_OUTER, lastRgb, 0);
            glowVertex(pose, vertices, a1, GLOW_INNER, lastRgb, GLOW_ALPHA);
        }
    }

    /** Halo colour at an angle: a rainbow scrolling with time, or a warm gold band for golden balls. */
    private static int glowColour(float angle, float age, boolean golden) {
        // Plain hue goes once around the rainbow per turn of the ring, so the seam at 0 and 2π
        // matches. It scrolls one full cycle every 100 ticks; golden hue stays within 0.09 to
        // 0.15.
        return golden ? Mth.hsvToRgb(0.12F + Mth.sin(angle * 2.0F + age * 0.05F) * 0.03F, 0.55F, 1.0F)
                : Mth.hsvToRgb(((angle / Mth.TWO_PI) + age * 0.01F) % 1.0F, 0.35F, 1.0F);
    }

    private static void glowVertex(Matrix4f pose, VertexConsumer vertices, float angle, float radius, int rgb, int alpha) {
        vertices.addVertex(pose, Mth.cos(angle) * radius, Mth.sin(angle) * radius, -0.45F)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha);
    }

    private static void square(Matrix4f pose, VertexConsumer vertices, float x, float y, float cell) {
        // Drawn slightly in front of the pivot in camera space, at alpha 230.
        vertices.addVertex(pose, x, y, 0.05F).setColor(255, 255, 255, 230);
        vertices.addVertex(pose, x + cell, y, 0.05F).setColor(255, 255, 255, 230);
        vertices.addVertex(pose, x + cell, y + cell, 0.05F).setColor(255, 255, 255, 230);
        vertices.addVertex(pose, x, y + cell, 0.05F).setColor(255, 255, 255, 230);
    }

    /** Balls owned by another player are not drawn. */
    @Override
    public boolean shouldRender(FloatingBall ball, Frustum frustum,
                                double camX, double camY, double camZ) {
        // With no local player, only unowned balls are drawn.
        return ball.belongsTo(Minecraft.getInstance().player)
                && super.shouldRender(ball, frustum, camX, camY, camZ);
    }

    @Override
    public ResourceLocation getTextureLocation(FloatingBall entity) {
        return entity.golden() ? GOLDEN_TEXTURE : TEXTURE;
    }
}
