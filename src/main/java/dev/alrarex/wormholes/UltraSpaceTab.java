/*
 * Registers the jar items and then one creative tab whose contents are built lazily when the tab
 * is shown.
 */
package dev.alrarex.wormholes;

import dev.alrarex.wormholes.ride.ItemAnalyser;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Ultra Space creative tab: the empty and full cosmic jar, then the luminescent ice and the
 * error screen items.
 */
public final class UltraSpaceTab {
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "hyperspace_wormholes");

    public static void register(IEventBus modBus) {
        // The jar items are registered here, so the tab's icon and entries can resolve them.
        CosmicJar.register(modBus);
        // Listed after the jars.
        var after = List.<Supplier<? extends Item>>of(
                LuminescentIce.ITEM, ItemAnalyser.ERROR_SCREEN);
        // The supplier runs at registry time, so the items are only resolved through their holders
        // inside the display callback.
        TABS.register("ultra_space", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.hyperspace_wormholes.ultra_space"))
                .icon(CosmicJar::full)
                .displayItems((params, output) -> {
                    output.accept(CosmicJar.ITEM.get());
                    output.accept(CosmicJar.full());
                    // Entries appear in acceptance order: empty jar, full jar, then the ice and
                    // the error screen.
                    after.forEach(item -> output.accept(item.get()));
                })
                .build());
        TABS.register(modBus);
    }
}
