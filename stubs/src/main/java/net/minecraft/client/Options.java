/** Stand-in for Minecraft's Options: camera type, GUI flag, render distance and the key mappings. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Arrays;

public class Options {
    public boolean hideGui;
    public int renderDistance = 12;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Boolean> entityShadows = new OptionInstance<>(true);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, KeyMapping.CATEGORY_GAMEPLAY);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;

    public Options() {
        for (int i = 0; i < 9; i++) keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, KeyMapping.CATEGORY_INVENTORY);
        // Only pick-item and the hotbar keys are listed; Minecraft's list holds every vanilla key.
        keyMappings = new KeyMapping[10];
        keyMappings[0] = keyPickItem;
        System.arraycopy(keyHotbarSlots, 0, keyMappings, 1, 9);
    }

    public void addKeyMapping(KeyMapping key) {
        keyMappings = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        keyMappings[keyMappings.length - 1] = key;
    }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType type) { cameraType = type; }

    public int getEffectiveRenderDistance() { return renderDistance; }

    public OptionInstance<Boolean> entityShadows() { return entityShadows; }
}
