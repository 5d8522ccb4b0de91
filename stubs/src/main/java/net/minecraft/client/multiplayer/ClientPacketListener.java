/** Stand-in for Minecraft's ClientPacketListener: the client's connection; a channel exists when its payload type was registered. */
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientPacketListener {
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return PayloadRegistrar.hasChannel(type); }
}
