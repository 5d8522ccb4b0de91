/** Stand-in for Minecraft's AdvancementVisibilityEvaluator: decides which nodes of a tree a player sees. */
package net.minecraft.server.advancements;

import java.util.function.Predicate;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.DisplayInfo;

public final class AdvancementVisibilityEvaluator {
    private AdvancementVisibilityEvaluator() {}

    /** Tells output, for each node of the tree under root, whether the player sees it. */
    public static void evaluateVisibility(AdvancementNode root, Predicate<AdvancementNode> isDone, Output output) {
        evaluate(root, isDone, output);
    }

    /** A node shows when it or a node below is done, or when it is not hidden and is a root or its parent is done. */
    private static boolean evaluate(AdvancementNode node, Predicate<AdvancementNode> isDone, Output output) {
        boolean any = isDone.test(node);
        for (AdvancementNode child : node.children()) any |= evaluate(child, isDone, output);
        boolean hidden = node.advancement().display().map(DisplayInfo::isHidden).orElse(true);
        output.accept(node, any || !hidden && (node.parent() == null || isDone.test(node.parent())));
        return any;
    }

    @FunctionalInterface
    public interface Output {
        void accept(AdvancementNode node, boolean visible);
    }
}
