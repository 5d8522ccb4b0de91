/*
 * Keeps a map from each named lodestone's position (dimension plus block position) to its custom
 * name, saved as one data object in the overworld's data storage under a fixed key. The codec
 * turns the map into a list of Entry records under "lodestones" when saving and back into the map
 * when loading, and of() loads or creates that shared instance. set and remove mark the data dirty
 * only when the stored name really changes. existing() first drops entries whose loaded block is
 * no longer a named lodestone, then returns the entries whose dimension the server has.
 */
package dev.alrarex.wormholes.lodestone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Every named lodestone, in any dimension, saved with the world (in the overworld's data
 * storage), so they can be listed without scanning the world block by block.
 */
public class LodestoneIndex extends SavedData {
    /**
     * Each entry stores the GlobalPos fields inline, next to a "name" string field.
     */
    record Entry(GlobalPos at, String name) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.MAP_CODEC.forGetter(Entry::at),
            Codec.STRING.fieldOf("name").forGetter(Entry::name)
        ).apply(i, Entry::new));
    }

    /**
     * Decoding puts list entries into the map one by one, so if a position appears twice the later
     * name wins; encoding goes back through entries().
     */
    private static final Codec<LodestoneIndex> CODEC = Entry.CODEC.listOf().fieldOf("lodestones")
        .codec().xmap(LodestoneIndex::new, LodestoneIndex::entries);

    private final Map<GlobalPos, String> names = new HashMap<>();

    private LodestoneIndex(List<Entry> entries) {
        entries.forEach(entry -> this.names.put(entry.at(), entry.name()));
    }

    /**
     * computeIfAbsent returns the instance the storage already holds, so every caller shares one
     * index; a tag that fails to parse throws through getOrThrow instead of yielding an empty
     * index.
     */
    static LodestoneIndex of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
            () -> new LodestoneIndex(List.of()),
            (tag, registries) -> CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow(),
            null
        ), "hyperspace_wormholes_lodestones");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The cast holds because the codec is a single field map codec, which encodes into the
        // compound tag passed in.
        return (CompoundTag) CODEC.encode(this, NbtOps.INSTANCE, tag).getOrThrow();
    }

    private List<Entry> entries() {
        return this.names.entrySet().stream()
            .map(e -> new Entry(e.getKey(), e.getValue()))
            .toList();
    }

    /**
     * A null name removes the entry. put returns the previous name, so dirty is set only on a
     * change: writing "Home" over "Home" requests no save, while a first write returns null, which
     * never equals a string.
     */
    void set(GlobalPos at, @Nullable Component name) {
        if (name == null) {
            remove(at);
            return;
        }
        if (!name.getString().equals(this.names.put(at, name.getString()))) setDirty();
    }

    void remove(GlobalPos at) {
        if (this.names.remove(at) != null) setDirty();
    }

    /**
     * The indexed lodestones in a dimension that exists. Entries in loaded chunks whose
     * lodestone is gone or no longer named are removed from the index on the way.
     */
    List<Entry> existing(MinecraftServer server) {
        // Loops over a copied list so remove() can change the map mid-loop; entries in unloaded
        // chunks are kept unchecked, since checking would mean loading them.
        for (Entry entry : entries()) {
            ServerLevel level = server.getLevel(entry.at().dimension());
            if (level != null && level.isLoaded(entry.at().pos())
                && Lodestones.named(level, entry.at().pos()) == null) {
                remove(entry.at());
            }
        }
        // entries() is called again so pruned entries are left out; entries in missing dimensions
        // stay in the index but are not returned.
        return entries().stream()
            .filter(entry -> server.getLevel(entry.at().dimension()) != null)
            .toList();
    }
}
