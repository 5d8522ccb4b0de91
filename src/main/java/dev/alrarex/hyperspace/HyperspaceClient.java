/*
 * Client-only setup: it registers the client subsystems and entity renderers and gives the shared
 * floating ball its client-side pose and visibility hooks. It keeps the other players' hidden
 * legendary list in step with server payloads and clears it on logout. It also adds tooltip lines
 * and donut item visuals driven by the icing and sprinkles values read from each stack.
 */
package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.client.tooltips.TooltipGenerator;
import com.cobblemon.mod.common.client.tooltips.TooltipManager;

import dev.alrarex.Packets;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Wiring that lives only on the client: the dimension's sky, colour grading and music, renderers,
 * tooltips and item visuals.
 */
public class HyperspaceClient {
    /** Registers the client-only parts. */
    public static void init(final IEventBus modBus) {
        HyperspaceMusic.register();
        HyperspaceSky.register(modBus);
        HyperspaceGrey.register(modBus);
        HyperspaceEdge.register(modBus);
        IrisOff.register();
        QuickBattleTargeting.register(modBus);
        TasksHud.register();
        HoopaFeedClient.register();
        HoopaClip.register();
        HoopaTracks.register();
        HoopaGlitch.register();
        MapIcons.register();

        // Both floating ball types share one renderer class.
        modBus.addListener((final EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerEntityRenderer(FloatingBalls.TYPE.get(), FloatingBallRenderer::new);
            event.registerEntityRenderer(FloatingBalls.GOLDEN.get(), FloatingBallRenderer::new);
            event.registerEntityRenderer(Rift.TYPE.get(), RiftRenderer::new);
        });
        // The renderer side is client-only, so the ball reaches it through these hooks.
        FloatingBall.clientDelegate = BallPose::new;
        // A ball counts as seen only when it belongs to the local player, so other players' balls
        // are treated as unseen on this client.
        FloatingBall.seen = ball ->
                ball.belongsTo(net.minecraft.client.Minecraft.getInstance().player);

        Packets.onClient(OtherPlayersLegendaries.Payload.TYPE, payload -> {
            // Clearing before adding makes each payload replace the whole set, so an id left out
            // of the latest payload is no longer hidden.
            OtherPlayersLegendaries.hidden.clear();
            OtherPlayersLegendaries.hidden.addAll(payload.ids());
        });
        // Forget the hidden list on logging out.
        NeoForge.EVENT_BUS.addListener((final ClientPlayerNetworkEvent.LoggingOut event) ->
                OtherPlayersLegendaries.hidden.clear());

        // Adds the berry info lines to the Cobblemon tooltips.
        TooltipManager.INSTANCE.registerTooltipGenerator(new TooltipGenerator() {
            @Override
            public List<Component> generateAdditionalTooltip(final ItemStack stack, final List<Component> lines) {
                // The item's registry id, as a namespace:path string, selects the berry info
                // lines, and they are returned whatever lines the tooltip already has.
                return DonutBoosts.berryInfo(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            }
        });
        // Gives the Hyperspace berries the matching Cobblemon berry's tooltip line, right under the name.
        NeoForge.EVENT_BUS.addListener((final ItemTooltipEvent event) -> {
            final ItemStack stack = event.getItemStack();
            final List<Component> lines = event.getToolTip();
            final ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (ModItems.HYPERSPACE_BERRIES.containsValue(stack.getItem())) {
                // The path loses its prefix, so a path of hyperspace_oran_berry gives oran_berry
                // and the key item.cobblemon.oran_berry.tooltip.
                final String berry = id.getPath().substring("hyperspace_".length());
                // Index 1 puts the line under the item name, and Math.min falls back to index 0 on
                // an empty tooltip, where index 1 would be out of bounds.
                lines.add(Math.min(1, lines.size()), Component.translatable("item.cobblemon." + berry + ".tooltip")
                        .withStyle(ChatFormatting.GRAY));
            }
        });
        // enqueueWork defers the property registration to the main thread instead of the parallel
        // setup threads.
        modBus.addListener((final FMLClientSetupEvent event) -> event.enqueueWork(() -> {
            // Icing is scaled down by 100 for the model overrides, so an icing of 50 yields 0.5.
            ItemProperties.register(ModItems.DONUT.get(),
                    Hyperspace.id("icing"),
                    (stack, level, holder, seed) -> DonutItem.icing(stack) / 100.0f);
            // A negative sprinkles value means none, giving 0, and any other value gives 1.
            ItemProperties.register(ModItems.DONUT.get(),
                    Hyperspace.id("sprinkles"),
                    (stack, level, holder, seed) -> DonutItem.sprinkles(stack) >= 0 ? 1.0f : 0.0f);
        }));
        modBus.addListener((final RegisterColorHandlersEvent.Item event) -> event.register(
                (stack, layer) -> {
                    final int sprinkles = DonutItem.sprinkles(stack);
                    // The sprinkles sit on tint layer 1 when there is no icing and on layer 2
                    // otherwise, so an icing of 0 with sprinkles tints layer 1.
                    final int sprinkleLayer = DonutItem.icing(stack) == 0 ? 1 : 2;
                    // Sprinkles hold an RGB colour that opaque gives full alpha, and -1 leaves
                    // every other layer untinted.
                    return sprinkles >= 0 && layer == sprinkleLayer
                            ? FastColor.ARGB32.opaque(sprinkles) : -1;
                },
                ModItems.DONUT.get()
        ));
    }
}
