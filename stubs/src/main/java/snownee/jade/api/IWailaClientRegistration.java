/** Stand-in for Jade's IWailaClientRegistration: client-side registration, such as hiding blocks from tooltips. */
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

public interface IWailaClientRegistration {
    void hideTarget(Block block);
}
