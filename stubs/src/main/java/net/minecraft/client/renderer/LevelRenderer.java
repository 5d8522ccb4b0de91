/** Stand-in for Minecraft's LevelRenderer: section state and targets the mod asks about; light is full bright. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
    public RenderTarget translucentTarget;
    public boolean allSectionsRendered = true;

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) { return LightTexture.FULL_BRIGHT; }

    public RenderTarget getTranslucentTarget() { return translucentTarget; }

    public boolean hasRenderedAllSections() { return allSectionsRendered; }

    /**
     * pos is ignored, unlike Minecraft, which checks that section.
     */
    public boolean isSectionCompiled(BlockPos pos) { return allSectionsRendered; }
}
