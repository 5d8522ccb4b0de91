/** Stand-in for Minecraft's Packet: a message handled by a packet listener; a packet the stand-in's receiver doesn't act on is dropped. */
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /**
     * Minecraft declares handle without a body, so each real packet must implement it.
     */
    default void handle(T listener) {}
}
