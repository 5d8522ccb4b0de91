/** Stand-in for Minecraft's SimpleCriterionTrigger: keeps each player's listeners and awards the matching criteria. */
package net.minecraft.advancements.critereon;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    private final Map<PlayerAdvancements, Set<Listener<T>>> players = new IdentityHashMap<>();

    @Override public final void addPlayerListener(PlayerAdvancements a, Listener<T> l) { players.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(l); }
    @Override public final void removePlayerListener(PlayerAdvancements a, Listener<T> l) { Set<Listener<T>> s = players.get(a); if (s != null) s.remove(l); }
    @Override public final void removePlayerListeners(PlayerAdvancements a) { players.remove(a); }

    protected void trigger(ServerPlayer player, Predicate<T> test) {
        PlayerAdvancements advancements = player.server.getPlayerList().getPlayerAdvancements(player);
        Set<Listener<T>> listeners = players.get(advancements);
        if (listeners == null) return;
        for (Listener<T> l : new ArrayList<>(listeners)) {
            T instance = l.trigger();
            // The player condition always passes, since ContextAwarePredicate does not evaluate;
            // Minecraft tests it against a loot context built from the player.
            if (test.test(instance) && instance.player().map(p -> p.matches(player)).orElse(true)) l.run(advancements);
        }
    }

    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }
}
