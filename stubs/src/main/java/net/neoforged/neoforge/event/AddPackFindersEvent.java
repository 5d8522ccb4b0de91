/** Stand-in for NeoForge's AddPackFindersEvent: mod-bus event where mods add built-in packs for one pack type. */
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;

public class AddPackFindersEvent extends Event {
    /** A built-in pack from a mod's resources at the given location. */
    public record Found(ResourceLocation location, PackType type, Component name, PackSource source, boolean alwaysActive, Pack.Position position) {}

    private final PackType packType;
    public final List<Found> found = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) { this.packType = packType; }

    public void addPackFinders(ResourceLocation packLocation, PackType packType, Component packName, PackSource packSource, boolean alwaysActive, Pack.Position packPosition) {
        // Only records a matching request; NeoForge also builds the pack from the mod's files.
        if (packType == this.packType) found.add(new Found(packLocation, packType, packName, packSource, alwaysActive, packPosition));
    }
}
