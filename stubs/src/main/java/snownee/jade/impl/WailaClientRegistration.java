/** Stand-in for Jade's WailaClientRegistration: what the plugins registered on the client, of which the hidden blocks are kept. */
package snownee.jade.impl;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.level.block.Block;
import snownee.jade.api.IWailaClientRegistration;

public class WailaClientRegistration implements IWailaClientRegistration {
    public static final WailaClientRegistration INSTANCE = new WailaClientRegistration();
    /** Blocks that get no tooltip. */
    public final Set<Block> hidden = new HashSet<>();

    @Override
    public void hideTarget(Block block) {
        hidden.add(block);
    }
}
