/*
 * After the battle screen draws, renders the text from BossClient.waitHint centred near the top of
 * the window, faded with the screen's own opacity. Nothing is drawn when there is no hint or when
 * the faded opacity is too low.
 */
package dev.alrarex.wormholes.boss.mixin;

import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.render.RenderHelperKt;

import dev.alrarex.wormholes.client.BossClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draw the boss wait hint on the battle screen while no action selection is open. */
@Mixin(BattleGUI.class)
public abstract class BossWaitHintMixin {

    @Inject(method = "render", at = @At("TAIL"))
    private void hyperspace_wormholes$waitHint(GuiGraphics context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        MutableComponent hint = BossClient.waitHint();
        if (hint == null) return;
        BattleGUI gui = (BattleGUI)(Object) this;
        if (gui.getCurrentActionSelection() != null) return; // an action selection is shown
        // Scaling by 0.75 caps the hint below full strength, e.g. screen opacity 1.0 gives 0.75.
        float opacity = 0.75F * gui.getOpacity(); // the battle's own fade-in / out
        // At 0.75 scaling, this cut-off skips drawing while the screen opacity is under about
        // 0.067.
        if (opacity < 0.05F) return;
        Minecraft mc = Minecraft.getInstance();
        Integer centerX = mc.getWindow().getGuiScaledWidth() / 2;
        int hintY = mc.getWindow().getGuiScaledHeight() / 5;
        // The text sits one line height plus 2 pixels below a fifth of the scaled height. The
        // alpha goes into the top byte of the colour, e.g. opacity 0.75 gives alpha 191 and colour
        // 0xBFFFFFFF.
        RenderHelperKt.drawScaledText(context, null, hint, centerX, hintY + mc.font.lineHeight + 2,
                1.0F, opacity, Integer.MAX_VALUE, 0xFFFFFF + ((int) (opacity * 255) << 24),
                true, false, null, null);
    }
}
