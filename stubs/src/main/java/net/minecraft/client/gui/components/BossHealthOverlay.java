/** Stand-in for Minecraft's BossHealthOverlay: the boss bars (a mixin target). */
package net.minecraft.client.gui.components;

public class BossHealthOverlay {
}
