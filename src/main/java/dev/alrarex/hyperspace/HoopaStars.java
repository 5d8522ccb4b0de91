/*
 * Gates and sizes loot by the stars of a player's current trip, looked up in the server's
 * WorldData and counted by Spawns.stars. The static of method is the one source of that number,
 * capped at MAX; both the condition test and the candy helpers read it, so a missing player or
 * trip gives the top tier. register must be called with the mod bus for the condition type to
 * exist at all.
 */
package dev.alrarex.hyperspace;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Loot condition that passes when the player's trip stars lie within [min, max].
 */
public record HoopaStars(int min, int max) implements LootItemCondition {

    /** Highest star count; one candy size per star. */
    public static final int MAX = 5;

    /**
     * Both bounds are optional, so an empty condition object defaults to [1, MAX] and passes for
     * any star count of takes.
     */
    public static final MapCodec<HoopaStars> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.optionalFieldOf("min", 1).forGetter(HoopaStars::min),
            Codec.INT.optionalFieldOf("max", MAX).forGetter(HoopaStars::max)
    ).apply(instance, HoopaStars::new));

    /**
     * Indexed by stars minus one, so one star gives "xs" and five give "xl"; it holds exactly MAX
     * entries.
     */
    private static final List<String> CANDIES = List.of("xs", "s", "m", "l", "xl");

    private static final DeferredRegister<LootItemConditionType> CONDITIONS =
            DeferredRegister.create(Registries.LOOT_CONDITION_TYPE, "hyperspace_wormholes");

    /**
     * Set only when the deferred register runs the supplier; getType returns null before then.
     */
    private static LootItemConditionType type;

    public static void register(IEventBus modBus) {
        CONDITIONS.register("hoopa_stars", () -> type = new LootItemConditionType(CODEC));
        CONDITIONS.register(modBus);
    }

    /** The stars of {@code player}'s trip, capped at {@link #MAX}; {@link #MAX} without a player or trip. */
    public static int of(ServerPlayer player) {
        // A null player short-circuits before WorldData is read.
        WorldData.Trip trip = player == null ? null : WorldData.get(player.server).trips.get(player.getUUID());
        return trip == null ? MAX : Math.min(MAX, Spawns.stars(trip));
    }

    /** The EXP candy matching the player's stars. */
    public static Item candy(ServerPlayer player) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse("cobblemon:exp_candy_" + candySize(player)));
    }

    public static String candyName(ServerPlayer player) {
        return "EXP Candy " + candySize(player).toUpperCase();
    }

    private static String candySize(ServerPlayer player) {
        // The clamp keeps the index in range: a count of 0 becomes 1, index 0, "xs".
        return CANDIES.get(Mth.clamp(of(player), 1, MAX) - 1);
    }

    @Override
    public LootItemConditionType getType() {
        return type;
    }

    @Override
    public boolean test(LootContext context) {
        Entity entity = context.getParamOrNull(LootContextParams.THIS_ENTITY);
        // A non-player entity is treated as no player, so it gets MAX stars.
        int stars = of(entity instanceof ServerPlayer player ? player : null);
        return stars >= min && stars <= max;
    }
}
