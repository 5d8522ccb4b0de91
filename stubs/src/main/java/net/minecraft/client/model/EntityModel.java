/** Stand-in for Minecraft's EntityModel: the model an entity renderer draws. */
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/**
 * Declares no methods here; Minecraft's requires setupAnim and renderToBuffer.
 */
public abstract class EntityModel<T extends Entity> {
}
