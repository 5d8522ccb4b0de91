/** Stand-in for Minecraft's NarratableEntry: an element the narrator can read. */
package net.minecraft.client.gui.narration;

/**
 * Declares nothing here, while Minecraft's version requires a narration priority and narration
 * output from implementers.
 */
public interface NarratableEntry {
}
