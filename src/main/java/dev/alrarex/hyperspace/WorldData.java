/*
 * World save data holding trips by player UUID, zones by slot, task tags by island and the
 * distortion list, stored in the overworld's data storage so every dimension shares one instance.
 * load rebuilds these maps from NBT and fills in defaults for absent keys, and save writes them
 * back under the same keys. Callers change the public collections directly and must call setDirty,
 * or the changes are not written.
 */
package dev.alrarex.hyperspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class WorldData extends SavedData {
    public final Map<UUID, Trip> trips = new HashMap<>();
    public final Map<Integer, Zones.Zone> zones = new HashMap<>();
    /**
     * Integer keys are written as strings because compound tag keys are strings, and load parses
     * them back.
     */
    public final Map<Integer, CompoundTag> tasks = new HashMap<>();
    public final List<Distortions.Distortion> distortions = new ArrayList<>();

    /**
     * One player's trip. dim and x, y, z are the return portal base, ticksLeft is the time
     * remaining, and island is the zone slot, with -1 meaning none.
     */
    public static class Trip {
        ResourceKey<Level> dim;
        double x, y, z;
        float yaw, pitch;
        int ticksLeft, rarity, shiny, stars;
        List<String> types = new ArrayList<>();
        boolean megaPending, legendaryPending, legendaryDone, splice, hoopa;
        String megaSpecies, legendarySpecies;
        /**
         * The 0.05 default for alphaChance matches the fallback load uses when "alpha" is absent.
         */
        float legendaryChance, alphaChance = 0.05f, legendaryShiny, legendaryAlpha;
        DonutPowers powers = DonutPowers.NONE;
        long poolSeed;
        int island = -1;
    }

    public static WorldData get(MinecraftServer server) {
        // Loads the data on the first call, or creates an empty instance, then returns the same
        // cached instance afterwards.
        return server.overworld().getDataStorage().computeIfAbsent(
            new Factory<>(WorldData::new, WorldData::load, null), "hyperspace_wormholes");
    }

    private static WorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        WorldData data = new WorldData();
        // 10 is the compound tag type id, so entries of any other type are skipped.
        ListTag list = tag.getList("trips", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            Trip trip = new Trip();
            trip.dim = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(t.getString("dim")));
            trip.x = t.getDouble("x");
            trip.y = t.getDouble("y");
            trip.z = t.getDouble("z");
            trip.yaw = t.getFloat("yaw");
            trip.pitch = t.getFloat("pitch");
            trip.ticksLeft = t.getInt("ticks");
            // 8 is the string tag type id.
            ListTag types = t.getList("types", 8);
            for (int j = 0; j < types.size(); j++) trip.types.add(types.getString(j));
            trip.rarity = t.getInt("rarity");
            // When "shiny" is absent, the count is derived from the stored rarity.
            trip.shiny = t.contains("shiny") ? t.getInt("shiny") : DonutBoosts.shinyRolls(trip.rarity);
            trip.stars = t.getInt("stars");
            trip.megaPending = t.getBoolean("mega");
            trip.megaSpecies = t.contains("megaSpecies") ? t.getString("megaSpecies") : null;
            trip.legendaryPending = t.getBoolean("legendary");
            trip.legendarySpecies = t.contains("legendSpecies") ? t.getString("legendSpecies") : null;
            trip.legendaryDone = t.getBoolean("legendDone");
            // When "legendChance" is absent, trips with at least LEGENDARY_STARS stars get
            // LEGENDARY_CHANCE and others get 0.
            trip.legendaryChance = t.contains("legendChance") ? t.getFloat("legendChance") : trip.stars >= DonutBoosts.LEGENDARY_STARS ? DonutBoosts.LEGENDARY_CHANCE : 0.0f;
            trip.alphaChance = t.contains("alpha") ? t.getFloat("alpha") : 0.05f;
            trip.powers = DonutPowers.load(t.getIntArray("powers"));
            trip.poolSeed = t.getLong("poolSeed");
            trip.legendaryShiny = t.getFloat("legendShiny");
            trip.legendaryAlpha = t.getFloat("legendAlpha");
            trip.island = t.contains("island") ? t.getInt("island") : -1;
            // Both flags are written only when true, and getBoolean reads a missing key as false.
            trip.splice = t.getBoolean("splice");
            trip.hoopa = t.getBoolean("hoopa");
            data.trips.put(t.getUUID("player"), trip);
        }
        ListTag zones = tag.getList("zones", 10);
        for (int i = 0; i < zones.size(); i++) {
            CompoundTag t = zones.getCompound(i);
            data.zones.put(t.getInt("slot"), Zones.Zone.load(t));
        }
        CompoundTag tasks = tag.getCompound("tasks");
        // Keys are parsed as integers, so a non-numeric key throws a NumberFormatException.
        for (String key : tasks.getAllKeys()) data.tasks.put(Integer.parseInt(key), tasks.getCompound(key));
        ListTag dists = tag.getList("distortions", 10);
        for (int i = 0; i < dists.size(); i++) data.distortions.add(Distortions.Distortion.load(dists.getCompound(i)));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Keys must match load exactly, including the short names "ticks", "mega", "legendary",
        // "legendSpecies" and "alpha".
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Trip> entry : trips.entrySet()) {
            Trip trip = entry.getValue();
            CompoundTag t = new CompoundTag();
            t.putUUID("player", entry.getKey());
            t.putString("dim", trip.dim.location().toString());
            t.putDouble("x", trip.x);
            t.putDouble("y", trip.y);
            t.putDouble("z", trip.z);
            t.putFloat("yaw", trip.yaw);
            t.putFloat("pitch", trip.pitch);
            t.putInt("ticks", trip.ticksLeft);
            ListTag types = new ListTag();
            for (String type : trip.types) types.add(StringTag.valueOf(type));
            t.put("types", types);
            t.putInt("rarity", trip.rarity);
            t.putInt("shiny", trip.shiny);
            t.putInt("stars", trip.stars);
            t.putBoolean("mega", trip.megaPending);
            // Null species are left out, and load turns an absent key back into null.
            if (trip.megaSpecies != null) t.putString("megaSpecies", trip.megaSpecies);
            t.putBoolean("legendary", trip.legendaryPending);
            if (trip.legendarySpecies != null) t.putString("legendSpecies", trip.legendarySpecies);
            t.putBoolean("legendDone", trip.legendaryDone);
            t.putFloat("legendChance", trip.legendaryChance);
            t.putFloat("alpha", trip.alphaChance);
            // Powers round-trip as an int array through DonutPowers.saved and DonutPowers.load.
            t.putIntArray("powers", trip.powers.saved());
            t.putLong("poolSeed", trip.poolSeed);
            t.putFloat("legendShiny", trip.legendaryShiny);
            t.putFloat("legendAlpha", trip.legendaryAlpha);
            t.putInt("island", trip.island);
            if (trip.splice) t.putBoolean("splice", true);
            if (trip.hoopa) t.putBoolean("hoopa", true);
            list.add(t);
        }
        tag.put("trips", list);
        ListTag zoneList = new ListTag();
        for (Map.Entry<Integer, Zones.Zone> entry : zones.entrySet()) {
            CompoundTag t = entry.getValue().save();
            // The slot is stored inside the zone's own tag, and load reads it back as the map key.
            t.putInt("slot", entry.getKey());
            zoneList.add(t);
        }
        tag.put("zones", zoneList);
        CompoundTag taskTag = new CompoundTag();
        for (Map.Entry<Integer, CompoundTag> entry : tasks.entrySet()) taskTag.put(String.valueOf(entry.getKey()), entry.getValue());
        tag.put("tasks", taskTag);
        ListTag dists = new ListTag();
        for (Distortions.Distortion distortion : distortions) dists.add(distortion.save());
        tag.put("distortions", dists);
        return tag;
    }
}
