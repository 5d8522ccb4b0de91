/** Stand-in for Minecraft's CommonComponents: shared button texts. */
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");

    private CommonComponents() {}

    public static Component optionStatus(boolean on) { return on ? OPTION_ON : OPTION_OFF; }
}
