/** Stand-in for NeoForge's IPayloadContext: what a payload handler knows about the delivery, here the player. */
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sending ServerPlayer on the server, or the client's own player on the client. */
    Player player();
}
