/*
 * Registers a vent block and its block entity type in the "hyperspace_wormholes" namespace, and
 * makes the vent puff smoke on the client. register(modBus) has to run before BLOCK.get() or
 * ENTITY.get() can resolve, because both are deferred. The block entity carries no data; it exists
 * so that getTicker can attach a per-tick callback. The ticker only exists on the client, so the
 * smoke changes nothing on the server.
 */
package dev.alrarex.wormholes.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * A block that puffs campfire smoke on the client while the block above it is air.
 */
public class SteamVent extends BaseEntityBlock {

    private static final MapCodec<SteamVent> CODEC = simpleCodec(SteamVent::new);
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hyperspace_wormholes");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hyperspace_wormholes");

    public static final DeferredBlock<SteamVent> BLOCK = BLOCKS.register("steam_vent", () -> new SteamVent(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT)
            .strength(0.5f)
            .sound(SoundType.GRAVEL)));

    /**
     * The block entity type is valid only on this block, so the ticker runs only for vent blocks.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Entity>> ENTITY = BLOCK_ENTITY_TYPES.register("steam_vent", () -> BlockEntityType.Builder.of(Entity::new, BLOCK.get()).build(null));

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
    }

    public SteamVent(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The server gets no ticker at all, because the particles are only visual.
        return level.isClientSide() ? createTickerHelper(type, ENTITY.get(), (world, pos, s, vent) -> puff(world, pos)) : null;
    }

    private static void puff(Level level, BlockPos pos) {
        // A tick puffs only about 11% of the time, and never when something other than air sits on
        // top.
        if (level.getRandom().nextFloat() >= 0.11f || !level.getBlockState(pos.above()).isAir()) {
            return;
        }
        // The bound is drawn again on every check.
        for (int i = 0; i < level.getRandom().nextInt(2) + 2; i++) {
            // The first flag asks for signal-fire smoke and the second leaves out the extra smoke.
            CampfireBlock.makeParticles(level, pos.above(), true, false);
        }
    }

    /**
     * Holds no fields and saves nothing; the block uses it only to get its client ticker.
     */
    public static class Entity extends BlockEntity {
        public Entity(BlockPos pos, BlockState state) {
            super(ENTITY.get(), pos, state);
        }
    }

}
