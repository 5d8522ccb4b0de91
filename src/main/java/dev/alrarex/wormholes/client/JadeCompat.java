package dev.alrarex.wormholes.client;

import dev.alrarex.wormholes.Wormholes;

import net.neoforged.fml.ModList;

/**
 * Jade, asked to step aside on the ride only. The API is reached by reflection, so a build
 * that renamed it costs only the hiding, not the game.
 */
final class JadeCompat {

    /** Only undo what we've done. */
    private static boolean hiddenByUs;
    /**
     * Set by the first error. After that general() returns null and nothing is tried again.
     */
    private static boolean failed;

    private JadeCompat() {
    }

    /**
     * Turns Jade's general tooltip toggle off if it is on, remembering that we did.
     */
    static void hide() {
        // Repeated calls while hidden do nothing.
        if (hiddenByUs) return;
        Object general = general();
        if (general == null) return;
        try {
            // Already off by the player's own choice: left alone and not marked, so restore won't
            // turn it on.
            if (!(boolean) general.getClass().getMethod("shouldDisplayTooltip").invoke(general)) return;
            setDisplay(general, false);
            hiddenByUs = true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
        }
    }

    /** If we hid it, show it again. */
    static void restore() {
        if (!hiddenByUs) return;
        // Cleared before trying, so a failed restore isn't retried on the next call.
        hiddenByUs = false;
        Object general = general();
        if (general == null) return;
        try {
            setDisplay(general, true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
        }
    }

    private static void setDisplay(Object general, boolean display) throws ReflectiveOperationException {
        // Resolved on the public interface: a method found on a non-public implementing class can
        // refuse reflective invocation.
        Class.forName("snownee.jade.api.config.IWailaConfig$IConfigGeneral")
                .getMethod("setDisplayTooltip", boolean.class).invoke(general, display);
    }

    private static Object general() {
        // Without Jade loaded, no class lookup is attempted.
        if (failed || !ModList.get().isLoaded("jade")) return null;
        try {
            Class<?> config = Class.forName("snownee.jade.api.config.IWailaConfig");
            Object instance = config.getMethod("get").invoke(null);
            return config.getMethod("getGeneral").invoke(instance);
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return null;
        }
    }

    private static void fail(Exception e) {
        // Log once, then stop trying.
        if (!failed) Wormholes.LOGGER.warn("Couldn't toggle Jade's tooltip for the ride", e);
        failed = true;
    }
}
