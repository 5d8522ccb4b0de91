package dev.alrarex.hyperspace;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Hyperspace dimension and the common setup of its features.
 *
 * @see HyperspaceSky
 */
public class Hyperspace {
    /** The mod ID. */
    public static final String MOD_ID = "hyperspace_wormholes";

    /** The logger used by the mod. */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** The Hyperspace dimension itself. */
    public static final ResourceKey<Level> HYPERSPACE =
            ResourceKey.create(Registries.DIMENSION, id("hyperspace"));

    /**
     * Registers everything.
     *
     * @param modBus the mod event bus, for the registries that need it
     */
    public static void init(final IEventBus modBus) {
        // The calls that take modBus attach to the mod event bus. The rest take no bus argument.
        OtherPlayersLegendaries.register();
        Zones.register();
        ModItems.register(modBus);
        HoopaStars.register(modBus);
        HoopaStarsCount.register(modBus);
        ModSounds.register(modBus);
        LevelScaling.register();
        Trips.register();
        Portals.register();
        HoopaSummon.register();
        HoopaEvent.register();
        Feeding.register();
        Distortions.register(modBus);
        MapDistortions.register();
        NoBlockBreaking.register();
        Spawns.register();
        HyperspaceCommand.register();
        StuckCommand.register();
        HyperspaceLegendaries.register();
        FloatingBalls.register(modBus);
        QuickBattles.register();
        Tasks.register();
        DonutPowers.register();
        HyperspaceAdvancements.register(modBus);
    }

    /** @return the ID with the mod namespace */
    public static ResourceLocation id(final String path) {
        // For example, id("hyperspace") gives hyperspace_wormholes:hyperspace, the key HYPERSPACE
        // is built from.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /** @return whether the player is somewhere inside Hyperspace */
    public static boolean inHyperspace(final ServerPlayer player) {
        // Only the dimension key is compared. A player in any other dimension gives false,
        // whatever the dimension looks like.
        return player.level().dimension().equals(HYPERSPACE);
    }

}
