/** Stand-in for Minecraft's AdvancementNode: an advancement's place in its tree. */
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementNode {
    private final AdvancementHolder holder;
    private final AdvancementNode parent;
    private final Set<AdvancementNode> children = new LinkedHashSet<>();

    public AdvancementNode(AdvancementHolder holder, AdvancementNode parent) { this.holder = holder; this.parent = parent; }

    public AdvancementHolder holder() { return holder; }
    public Advancement advancement() { return holder.value(); }
    public AdvancementNode parent() { return parent; }
    public Iterable<AdvancementNode> children() { return children; }
    public void addChild(AdvancementNode child) { children.add(child); }
    public AdvancementNode root() { return parent == null ? this : parent.root(); }
}
