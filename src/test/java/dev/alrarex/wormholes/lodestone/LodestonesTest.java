/*
 * Covers named lodestones as travel destinations. Breaking one drops a lodestone item that keeps
 * its custom name. A named lodestone appears in the player's destination list, with a landing spot
 * that Lodestones.landing works out from the blocks around it. Each test puts down a lodestone
 * block, sets a fresh block entity and applies a named item's components to it, as placing a named
 * item would. The second test then blocks the side landings to force the fallback on top. Finally
 * it breaks the lodestone to show that both the landing and the list entry go away.
 */
package dev.alrarex.wormholes.lodestone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.wormholes.compat.WaystoneLinks;
import host.Game;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LodestonesTest {
    @Test
    void aBrokenNamedLodestoneDropsItselfWithItsName() {
        ServerLevel level = Game.GAME.server.overworld();
        BlockPos pos = new BlockPos(6100, 70, 6100);
        level.setBlockAndUpdate(pos, Blocks.LODESTONE.defaultBlockState());
        // A new block entity replaces whatever setBlockAndUpdate made, so the name is applied to
        // the one the level holds.
        LodestoneBlockEntity lodestone = new LodestoneBlockEntity(pos, Blocks.LODESTONE.defaultBlockState());
        level.setBlockEntity(lodestone);
        ItemStack named = new ItemStack(Items.LODESTONE);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Camp"));
        lodestone.applyComponentsFromItemStack(named);

        // Broken by the player with drops on, so the block's loot table runs.
        level.destroyBlock(pos, true, Game.GAME.player);
        // Drops are searched one block around the lodestone and discarded before the checks, so a
        // failed assertion leaves no items behind.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        drops.forEach(ItemEntity::discard);
        assertEquals(1, drops.size());
        assertSame(Items.LODESTONE, drops.get(0).getItem().getItem());
        assertEquals("Camp", drops.get(0).getItem().get(DataComponents.CUSTOM_NAME).getString());
        // Only the lodestone's table gains the name-keeping modifier.
        assertTrue(Game.GAME.server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                ResourceLocation.parse("hyperspace_wormholes:gameplay/floating_poke_ball"))).functions.isEmpty());
    }

    @Test
    void aNamedLodestoneIsADestinationWithALandingBesideIt() {
        ServerLevel level = Game.GAME.server.overworld();
        BlockPos pos = new BlockPos(6000, 70, 6000);
        level.setBlockAndUpdate(pos, Blocks.LODESTONE.defaultBlockState());
        LodestoneBlockEntity lodestone = new LodestoneBlockEntity(pos, Blocks.LODESTONE.defaultBlockState());
        level.setBlockEntity(lodestone);
        ItemStack named = new ItemStack(Blocks.LODESTONE.asItem());
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Camp"));
        lodestone.applyComponentsFromItemStack(named);
        try {
            WaystoneLinks.Target camp = Lodestones.destinations(Game.GAME.player).stream()
                    .filter(t -> t.pos().equals(pos)).findFirst().orElseThrow();
            assertEquals("Camp", camp.name());

            WaystoneLinks.Landing beside = Lodestones.landing(Game.GAME.server, camp).orElseThrow();
            // With all four sides open, the landing is the centre of the block north of the
            // lodestone (z 6000 minus 1, plus 0.5), at the lodestone's own height.
            assertEquals(new Vec3(6000.5, 70, 5999.5), beside.pos());
            // The landed player faces north, away from the lodestone.
            assertEquals(Direction.NORTH.toYRot(), beside.yaw());
            // Stone at head height beside each side leaves no side landing free, so the next call
            // falls back to standing on top.
            for (Direction side : Direction.Plane.HORIZONTAL) level.setBlockAndUpdate(pos.relative(side).above(), Blocks.STONE.defaultBlockState());
            WaystoneLinks.Landing top = Lodestones.landing(Game.GAME.server, camp).orElseThrow();
            // On top means one block up at the lodestone's centre: 6000.5, 71, 6000.5.
            assertEquals(new Vec3(6000.5, 71, 6000.5), top.pos());
            assertSame(level, top.level());

            // Broken on the way: no landing, and it leaves the list.
            level.removeBlock(pos, false);
            assertTrue(Lodestones.landing(Game.GAME.server, camp).isEmpty());
            assertTrue(Lodestones.destinations(Game.GAME.player).stream().noneMatch(t -> t.pos().equals(pos)));
        } finally {
            // Runs even after a failure, removing the lodestone and the four stones so that later
            // tests at this spot start clear.
            level.removeBlock(pos, false);
            for (Direction side : Direction.Plane.HORIZONTAL) level.removeBlock(pos.relative(side).above(), false);
        }
    }
}
