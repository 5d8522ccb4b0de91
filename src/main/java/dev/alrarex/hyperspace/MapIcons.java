package dev.alrarex.hyperspace;

import dev.alrarex.Packets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Marked distortion icons for map mods. Marks only exist in the overworld, so
 * they are only handed out for a map showing the overworld.
 */
public final class MapIcons {
    /** The icon drawn for each mark. */
    public static final ResourceLocation DISTORTION = Hyperspace.id("textures/map/distortion.png");

    // Marks last sent by the server; volatile because the packet handler and the
    // map renderers may run on different threads.
    private static volatile List<MapDistortions.Mark> marks = List.of();

    private MapIcons() {}

    /** Start syncing marks. */
    public static void register() {
        // Copy the payload's list and swap it in whole, so a renderer iterating the old list never
        // sees it change.
        Packets.onClient(MapDistortions.Marks.TYPE, payload -> marks = List.copyOf(payload.marks()));

        // Forget the marks on logout; the server sends them again when needed.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> marks = List.of());

        // The tick listener is only added when JourneyMap is loaded, so JourneyMapIcons is not
        // touched without it.
        if (ModList.get().isLoaded("journeymap")) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) ->
                    JourneyMapIcons.tick(Minecraft.getInstance()));
        }
    }

    /** Which map hooks have run; used to log once apiece when debug logging is on. */
    private static final Set<String> HOOKED = ConcurrentHashMap.newKeySet();

    /** Logs, once per hook, that a map mod's hook is drawing these. */
    public static void hooked(String map) {
        // Set.add is false for a map already seen, so each hook logs at most once.
        if (HOOKED.add(map)) Hyperspace.LOGGER.debug("Map icons: {} hook is running", map);
    }

    /** The marks to draw for {@code shownLevel} — they only exist in the overworld. */
    public static List<MapDistortions.Mark> marks(ResourceKey<Level> shownLevel) {
        // A null or non-overworld level gets an empty list.
        return Level.OVERWORLD.equals(shownLevel) ? marks : List.of();
    }

    /** The tooltip for a mark: its star label and its types. */
    public static List<Component> tooltip(MapDistortions.Mark mark) {
        return List.of(
                Component.translatable("distortion.hyperspace_wormholes.label",
                        Distortions.stars(mark.stars())).withStyle(ChatFormatting.LIGHT_PURPLE),
                Distortions.typeList(mark.types()));
    }

    /**
     * The mark whose icon is closest to the cursor within {@code reach}, if any.
     * {@code screen} turns a block position into screen coordinates on the map
     * in use, since each mod does that its own way.
     */
    public static MapDistortions.Mark under(double mouseX, double mouseY, double reach,
            ResourceKey<Level> shownLevel, Function<BlockPos, double[]> screen) {
        MapDistortions.Mark best = null;
        // Squared distances avoid a square root: a reach of 8 compares against 64. With <=, a mark
        // exactly at reach counts and a tie goes to the later mark.
        double bestDistance = reach * reach;
        for (MapDistortions.Mark mark : marks(shownLevel)) {
            double[] at = screen.apply(mark.pos());
            double distance = (at[0] - mouseX) * (at[0] - mouseX) + (at[1] - mouseY) * (at[1] - mouseY);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = mark;
            }
        }
        // Null when there are no marks or none is within reach.
        return best;
    }
}
