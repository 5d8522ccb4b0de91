/** Stand-in for Minecraft's ToastComponent: the toast popups (a mixin target). */
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
}
