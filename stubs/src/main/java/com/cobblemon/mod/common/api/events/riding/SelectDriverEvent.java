/** Stand-in for Cobblemon's SelectDriverEvent: picks which passenger drives a ridden Pokémon. */
package com.cobblemon.mod.common.api.events.riding;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.entity.LivingEntity;

public class SelectDriverEvent {
    private final Set<LivingEntity> options;
    private final Map<LivingEntity, Integer> suggestions = new HashMap<>();

    public SelectDriverEvent(Set<LivingEntity> options) {
        this.options = options;
    }

    public Set<LivingEntity> getOptions() {
        return options;
    }

    public void suggest(LivingEntity driver, int priority) {
        if (options.contains(driver)) suggestions.merge(driver, priority, Math::max);
    }

    public LivingEntity getDriver() {
        return suggestions.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
    }
}
