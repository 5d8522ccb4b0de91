/** Stand-in for Minecraft's PlayerAdvancements: one player's advancement progress, criteria listeners and visible nodes. */
package net.minecraft.server;

import java.util.*;
import net.minecraft.advancements.*;
import net.minecraft.server.advancements.AdvancementVisibilityEvaluator;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    private final Set<AdvancementHolder> visible = new HashSet<>();
    private final Set<AdvancementNode> rootsToUpdate = new LinkedHashSet<>();
    private AdvancementTree tree = new AdvancementTree();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    /**
     * Reads no saved file and awards nothing automatically, whereas Minecraft's load restores
     * progress from the player's save and completes advancements that have no criteria.
     */
    public void load(ServerAdvancementManager manager) {
        tree = manager.tree();
        for (AdvancementHolder h : manager.getAllAdvancements()) {
            registerListeners(h);
            markForVisibilityUpdate(h);
        }
        flushDirty();
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder h) {
        return progress.computeIfAbsent(h, k -> new AdvancementProgress(k.value().criteria().keySet()));
    }

    public boolean isVisible(AdvancementHolder h) { return visible.contains(h); }

    public boolean award(AdvancementHolder h, String criterion) {
        AdvancementProgress p = getOrStartProgress(h);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        unregisterListener(h, criterion);
        // Completing an advancement grants no rewards and posts no chat announcement here, whereas
        // Minecraft's award does both and queues the progress for the client.
        if (!wasDone && p.isDone()) markForVisibilityUpdate(h);
        flushDirty();
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerListeners(AdvancementHolder h) {
        AdvancementProgress p = getOrStartProgress(h);
        if (p.isDone()) return;
        h.value().criteria().forEach((name, c) -> {
            if (c != null) c.trigger().addPlayerListener(this, new CriterionTrigger.Listener(c.triggerInstance(), h, name));
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void unregisterListener(AdvancementHolder h, String name) {
        Criterion c = h.value().criteria().get(name);
        if (c != null) c.trigger().removePlayerListener(this, new CriterionTrigger.Listener(c.triggerInstance(), h, name));
    }

    private void markForVisibilityUpdate(AdvancementHolder h) {
        AdvancementNode node = tree.get(h);
        if (node != null) rootsToUpdate.add(node.root());
    }

    private void flushDirty() {
        for (AdvancementNode root : rootsToUpdate) updateTreeVisibility(root);
        rootsToUpdate.clear();
    }

    private void updateTreeVisibility(AdvancementNode root) {
        AdvancementVisibilityEvaluator.evaluateVisibility(root, n -> getOrStartProgress(n.holder()).isDone(),
                (node, shown) -> { if (shown) visible.add(node.holder()); else visible.remove(node.holder()); });
    }
}
