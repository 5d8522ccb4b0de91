/** Stand-in for Minecraft's OwnableEntity: an entity that may belong to someone. */
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();
    LivingEntity getOwner();
}
