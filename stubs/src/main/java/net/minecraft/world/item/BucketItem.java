/** Stand-in for Minecraft's BucketItem: an item that holds a fluid. */
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Properties properties) { super(properties); }
}
