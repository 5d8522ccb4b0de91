/*
 * Applies the Ultra Deep Sea's rules through three hooks set up in register(). An entity-load
 * check discards unnamed Enemy entities there, and a chunk-load handler swaps vanilla coral for
 * its dead form. A server-tick handler does two things. It adds or removes two attribute modifiers
 * on every player, depending on whether that player is in the deep sea. It also refills the air of
 * every living entity in that dimension. The modifiers use fixed ids, so each is added once on
 * entering and removed on leaving.
 */
package dev.alrarex.wormholes.ride;

import dev.alrarex.wormholes.Wormholes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Rules for the Ultra Deep Sea: no unnamed hostile mobs, dead coral, lighter gravity, normal
 * mining speed under water, and air that never runs out.
 */
public final class UltraDeepSea {

    /** Gravity felt in the deep sea. */
    private static final double GRAVITY = 0.055;

    /**
     * Fixed ids let modify check whether a modifier is already present and remove exactly that
     * one.
     */
    private static final ResourceLocation LIGHT_GRAVITY = Wormholes.id("deep_sea_gravity");
    private static final ResourceLocation DRY_MINING = Wormholes.id("deep_sea_mining");

    private UltraDeepSea() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
        // Unnamed hostile mobs are removed as they load.
        Wormholes.onEntityLoad((entity, level) -> {
            if (entity instanceof Enemy && !entity.hasCustomName() && isDeepSea(level)) entity.discard();
        });
        // Coral is turned dead as its chunks load.
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load event) -> {
            if (event.getLevel() instanceof ServerLevel level && isDeepSea(level)
                    && event.getChunk() instanceof LevelChunk chunk) killCoral(chunk);
        });
    }

    /** Replaces living coral in the chunk with its dead form, marking the chunk for saving. */
    private static void killCoral(LevelChunk chunk) {
        boolean changed = false;
        for (LevelChunkSection section : chunk.getSections()) {
            // maybeHas checks the section's palette, so sections without any convertible block
            // skip the 4096-block scan.
            if (section.hasOnlyAir() || !section.maybeHas(state -> dead(state) != state)) continue;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                BlockState state = section.getBlockState(x, y, z);
                BlockState dead = dead(state);
                if (dead != state) {
                    section.setBlockState(x, y, z, dead, false);
                    changed = true;
                }
            }
        }
        // Writing straight into sections does not mark the chunk as changed, so this flag is what
        // gets the dead coral saved.
        if (changed) chunk.setUnsaved(true);
    }

    private static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Every player is checked on every tick, so someone who leaves the deep sea loses both
            // modifiers on the next tick.
            boolean below = isDeepSea(player.level());
            // The vanilla gravity of 0.08 minus 0.025 gives 0.055.
            modify(player, Attributes.GRAVITY, LIGHT_GRAVITY, below, -0.025);
            // Vanilla submerged mining speed is 0.2; adding 0.8 brings it to 1.0, the same as
            // mining on dry land.
            modify(player, Attributes.SUBMERGED_MINING_SPEED, DRY_MINING, below, 0.8);
        }
        ServerLevel sea = server.getLevel(Wormholes.ULTRA_DEEP_SEA);
        if (sea == null) return;
        for (Entity entity : sea.getAllEntities()) {
            if (entity instanceof LivingEntity living) breathe(living);
        }
    }

    private static boolean isDeepSea(Level level) {
        return level.dimension() == Wormholes.ULTRA_DEEP_SEA;
    }

    /** {@code minecraft:brain_coral -> minecraft:dead_brain_coral}, properties carried over. */
    private static BlockState dead(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Leaves non-vanilla blocks, blocks without "coral" in their path, and already dead ones
        // unchanged.
        if (!id.getNamespace().equals("minecraft") || !id.getPath().contains("coral") || id.getPath().startsWith("dead_")) {
            return state;
        }
        // For example, tube_coral_fan becomes dead_tube_coral_fan.
        Block dead = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace("dead_" + id.getPath()));
        // The block registry gives air for an unknown id, so a coral with no dead form keeps its
        // state.
        return dead == Blocks.AIR ? state : dead.withPropertiesOf(state);
    }

    /** Adds or removes a transient modifier so that its presence matches {@code on}. */
    private static void modify(ServerPlayer player, Holder<Attribute> attribute,
            ResourceLocation id, boolean on, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        // Returns early when the modifier's presence already matches, so it is never added twice
        // or removed when absent.
        if (instance.hasModifier(id) == on) return;
        if (on) {
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        } else {
            instance.removeModifier(id);
        }
    }

    /** Keeps the entity's air supply full. */
    private static void breathe(LivingEntity entity) {
        // Only writes when the air supply is below the maximum, topping it up to full every tick.
        if (entity.getAirSupply() < entity.getMaxAirSupply()) entity.setAirSupply(entity.getMaxAirSupply());
    }
}
