/** Stand-in for Cobblemon's ActiveAnimation: an animation running on a posable state. */
package com.cobblemon.mod.common.client.render.models.blockbench.animation;

public interface ActiveAnimation {
}
