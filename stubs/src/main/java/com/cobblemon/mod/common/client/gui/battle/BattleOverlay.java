/** Stand-in for Cobblemon's BattleOverlay: the in-battle HUD of Pokémon tiles (draws nothing, only advances tile animations). */
package com.cobblemon.mod.common.client.gui.battle;

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import net.minecraft.client.gui.GuiGraphics;

public class BattleOverlay {
    public void drawTile(GuiGraphics context, float tickDelta, ActiveClientBattlePokemon pokemon, boolean left, int rank,
                         PokedexEntryProgress dexState, boolean hasCommand, boolean isHovered, boolean isCompact) {
        // Only advances the tile animation, unlike Cobblemon, which draws the tile.
        pokemon.animate(tickDelta);
    }
}
