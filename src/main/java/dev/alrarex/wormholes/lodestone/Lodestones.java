/*
 * Makes named lodestones usable as travel destinations. register() must get the mod event bus: it
 * registers a block entity type on the vanilla lodestone block and a loot listener on the game bus
 * that makes a broken lodestone drop with its name. destinations() turns LodestoneIndex entries
 * into WaystoneLinks targets. landing() checks the block again on arrival and removes a stale
 * entry from the index. Otherwise it picks a two-block gap beside the lodestone, or the top of the
 * lodestone if no side has room. named() is the check shared by this class and the index.
 */
package dev.alrarex.wormholes.lodestone;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.compat.WaystoneLinks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.functions.FunctionReference;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Named lodestones as travel destinations.
 */
public final class Lodestones {
    /**
     * Nothing registered here exists until BLOCK_ENTITIES is registered to the mod bus in
     * register().
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hyperspace_wormholes");

    /**
     * Binds LodestoneBlockEntity to the vanilla lodestone block, so every lodestone gets this
     * block entity; build(null) passes no data fixer type.
     */
    public static final Supplier<BlockEntityType<LodestoneBlockEntity>> BLOCK_ENTITY = BLOCK_ENTITIES
        .register("lodestone", () -> BlockEntityType.Builder.of(LodestoneBlockEntity::new,
            Blocks.LODESTONE).build(null));

    /** Item modifier appended to the lodestone's loot table so the dropped block keeps its name. */
    private static final ResourceKey<LootItemFunction> KEEP_NAME = ResourceKey.create(
        Registries.ITEM_MODIFIER, Wormholes.id("keep_lodestone_name"));

    private Lodestones() {
    }

    public static void register(IEventBus modBus) {
        BLOCK_ENTITIES.register(modBus);
        // The loot listener goes on NeoForge's game bus, which is where LootTableLoadEvent is
        // posted, not on the mod bus.
        NeoForge.EVENT_BUS.addListener(Lodestones::keepName);
    }

    private static void keepName(LootTableLoadEvent event) {
        // Every table other than the lodestone block's own passes through unchanged.
        if (event.getKey() != Blocks.LODESTONE.getLootTable()) return;
        LootTable table = event.getTable();
        // A new list holds the table's functions with the name-keeping reference appended last,
        // after any functions already there.
        List<LootItemFunction> functions = new ArrayList<>(table.functions);
        functions.add(FunctionReference.functionReference(KEEP_NAME).build());
        // The table is rebuilt from the old parameter set, random sequence and pools plus the
        // longer function list, then given the event's id before it replaces the loaded table.
        LootTable named = new LootTable(table.getParamSet(), table.randomSequence,
            table.pools, functions);
        named.setLootTableId(event.getName());
        event.setTable(named);
    }

    // Every indexed named lodestone in a dimension the server has.
    public static List<WaystoneLinks.Target> destinations(ServerPlayer player) {
        MinecraftServer server = player.server;
        // existing() prunes stale entries on every call, so listing destinations also cleans the
        // index.
        return LodestoneIndex.of(server).existing(server).stream()
            .map(entry -> new WaystoneLinks.Target(null, entry.name(),
                entry.at().dimension(), entry.at().pos()))
            .toList();
    }

    // Arrival re-checks the name: the block may have been renamed or broken on the way.
    public static Optional<WaystoneLinks.Landing> landing(MinecraftServer server,
                                                          WaystoneLinks.Target target) {
        ServerLevel level = server.getLevel(target.dimension());
        // A missing dimension gives no landing but leaves the index entry in place.
        if (level == null) return Optional.empty();
        // A broken or unnamed block removes its entry, so it no longer appears in destinations().
        if (named(level, target.pos()) == null) {
            LodestoneIndex.of(server).remove(GlobalPos.of(target.dimension(), target.pos()));
            return Optional.empty();
        }
        // Sides are tried in the order of Direction.Plane.HORIZONTAL and the first with room wins;
        // the yaw faces along that side, away from the lodestone, so standing on the north side
        // faces north.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos beside = target.pos().relative(side);
            if (hasRoom(level, beside)) {
                return Optional.of(new WaystoneLinks.Landing(level,
                    Vec3.atBottomCenterOf(beside), side.toYRot()));
            }
        }
        // When every side is blocked, the player lands on top of the lodestone facing south, and
        // the space there is not checked.
        return Optional.of(new WaystoneLinks.Landing(level,
            Vec3.atBottomCenterOf(target.pos().above()), Direction.SOUTH.toYRot()));
    }

    private static boolean hasRoom(ServerLevel level, BlockPos feet) {
        // Room means both the feet block and the block above have an empty collision shape: air or
        // grass passes, a slab or a full block does not.
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
            && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty();
    }

    /**
     * The lodestone at the position, only if it has a custom name.
     */
    @Nullable
    static LodestoneBlockEntity named(ServerLevel level, BlockPos pos) {
        // Returns null both for a position without a lodestone block entity and for a lodestone
        // with no custom name.
        return level.getBlockEntity(pos) instanceof LodestoneBlockEntity lodestone
            && lodestone.hasCustomName() ? lodestone : null;
    }
}
