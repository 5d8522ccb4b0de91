/*
 * Provides one criterion trigger, registered as "wormholes", whose criteria each hold an event
 * name; firing a name completes criteria with exactly that name. Static helpers called from
 * gameplay fire the fixed names. A dimension-change listener records Ultra Worlds in the VISITED
 * attachment and fires ultra_worlds on each listed entry once all thirteen worlds in ULTRA_WORLDS
 * are recorded. visibility decides which nodes of the tree are shown, and ours recognises the tree
 * by its ROOT id.
 */
package dev.alrarex.wormholes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.advancements.AdvancementVisibilityEvaluator;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Criterion trigger for the wormholes advancement tree, and the visibility rules
 * for that tree.
 */
public class WormholesAdvancements extends SimpleCriterionTrigger<WormholesAdvancements.Event> {

    public static final ResourceLocation ROOT = Wormholes.id("wormholes/root");

    /** Visible from the start unless hidden, without waiting for their parent. */
    private static final Set<ResourceLocation> FROM_START = Set.of(ROOT,
            Wormholes.id("wormholes/magical_summoner"),
            Wormholes.id("wormholes/cosmic_filling"),
            Wormholes.id("wormholes/sun_and_moon"),
            Wormholes.id("wormholes/ride_of_your_life"));

    /** The worlds a player must all enter for the {@code ultra_worlds} event. */
    public static final List<ResourceKey<Level>> ULTRA_WORLDS = List.of(
            Wormholes.ULTRA_WARP, Wormholes.ULTRA_DEEP_SEA, Wormholes.ULTRA_JUNGLE,
            Wormholes.ULTRA_PLANT, Wormholes.ULTRA_DESERT, Wormholes.ULTRA_CRATER,
            Wormholes.ULTRA_MEGALOPOLIS, Wormholes.ULTRA_RUIN, Wormholes.ULTRA_FOREST,
            Wormholes.WILDS_CLIFF, Wormholes.WILDS_CRAG, Wormholes.WILDS_CAVE,
            Wormholes.WILDS_WATER);

    /**
     * This is the ring count at which wormholeEntered fires "rings".
     */
    public static final int MAXIMUM_RINGS = 3;

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "hyperspace_wormholes");
    private static final DeferredRegister<CriterionTrigger<?>> TRIGGER_TYPES =
            DeferredRegister.create(Registries.TRIGGER_TYPE, "hyperspace_wormholes");

    /** Every Ultra World this player has entered; kept on death. */
    public static final Supplier<AttachmentType<List<ResourceLocation>>> VISITED =
            ATTACHMENT_TYPES.register("ultra_worlds_visited", () -> AttachmentType
                    .builder(() -> (List<ResourceLocation>) null)
                    .serialize(ResourceLocation.CODEC.listOf())
                    .copyOnDeath()
                    .build());

    /**
     * The same instance is registered as the trigger type and used by fire, so criteria decoded
     * through this type match what fire triggers.
     */
    private static final WormholesAdvancements TRIGGER = new WormholesAdvancements();

    /**
     * CODEC reads "player" as optional and "event" as required, so every criterion using this
     * trigger must name an event.
     */
    public record Event(Optional<ContextAwarePredicate> player, String event)
            implements SimpleCriterionTrigger.SimpleInstance {
        public static final Codec<Event> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player")
                        .forGetter(Event::player),
                Codec.STRING.fieldOf("event").forGetter(Event::event)
        ).apply(i, Event::new));
    }

    public static void register(IEventBus modBus) {
        // The trigger entry is added before the registers are attached to the mod bus, so it is
        // included when registration runs.
        TRIGGER_TYPES.register("wormholes", () -> TRIGGER);
        ATTACHMENT_TYPES.register(modBus);
        TRIGGER_TYPES.register(modBus);

        // Records each Ultra World a player enters.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) ->
                entered((ServerPlayer) event.getEntity(), event.getTo()));
    }

    @Override public Codec<Event> codec() { return Event.CODEC; }

    public static void machine(ServerPlayer player) { fire(player, "machine"); }
    public static void summoned(ServerPlayer player) { fire(player, "summoned"); }
    public static void jarCharged(ServerPlayer player) { fire(player, "jar"); }
    public static void cosmog(ServerPlayer player) { fire(player, "cosmog"); }
    public static void ride(ServerPlayer player) { fire(player, "ride"); }

    /**
     * For example, 3 rings fires "rings" and 2 fires nothing.
     */
    public static void wormholeEntered(ServerPlayer player, int rings) {
        if (rings >= MAXIMUM_RINGS) {
            fire(player, "rings");
        }
    }

    public static void ultraNecrozma(ServerPlayer player) {
        fire(player, "ultra_necrozma");
    }

    /**
     * Dimensions outside ULTRA_WORLDS are ignored. The stored list and the List.of() default can't
     * be modified, so a new list with the id added replaces the stored one. The completeness check
     * runs on every listed entry, including re-entries.
     */
    private static void entered(ServerPlayer player, ResourceKey<Level> dimension) {
        if (!ULTRA_WORLDS.contains(dimension)) {
            return;
        }
        List<ResourceLocation> visited = player.getExistingData(VISITED).orElse(List.of());
        var id = dimension.location();
        if (!visited.contains(id)) {
            var grown = new ArrayList<>(visited);
            grown.add(id);
            visited = List.copyOf(grown);
            player.setData(VISITED, visited);
        }
        for (var world : ULTRA_WORLDS) {
            if (!visited.contains(world.location())) {
                return;
            }
        }
        fire(player, "ultra_worlds");
    }

    private static void fire(ServerPlayer player, String event) {
        // Each criterion's event string is compared with the fired name by exact, case-sensitive
        // equality.
        TRIGGER.trigger(player, conditions -> conditions.event().equals(event));
    }

    /** Whether {@code root} is this tree's root. */
    public static boolean ours(AdvancementNode root) {
        return root.holder().id().equals(ROOT);
    }

    /**
     * Reports each node's visibility: shown when it or a descendant is done, otherwise
     * when it is not hidden and is a root, is visible from the start, or has a done
     * parent. Returns whether anything in the subtree is done.
     */
    public static boolean visibility(AdvancementNode node,
            Predicate<AdvancementNode> isDone,
            AdvancementVisibilityEvaluator.Output output) {
        // Children are visited first, so done covers the whole subtree. The non-short-circuit |=
        // means every child is still evaluated and reported even after a done one is found.
        boolean done = isDone.test(node);
        for (var child : node.children()) {
            done |= visibility(child, isDone, output);
        }
        var parent = node.parent();
        // A node without display info counts as hidden.
        boolean hidden = node.advancement().display()
                .map(DisplayInfo::isHidden).orElse(true);
        // A hidden node shows only when it or a descendant is done. A shown node that is not in
        // FROM_START and is not a root stays invisible until its parent is done.
        boolean visible = done || (!hidden && (parent == null
                || FROM_START.contains(node.holder().id()) || isDone.test(parent)));
        output.accept(node, visible);
        return done;
    }
}
