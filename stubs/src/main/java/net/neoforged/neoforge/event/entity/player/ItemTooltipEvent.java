/** Stand-in for NeoForge's ItemTooltipEvent: lets mods edit an item's tooltip lines. */
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import org.jetbrains.annotations.Nullable;

public class ItemTooltipEvent extends Event {
    private final ItemStack itemStack;
    private final @Nullable Player player;
    private final List<Component> toolTip;

    /**
     * Unlike NeoForge's event, this takes no TooltipFlag and has no getFlags method.
     */
    public ItemTooltipEvent(ItemStack itemStack, @Nullable Player player, List<Component> toolTip) {
        this.itemStack = itemStack;
        this.player = player;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() { return itemStack; }
    public @Nullable Player getEntity() { return player; }
    public List<Component> getToolTip() { return toolTip; }
}
