/** Stand-in for Minecraft's TextColor: an RGB text colour. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF); }
    public static TextColor fromLegacyFormat(ChatFormatting f) { return f.isColor() ? new TextColor(f.getColor()) : null; }
    public int getValue() { return value; }
    /**
     * Names any RGB value that matches a legacy colour, while Minecraft names only colours built
     * from a formatting code.
     */
    public String serialize() {
        for (ChatFormatting f : ChatFormatting.values()) if (f.isColor() && f.getColor() == value) return f.getName();
        return String.format("#%06X", value);
    }
}
