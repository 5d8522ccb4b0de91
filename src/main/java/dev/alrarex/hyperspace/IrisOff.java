/*
 * Switches Iris shaders off while the client is in Hyperspace and back on after it leaves or logs
 * out. register finds the Iris API by reflection and adds the tick and logout listeners only if
 * that works; each tick turns shaders off inside Hyperspace and otherwise calls restore, which
 * re-enables only shaders this class switched off.
 */
package dev.alrarex.hyperspace;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class IrisOff {
    // Iris is optional, so its API is reached by reflection
    private static Object config;
    private static Method enabled, apply;
    private static boolean turnedOff;

    public static void register() {
        if (!ModList.get().isLoaded("iris")) return;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            config = api.getMethod("getConfig").invoke(instance);
            Class<?> iconfig = Class.forName("net.irisshaders.iris.api.v0.IrisApiConfig");
            enabled = iconfig.getMethod("areShadersEnabled");
            apply = iconfig.getMethod("setShadersEnabledAndApply", boolean.class);
        } catch (Exception e) {
            Hyperspace.LOGGER.warn("Couldn't hook into Iris, shaders stay on in Hyperspace", e);
            return;
        }
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post t) -> tick(Minecraft.getInstance()));
        // shaders switched off here come back on when the player logs out
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> restore());
    }

    private static void restore() {
        // config is null when Iris is absent, its API wasn't found, or a tick call failed, so
        // nothing is switched then.
        if (config == null || !turnedOff) return;
        // Cleared before the call, so a failing switch is not retried every tick.
        turnedOff = false;
        try { apply.invoke(config, true); } catch (Exception e) { Hyperspace.LOGGER.warn("Couldn't switch Iris shaders back on", e); }
    }

    private static void tick(Minecraft client) {
        if (config == null) return;
        boolean there = client.level != null && client.level.dimension().equals(Hyperspace.HYPERSPACE);
        try {
            if (there) {
                // Only marked as turned off when shaders were on, so shaders the player disabled
                // stay off after leaving.
                if ((boolean) enabled.invoke(config)) {
                    apply.invoke(config, false);
                    turnedOff = true;
                }
            } else {
                restore();
            }
        } catch (Exception e) {
            Hyperspace.LOGGER.warn("Couldn't switch Iris shaders", e);
            // After a failed reflective call, every later switch and restore is skipped.
            config = null;
        }
    }
}
