package dev.alrarex.hyperspace;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Draws the distortions from {@link MapIcons} on JourneyMap, if it is installed.
 *
 * <p>JourneyMap is not imported directly. Everything is found by name once, at
 * first use, so the game starts without it; if any lookup or call fails, the
 * icons are turned off and nothing else notices.
 */
public final class JourneyMapIcons {

    /**
     * The implementation class holds the API object in its static INSTANCE field; every other type
     * lives under the API package.
     */
    private static final String IMPL = "journeymap.api.client.impl.ClientAPI";
    private static final String API = "journeymap.api.v2.client.";

    /** Everything from this mod shares one id, so removeAll takes only it. */
    private static final String GROUP = "hyperspace_wormholes";
    /** Ask IClientAPI.exists once in this many ticks rather than every tick. */
    private static final int CHECK_EVERY = 20;

    /**
     * Once set, this is never cleared, so the icons stay off for the rest of the session.
     */
    private static boolean failed;
    private static Object api;
    private static Method show, removeAll, exists;
    private static Method setDimension, setTitle, setOrder, centre;
    private static Constructor<?> marker, image;

    /** The marks and the client level the icons were last drawn for. */
    private static Object shownFor;
    /** One of the overlays last shown; IClientAPI.exists is asked about it to notice when JourneyMap dropped them. */
    private static Object probe;
    /**
     * It only advances while there is a probe, because of the short circuit below.
     */
    private static int ticks;

    private JourneyMapIcons() {}

    static void tick(Minecraft minecraft) {
        if (failed) return;
        try {
            if (minecraft.level == null) {
                /** Out of the world: take the icons down. */
                if (shownFor != null && api != null) removeAll.invoke(api, GROUP);
                probe = null;
                shownFor = null;
                return;
            }
            // Marks compare by content. A new client level, after a dimension change or rejoin,
            // counts as a change.
            List<Object> now = List.of(MapIcons.marks(Level.OVERWORLD), minecraft.level);
            // exists is asked only every CHECK_EVERY ticks. If no overlay has been shown, there is
            // nothing to ask about.
            boolean dropped = probe != null && ++ticks % CHECK_EVERY == 0 && !(boolean) exists.invoke(api, probe);
            /** Redraw only when the marks or the level changed, or JourneyMap dropped the icons. */
            if (now.equals(shownFor) && !dropped) return;
            // The lookup happens only at the first redraw. Any missing class or method is caught
            // below and turns the icons off.
            if (api == null) lookUp();
            shownFor = now;
            put();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            failed = true;
            Hyperspace.LOGGER.warn("Couldn't put map icons on JourneyMap; leaving them off", e);
        }
    }

    private static void put() throws ReflectiveOperationException {
        // Clearing the whole group first makes stale icons vanish. If there are no marks, probe
        // stays null and checks stop.
        removeAll.invoke(api, GROUP);
        probe = null;
        for (MapDistortions.Mark mark : MapIcons.marks(Level.OVERWORLD)) show(mark.pos(), MapIcons.tooltip(mark));
    }

    private static void show(BlockPos pos, List<Component> lines) throws ReflectiveOperationException {
        Object icon = image.newInstance(MapIcons.DISTORTION, 16, 16);
        // Centring the anchors puts the 16 by 16 icon on the block rather than beside it.
        centre.invoke(icon);
        Object overlay = marker.newInstance(GROUP, pos, icon);
        setDimension.invoke(overlay, Level.OVERWORLD);
        // The tooltip lines become one multi-line title.
        setTitle.invoke(overlay, lines.stream().map(Component::getString).collect(Collectors.joining("\n")));
        setOrder.invoke(overlay, 100);
        show.invoke(api, overlay);
        if (probe == null) probe = overlay;
    }

    /**
     * Lookups use exact parameter types. A changed signature throws NoSuchMethodException, which
     * turns the icons off.
     */
    private static void lookUp() throws ReflectiveOperationException {
        api = Class.forName(IMPL).getField("INSTANCE").get(null);
        Class<?> clientApi = Class.forName(API + "IClientAPI");
        Class<?> displayable = Class.forName(API + "display.Displayable");
        Class<?> overlay = Class.forName(API + "display.Overlay");
        Class<?> markerType = Class.forName(API + "display.MarkerOverlay");
        Class<?> imageType = Class.forName(API + "model.MapImage");
        show = clientApi.getMethod("show", displayable);
        removeAll = clientApi.getMethod("removeAll", String.class);
        exists = clientApi.getMethod("exists", displayable);
        setDimension = overlay.getMethod("setDimension", ResourceKey.class);
        setTitle = overlay.getMethod("setTitle", String.class);
        setOrder = overlay.getMethod("setDisplayOrder", int.class);
        centre = imageType.getMethod("centerAnchors");
        marker = markerType.getConstructor(String.class, BlockPos.class, imageType);
        image = imageType.getConstructor(ResourceLocation.class, int.class, int.class);
    }
}
