/** Stand-in for Minecraft's EntityDataAccessor: the id and serializer of one synced entity value. */
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {}
