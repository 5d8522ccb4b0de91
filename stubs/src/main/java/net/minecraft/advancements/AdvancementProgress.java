/** Stand-in for Minecraft's AdvancementProgress: which criteria of an advancement a player has met. */
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> done = new HashSet<>();

    public AdvancementProgress(Set<String> criteria) { this.criteria = criteria; }

    /**
     * All criteria are needed here; Minecraft's requirements can accept any one of a group.
     */
    public boolean grantProgress(String criterion) { return criteria.contains(criterion) && done.add(criterion); }
    public boolean isDone() { return !criteria.isEmpty() && done.containsAll(criteria); }
}
