/** Stand-in for Minecraft's BodyRotationControl: turns a mob's body toward its head. */
package net.minecraft.world.entity.ai.control;

public class BodyRotationControl {
}
