/** Stand-in for Minecraft's AdvancementTree: advancements linked to their parents. */
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class AdvancementTree {
    private final Map<ResourceLocation, AdvancementNode> nodes = new LinkedHashMap<>();
    private final List<AdvancementNode> roots = new ArrayList<>();

    public void addAll(Collection<AdvancementHolder> all) {
        Map<ResourceLocation, AdvancementHolder> left = new LinkedHashMap<>();
        all.forEach(h -> left.put(h.id(), h));
        while (!left.isEmpty()) {
            boolean progress = false;
            for (var it = left.values().iterator(); it.hasNext(); ) {
                AdvancementHolder h = it.next();
                ResourceLocation parent = h.value().parent().orElse(null);
                if (parent != null && !nodes.containsKey(parent)) continue;
                AdvancementNode node = new AdvancementNode(h, parent == null ? null : nodes.get(parent));
                if (node.parent() == null) roots.add(node); else node.parent().addChild(node);
                nodes.put(h.id(), node);
                it.remove();
                progress = true;
            }
            // Advancements whose parent never arrives, or whose parents form a loop, are left out
            // silently here; Minecraft's AdvancementTree also leaves them out but logs an error
            // naming them.
            if (!progress) break;
        }
    }

    public AdvancementNode get(ResourceLocation id) { return nodes.get(id); }
    public AdvancementNode get(AdvancementHolder holder) { return nodes.get(holder.id()); }
    public Iterable<AdvancementNode> roots() { return roots; }
    public Collection<AdvancementNode> nodes() { return nodes.values(); }
}
