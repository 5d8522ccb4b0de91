/*
 * Draws a block entity's custom name as a camera-facing label above its block, fading in while the
 * camera's look ray hits that block and out otherwise. Each frame, render advances the fade stored
 * on the block entity (labelFade, with labelAt as the last frame's time), stops once it reaches
 * zero, then wraps the name to lines and draws a dark backplate quad and the centred text. Both
 * the backplate and text alpha scale with the fade.
 */
package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.alrarex.wormholes.lodestone.LodestoneBlockEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Lodestone nameplate: the custom name over a translucent backplate,
 * billboarded toward the camera above the block.
 *
 * <p>The label fades in while the camera's look ray hits this lodestone's
 * block and fades out otherwise, easing with game time so it doesn't pop.
 */
public class LodestoneLabelRenderer implements BlockEntityRenderer<LodestoneBlockEntity> {
    private static final double RANGE = 7.0;
    private static final float ABOVE = 1.3f;
    private static final float FADE = 4.0f;
    private static final int WIDTH = 200;
    private static final int BACKGROUND = 0x40;

    private final Font font;

    public LodestoneLabelRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    /**
     * True only when a camera entity exists, its eye is within 8 blocks of the block centre
     * (squared distance 64), and a 7-block outline ray hits this exact block position.
     */
    private static boolean lookedAt(LodestoneBlockEntity lodestone, float partialTick) {
        Entity viewer = Minecraft.getInstance().getCameraEntity();
        if (viewer == null) {
            return false;
        }
        Vec3 eye = viewer.getEyePosition(partialTick);
        if (eye.distanceToSqr(Vec3.atCenterOf(lodestone.getBlockPos())) > 64.0) {
            return false;
        }
        BlockHitResult hit = lodestone.getLevel().clip(new ClipContext(
                eye, eye.add(viewer.getViewVector(partialTick).scale(RANGE)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer));
        return hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(lodestone.getBlockPos());
    }

    @Override
    public void render(LodestoneBlockEntity lodestone, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        if (lodestone.getLevel() == null || !lodestone.hasCustomName()) {
            return;
        }
        // Fractional game time, so the fade advances smoothly between ticks.
        double tick = (double) lodestone.getLevel().getGameTime() + partialTick;
        // Moves the fade by elapsed ticks divided by FADE, up when looked at and down otherwise,
        // clamped to 0..1; for example, 2 ticks since the last frame changes it by 0.5, so a full
        // fade takes 4 ticks.
        lodestone.labelFade = Mth.clamp(lodestone.labelFade
                + (lookedAt(lodestone, partialTick) ? 1 : -1) * (float) (tick - lodestone.labelAt) / FADE, 0.0f, 1.0f);
        lodestone.labelAt = tick;
        if (lodestone.labelFade <= 0.0f) {
            return;
        }

        List<FormattedCharSequence> lines = font.split(lodestone.getCustomName(), WIDTH);
        if (lines.isEmpty()) {
            return;
        }
        int width = 0;
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, font.width(line));
        }
        // Each line takes lineHeight plus one pixel of spacing, minus the trailing gap; 2 lines at
        // lineHeight 9 give 19.
        int height = lines.size() * (font.lineHeight + 1) - 1;

        pose.pushPose();
        // Anchors the label at the block's horizontal centre, ABOVE blocks up.
        pose.translate(0.5, ABOVE, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(180.0f - Minecraft.getInstance().gameRenderer.getMainCamera().getYRot()));
        // The negative Y scale makes the font's downward Y run down in the world.
        pose.scale(0.025f, -0.025f, 0.025f);
        // Centres the text horizontally and lifts it by its height so its bottom sits at the
        // anchor.
        pose.translate(1.0f - width / 2.0f, -height, 0.0f);
        Matrix4f matrix = pose.last().pose();

        // Puts the faded BACKGROUND alpha in the top byte with black RGB; at fade 0.5 this gives
        // 0x20000000.
        int background = Math.round(lodestone.labelFade * BACKGROUND) << 24;
        VertexConsumer vc = buffers.getBuffer(RenderType.textBackground());
        // The backplate extends one unit beyond the text on the left and top.
        vc.addVertex(matrix, -1.0f, -1.0f, 0.0f).setColor(background).setLight(LightTexture.FULL_BRIGHT);
        vc.addVertex(matrix, -1.0f, height, 0.0f).setColor(background).setLight(LightTexture.FULL_BRIGHT);
        vc.addVertex(matrix, width, height, 0.0f).setColor(background).setLight(LightTexture.FULL_BRIGHT);
        vc.addVertex(matrix, width, -1.0f, 0.0f).setColor(background).setLight(LightTexture.FULL_BRIGHT);

        // White text whose alpha follows the fade, never below 4; at fade 0.5 the alpha is 128.
        int colour = (Math.max(4, Math.round(lodestone.labelFade * 0xff)) << 24) | 0xFFFFFF;
        float y = 0.0f;
        for (FormattedCharSequence line : lines) {
            // Centres each line within the widest line.
            font.drawInBatch(line, (width - font.width(line)) / 2.0f, y, colour, false, matrix, buffers,
                    Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
            y += font.lineHeight + 1;
        }
        pose.popPose();
    }

    @Override
    public int getViewDistance() {
        return 32;
    }
}
