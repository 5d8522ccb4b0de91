package dev.alrarex.wormholes.trainers;

import dev.alrarex.wormholes.Wormholes;

import net.neoforged.fml.ModList;

/**
 * <p>Trainers that stand in a dimension and battle.</p>
 *
 * <p>This couples to Radical Cobblemon Trainers if, and only if, it is installed. The battle is
 * theirs.</p>
 */
public final class ZoneTrainers {
    /**
     * Named by string and reached by reflection, so the RCT classes load only after rctapi is
     * found.
     */
    private static final String RCT = "dev.alrarex.wormholes.trainers.rct.RctZoneTrainers";

    private ZoneTrainers() {
    }

    public static void register() {
        if (!ModList.get().isLoaded("rctapi")) {
            return;
        }
        try {
            // register is static, hence the null receiver.
            Class.forName(RCT).getMethod("register").invoke(null);
        } catch (ReflectiveOperationException | LinkageError error) {
            // Trainers are optional: a failure here is logged, not fatal.
            Wormholes.LOGGER.error("Couldn't start the Ultra world trainers with "
                    + "Radical Cobblemon Trainers API", error);
        }
    }
}
