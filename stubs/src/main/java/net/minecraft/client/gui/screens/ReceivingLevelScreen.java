/** Stand-in for Minecraft's ReceivingLevelScreen: the screen shown while a level loads. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.CommonComponents;

public class ReceivingLevelScreen extends Screen {
    /**
     * Takes no readiness check, so unlike Minecraft's it never closes itself once the level is
     * ready.
     */
    public ReceivingLevelScreen() { super(CommonComponents.EMPTY); }
}
