/** Stand-in for Minecraft's Gui: the in-game HUD; keeps the overlay (action bar) and chat messages it is given. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class Gui {
    public final List<Component> overlayMessages = new ArrayList<>();
    public final List<Component> chat = new ArrayList<>();

    public void setOverlayMessage(Component message, boolean animateColor) { overlayMessages.add(message); }
}
