package dev.alrarex.hyperspace;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Loot function that scales the stack count by the player's trip stars (see {@link HoopaStars}), never below one.
 */
public record HoopaStarsCount() implements LootItemFunction {

    /**
     * A unit codec: the function takes no fields.
     */
    public static final MapCodec<HoopaStarsCount> CODEC = MapCodec.unit(new HoopaStarsCount());

    private static final DeferredRegister<LootItemFunctionType<?>> FUNCTIONS =
            DeferredRegister.create(Registries.LOOT_FUNCTION_TYPE, "hyperspace_wormholes");

    private static LootItemFunctionType<HoopaStarsCount> type;

    public static void register(IEventBus modBus) {
        FUNCTIONS.register("hoopa_stars_count", () -> type = new LootItemFunctionType<>(CODEC));
        FUNCTIONS.register(modBus);
    }

    /** Fraction of the rolled count kept for {@code stars}, from 1/MAX to 1. */
    public static float factor(int stars) {
        // Example: 3 stars give 0.6. Zero or fewer stars give 0.2.
        return Mth.clamp(stars, 1, HoopaStars.MAX) / (float) HoopaStars.MAX;
    }

    @Override
    public LootItemFunctionType<HoopaStarsCount> getType() {
        return type;
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        Entity entity = context.getParamOrNull(LootContextParams.THIS_ENTITY);
        float scaled = stack.getCount() * factor(HoopaStars.of(entity instanceof ServerPlayer player ? player : null));
        // The fractional part rounds up with matching probability, so the expected count is kept.
        int count = Mth.floor(scaled) + (context.getRandom().nextFloat() < scaled - Mth.floor(scaled) ? 1 : 0);
        // Never below one, even when the scaled count rounds down to 0.
        stack.setCount(Math.max(1, count));
        return stack;
    }
}
