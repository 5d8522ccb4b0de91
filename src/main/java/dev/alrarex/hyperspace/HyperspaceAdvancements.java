package dev.alrarex.hyperspace;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.advancements.AdvancementVisibilityEvaluator;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The advancements the mod awards, and the trigger that awards them.
 *
 * <p>All of them share the {@code hyperspace_wormholes:hyperspace} trigger, with an {@code event}
 * field telling the advancements apart.</p>
 *
 * @see FloatingBalls
 */
public class HyperspaceAdvancements extends SimpleCriterionTrigger<HyperspaceAdvancements.Event> {
    /** The root advancement of the mod's tab. */
    public static final ResourceLocation ROOT = Hyperspace.id("hyperspace/root");

    /**
     * This one instance is both the registered trigger and the one fire() triggers, so awards
     * reach the criteria registered under it.
     */
    private static final HyperspaceAdvancements TRIGGER = new HyperspaceAdvancements();

    private static final DeferredRegister<CriterionTrigger<?>> TRIGGERS =
            DeferredRegister.create(Registries.TRIGGER_TYPE, Hyperspace.MOD_ID);

    /** The trigger's conditions: which event earns the advancement. */
    public record Event(Optional<ContextAwarePredicate> player, String event)
            implements SimpleCriterionTrigger.SimpleInstance {
        public static final Codec<Event> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player")
                                .forGetter(Event::player),
                        Codec.STRING.fieldOf("event").forGetter(Event::event)
                ).apply(instance, Event::new));
    }

    /** Registers the trigger. */
    public static void register(final IEventBus modBus) {
        // This gives the trigger the ID hyperspace_wormholes:hyperspace, the name the advancements
        // refer to.
        TRIGGERS.register("hyperspace", () -> TRIGGER);
        TRIGGERS.register(modBus);
    }

    @Override
    public Codec<Event> codec() {
        return Event.CODEC;
    }

    /** Fires the {@code legendary} event. */
    public static void legendary(final ServerPlayer player) {
        fire(player, "legendary");
    }

    /** Fires the {@code mega} event. */
    public static void mega(final ServerPlayer player) {
        fire(player, "mega");
    }

    /** Fires the {@code shiny} event. */
    public static void shiny(final ServerPlayer player) {
        fire(player, "shiny");
    }

    /** Fires the {@code hoopa} event. */
    public static void hoopa(final ServerPlayer player) {
        fire(player, "hoopa");
    }

    /** Fires the {@code popped} event. */
    public static void popped(final ServerPlayer player) {
        fire(player, "popped");
    }

    /** Fires the {@code golden} event. */
    public static void golden(final ServerPlayer player) {
        fire(player, "golden");
    }

    /** Fires the {@code all_popped} event. */
    public static void allPopped(final ServerPlayer player) {
        fire(player, "all_popped");
    }

    /** Fires the {@code tasks} event. */
    public static void tasks(final ServerPlayer player) {
        fire(player, "tasks");
    }

    private static void fire(final ServerPlayer player, final String event) {
        // Only criteria whose event field equals this string match. The match is exact and
        // case-sensitive, so an unknown or misspelt event field is never awarded.
        TRIGGER.trigger(player, instance -> instance.event().equals(event));
    }

    /** Whether the tree with this root is one of ours. */
    public static boolean ours(final AdvancementNode root) {
        // A tree is ours only when its root's ID is exactly ROOT.
        return root.holder().id().equals(ROOT);
    }

    /**
     * Decides which nodes of the tree are shown. A node is visible when the player has it or any
     * node beneath it, when it is a root, or when it is not hidden and its parent is done. A node
     * without display info counts as hidden.
     *
     * @param node    the node being considered
     * @param isDone  whether the player has a node
     * @param output  where the decisions are sent
     * @return whether the player has this node or any beneath it
     */
    public static boolean visibility(
            final AdvancementNode node,
            final Predicate<AdvancementNode> isDone,
            final AdvancementVisibilityEvaluator.Output output
    ) {
        // Children are visited before this node is decided, so any covers the whole subtree. Every
        // node in the tree gets exactly one decision.
        boolean any = isDone.test(node);
        for (final AdvancementNode child : node.children()) {
            any |= visibility(child, isDone, output);
        }
        final AdvancementNode parent = node.parent();
        // A node with no display info counts as hidden. It is then shown only as a root or through
        // a done node beneath it.
        final boolean hidden = node.advancement().display().map(DisplayInfo::isHidden).orElse(true);
        // A root always has a null parent, so it is always shown. For example, a hidden node whose
        // child is done is shown through any, even when its parent is not done.
        output.accept(node, any || parent == null || (!hidden && isDone.test(parent)));
        return any;
    }

}
