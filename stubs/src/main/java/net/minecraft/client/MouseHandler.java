/** Stand-in for Minecraft's MouseHandler: mouse input (a mixin target). */
package net.minecraft.client;

public class MouseHandler {
}
