/** Stand-in for Minecraft's ClientboundRespawnPacket: the player is now in another dimension, of this type; the biome stands for the chunk data that follows it. */
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

public record ClientboundRespawnPacket(ResourceKey<Level> dimension, DimensionType dimensionType, Holder<Biome> biome) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener listener) { listener.handleRespawn(this); }
}
