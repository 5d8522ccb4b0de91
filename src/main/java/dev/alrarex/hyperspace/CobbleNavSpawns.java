/*
 * Answers a CobbleNav bucket query for a player in Hyperspace by building spawn details from the
 * current trip rather than from the world's spawn pools. The trip's stars set the level range, and
 * its per-tier species lists supply the species. Each species becomes a solo detail, or in the
 * alpha bucket possibly a herd detail. CobbleNav then turns the detail into result data for that
 * player. The returned bucket weight is the trip's rarity-based chance, or its alpha chance.
 */
package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.spawning.detail.PokemonHerdSpawnDetail;
import com.cobblemon.mod.common.api.spawning.detail.PokemonSpawnDetail;
import com.cobblemon.mod.common.api.spawning.detail.SpawnDetail;
import com.cobblemon.mod.common.api.spawning.position.SpawnablePosition;
import com.cobblemon.mod.common.api.spawning.position.SpawnablePositionType;
import com.cobblemon.mod.common.pokemon.Species;
import com.metacontent.cobblenav.spawndata.BlockConditions;
import com.metacontent.cobblenav.spawndata.CheckedSpawnData;
import com.metacontent.cobblenav.spawndata.SpawnData;
import com.metacontent.cobblenav.spawndata.resultdata.SpawnResultData;
import com.metacontent.cobblenav.utils.WeightedBucket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kotlin.Pair;
import kotlin.ranges.IntRange;

import net.minecraft.server.level.ServerPlayer;

/**
 * Builds CobbleNav's spawn bucket view for a player in Hyperspace from the
 * trip's own spawn pool, levels and bucket chances.
 */
public class CobbleNavSpawns {

    private static final List<String> BUCKETS = List.of("common", "uncommon", "rare", "ultra-rare");
    private static final String ALPHA_BUCKET = "boss";

    public static Pair<WeightedBucket, List<CheckedSpawnData>> check(ServerPlayer player, String bucketName) {
        // Returns null outside Hyperspace rather than an empty bucket.
        if (!player.level().dimension().equals(Hyperspace.HYPERSPACE)) return null;
        boolean alpha = bucketName.equals(ALPHA_BUCKET);
        // The alpha bucket borrows index 0 only to pass the check below. Any other name missing
        // from BUCKETS gets a zero-weight bucket with no spawns.
        int bucketIndex = alpha ? 0 : BUCKETS.indexOf(bucketName);
        if (bucketIndex < 0) return new Pair<>(new WeightedBucket(bucketName, 0.0F), List.of());

        WorldData data = WorldData.get(player.server);
        WorldData.Trip trip = data.trips.get(player.getUUID());
        int stars = Spawns.stars(trip);
        List<List<Species>> base = Spawns.pool(trip);
        IntRange levels = new IntRange(
            DonutBoosts.minLevel(stars), DonutBoosts.maxLevel(stars));
        SpawnablePositionType<?> grounded = SpawnablePosition.Companion.getByName("grounded");
        // Alpha draws from every tier, keeping a species once even if several tiers list it. Other
        // buckets take the list at their index, so BUCKETS order must match the pool's tier order.
        List<Species> pool = alpha ? base.stream().flatMap(Collection::stream).distinct().toList() : base.get(bucketIndex);

        List<CheckedSpawnData> spawns = new ArrayList<>();
        for (Species species : pool) {
            SpawnDetail detail;
            // Rare and ultra-rare species show up as herd leaders in the alpha bucket.
            if (!alpha || !(base.get(2).contains(species) || base.get(3).contains(species))) {
                PokemonSpawnDetail solo = new PokemonSpawnDetail();
                solo.setPokemon(PokemonProperties.Companion.parse("species=" + species.getResourceIdentifier()));
                solo.setLevelRange(levels);
                detail = solo;
            } else {
                PokemonHerdSpawnDetail herd = new PokemonHerdSpawnDetail();
                List<PokemonHerdSpawnDetail.Herdable> members = new ArrayList<>();
                members.add(member(species, true));
                List<Species> herdees = Spawns.herdKinds(species);
                // At least two followers are added, cycling through the herd kinds. One kind gives
                // two copies of it, and three kinds give one each.
                for (int i = 0; i < Math.max(2, herdees.size()); i++) {
                    members.add(member(herdees.get(i % herdees.size()), false));
                }

                herd.setHerdablePokemon(members);
                herd.setLevelRange(levels);
                detail = herd;
            }

            // The id is "hyperspace-" plus the species path, so path abc gives hyperspace-abc.
            detail.setId("hyperspace-" + species.getResourceIdentifier().getPath());
            detail.setBucket(bucketName);
            if (grounded != null) detail.setSpawnablePositionType(grounded);

            SpawnResultData result = SpawnResultData.Companion.fromDetail(detail, player);
            // Species that CobbleNav cannot turn into result data are skipped, but they still
            // count in pool.size() for the share below.
            if (result == null) continue;
            SpawnData spawn = new SpawnData(
                detail.getId(), result, "grounded", bucketName, 1.0F, null,
                List.of(), List.of(),
                new BlockConditions(new HashSet<>()),
                new BlockConditions(new HashSet<>()));
            // Each species gets an equal share of 100, so 4 species give 25 each.
            spawns.add(new CheckedSpawnData(spawn, 100.0F / pool.size()));
        }

        // For normal buckets the chance array is indexed in the same order as BUCKETS.
        float chance = alpha
            ? Spawns.alphaChance(trip)
            : Spawns.bucketChances(base, Spawns.rarity(trip))[bucketIndex];
        return new Pair<>(new WeightedBucket(bucketName, chance), spawns);
    }

    private static PokemonHerdSpawnDetail.Herdable member(Species species, boolean leader) {
        PokemonHerdSpawnDetail.Herdable herdable = new PokemonHerdSpawnDetail.Herdable();
        herdable.setPokemon(PokemonProperties.Companion.parse("species=" + species.getResourceIdentifier()));
        herdable.setLeader(leader);
        herdable.setFollower(!leader);
        return herdable;
    }
}
