/** Stand-in for Minecraft's BucketItem: an item that holds a fluid. */
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BucketItem extends Item {
    public BucketItem(Properties properties) { super(properties); }

    // Fills from or empties into the block looked at; fluids are not moved here, so the use passes.
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }
}
