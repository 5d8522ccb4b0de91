/** Stand-in for Minecraft's KeyMapping: a named key with a category, a settable down state and a click count. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    public static final String CATEGORY_GAMEPLAY = "key.categories.gameplay";
    public static final String CATEGORY_INVENTORY = "key.categories.inventory";
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
    }

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }

    public String getName() { return name; }

    public InputConstants.Key getKey() { return key; }

    public Component getTranslatedKeyMessage() { return Component.translatable(key.getName()); }

    public boolean same(KeyMapping other) { return key.equals(other.key); }

    public boolean isDown() { return down; }

    /**
     * A press counts a click here; Minecraft's setDown only sets the state, and clicks are counted
     * when the key event arrives.
     */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
