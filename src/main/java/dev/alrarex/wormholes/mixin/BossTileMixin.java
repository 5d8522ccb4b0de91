/*
 * Skips drawing opponent info tiles in Cobblemon's battle overlay while
 * BossHud.hidesOpponentTiles() is true. Each skipped tile still gets its animate call, and tiles
 * on the player's side always draw.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.gui.battle.BattleOverlay;

import dev.alrarex.wormholes.client.BossHud;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Asks the boss HUD before an opponent's info tile is drawn.
 */
@Mixin(value = BattleOverlay.class, remap = false)
public abstract class BossTileMixin {
    @Inject(method = "drawTile", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$hideBossTile(GuiGraphics context, float tickDelta,
            ActiveClientBattlePokemon pokemon, boolean left, int rank, PokedexEntryProgress dexState,
            boolean hasCommand, boolean isHovered, boolean isCompact, CallbackInfo ci) {
        // Only tiles with left false are hidden; the check runs on every draw call, so tiles
        // reappear as soon as the HUD stops hiding them.
        if (!left && BossHud.hidesOpponentTiles()) {
            // Keep the tile's animation advancing while it is hidden.
            pokemon.animate(tickDelta);
            // Cancelling at the head skips the whole tile draw, so animate must run first.
            ci.cancel();
        }
    }
}
