/** Stand-in for Cobblemon's PartySendBinding: the send-out key, which also challenges what the player looks at (no raycast here). */
package com.cobblemon.mod.common.client.keybind.keybinds;

import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.client.player.LocalPlayer;

public final class PartySendBinding {
    public static final PartySendBinding INSTANCE = new PartySendBinding();

    private PartySendBinding() {}

    /**
     * Does nothing here, unlike Cobblemon, which checks what the player looks at.
     */
    public void checkForTargetInteractions(LocalPlayer player, Pokemon pokemon) {}
}
