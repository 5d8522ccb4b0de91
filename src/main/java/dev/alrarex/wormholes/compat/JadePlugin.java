/*
 * Registers a Jade client plugin that walks the whole block registry and hides from Jade's tooltip
 * each block in the hyperspace_wormholes namespace that has no item form.
 */
package dev.alrarex.wormholes.compat;

import dev.alrarex.wormholes.Wormholes;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Hides this mod's blocks that have no item from Jade's tooltip. The
 * {@code hideTarget} call is looked up at runtime.
 */
@WailaPlugin
public final class JadePlugin implements IWailaPlugin {
  @Override
  public void registerClient(IWailaClientRegistration registration) {
    try {
      // getMethod finds only a public method taking exactly Block; if the registration class has
      // none, the exception is caught below and nothing is hidden.
      var hide = registration.getClass().getMethod("hideTarget", Block.class);
      int hidden = 0;
      for (Block block : BuiltInRegistries.BLOCK) {
        if (BuiltInRegistries.BLOCK.getKey(block).getNamespace()
                .equals("hyperspace_wormholes")
            && block.asItem() == Items.AIR) {
          hide.invoke(registration, block);
          // A failure partway through still leaves the blocks hidden before it hidden.
          hidden++;
        }
      }

      Wormholes.LOGGER.debug("Jade: no tooltip for {} Ultra-world-only blocks", hidden);
    } catch (ReflectiveOperationException | RuntimeException e) {
      Wormholes.LOGGER.warn("Couldn't hide the Ultra worlds' own blocks from Jade", e);
    }
  }
}
