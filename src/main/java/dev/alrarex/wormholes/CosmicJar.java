/*
 * This defines a single-stack item whose charge count is stored in a persistent, network-synced
 * data component, along with the deferred registers for the item and the component. Server code
 * calls maybeCharge, which with a 10% chance adds one charge to the first non-full jar in the
 * player's inventory, then shows a message and plays a sound. The name, the glint and the tooltip
 * all read the same count through energy(). register must be given the mod event bus so that both
 * deferred registers fire.
 */
package dev.alrarex.wormholes;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Cosmic Jar: holds up to four energy charges, stored on the stack.
 */
public final class CosmicJar extends Item {

    /**
     * CAPACITY also bounds the codec range, so a saved value outside 0..4 fails to decode.
     */
    public static final int CAPACITY = 4;

    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "hyperspace_wormholes");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("hyperspace_wormholes");

    /** Stored charge count, 0..{@link #CAPACITY}. */
    public static final DataComponentType<Integer> ENERGY = DataComponentType.<Integer>builder()
            .persistent(Codec.intRange(0, CAPACITY))
            .networkSynchronized(ByteBufCodecs.VAR_INT)
            .build();

    public static final DeferredItem<CosmicJar> ITEM = ITEMS.register("cosmic_jar",
            () -> new CosmicJar(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    static {
        // Static initializers run in textual order, so ENERGY is already built when this registers
        // it as cosmic_energy.
        COMPONENTS.register("cosmic_energy", () -> ENERGY);
    }

    private CosmicJar(Item.Properties properties) {
        super(properties);
    }

    public static void register(IEventBus modBus) {
        COMPONENTS.register(modBus);
        ITEMS.register(modBus);
    }

    /** A fully charged jar. */
    public static ItemStack full() {
        // ITEM.get() needs item registration to have finished, so this can only be called after
        // that.
        ItemStack stack = new ItemStack(ITEM.get());
        stack.set(ENERGY, CAPACITY);
        return stack;
    }

    public static int energy(ItemStack stack) {
        // Any non-jar stack, and any jar without the component, both report 0.
        return stack.is(ITEM.get()) ? stack.getOrDefault(ENERGY, 0) : 0;
    }

    public static boolean isFull(ItemStack stack) {
        return energy(stack) >= CAPACITY;
    }

    /** 10% chance to add one charge to the first jar in the inventory that isn't full. */
    public static void maybeCharge(ServerPlayer player) {
        // nextDouble is in [0, 1), so this goes on only for values below 0.10, about one call in
        // ten.
        if (player.getRandom().nextDouble() >= 0.10D) return;
        Inventory inventory = player.getInventory();
        // Slots are scanned in index order, and the return below stops after the first jar is
        // charged.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(ITEM.get()) || isFull(stack)) continue;
            // For example, a stored 3 becomes 4, which equals CAPACITY and picks the full message.
            int energy = energy(stack) + 1;
            stack.set(ENERGY, energy);
            WormholesAdvancements.jarCharged(player);
            player.displayClientMessage(
                    Component.translatable(energy >= CAPACITY
                            ? "hyperspace_wormholes.jar.full" : "hyperspace_wormholes.jar.charged",
                            energy, CAPACITY)
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            // The pitch rises with the charge: 0.95 at one charge and 0.8 + 4 * 0.15 = 1.4 at
            // full.
            player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.8F + energy * 0.15F);
            return;
        }
    }

    @Override
    public Component getName(ItemStack stack) {
        int energy = energy(stack);
        // Empty and full jars get their own names, while counts 1 to 3 keep the default item name.
        if (energy <= 0) {
            return Component.translatable("item.hyperspace_wormholes.cosmic_jar.empty");
        }
        if (energy >= CAPACITY) {
            return Component.translatable("item.hyperspace_wormholes.cosmic_jar.full");
        }
        return super.getName(stack);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The enchantment glint shows only at full capacity.
        return isFull(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.hyperspace_wormholes.cosmic_jar.energy",
                energy(stack), CAPACITY).withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
