/*
 * Creates the mod's sound events when the class loads and queues each of them in a deferred
 * register. register(modBus) attaches that register to the mod bus.
 */
package dev.alrarex.hyperspace;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModSounds {
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "hyperspace_wormholes");

    public static final List<SoundEvent> HYPERSPACE_SONGS = List.of(
            register("music.hyperspace"),
            register("music.dream_az"),
            register("music.hyperspace_lumiose_field"),
            register("music.hyperspace_lumiose_field_2"),
            register("music.hyperspace_special_field")
    );

    /** Played when bumping into a wall in hyperspace. */
    public static final SoundEvent WALL_BUMP = register("hyperspace.wall_bump");

    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }

    /**
     * The event is built eagerly and the supplier hands back that same object, so each static
     * field holds exactly the registered instance. The variable range makes how far the sound
     * carries depend on its volume.
     */
    private static SoundEvent register(String name) {
        ResourceLocation id = Hyperspace.id(name);
        SoundEvent sound = SoundEvent.createVariableRangeEvent(id);
        SOUNDS.register(name, () -> sound);
        return sound;
    }
}
