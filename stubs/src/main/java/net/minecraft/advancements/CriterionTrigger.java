/** Stand-in for Minecraft's CriterionTrigger: fires criteria of its type for the players listening. */
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import net.minecraft.server.PlayerAdvancements;

public interface CriterionTrigger<T extends CriterionTriggerInstance> {
    void addPlayerListener(PlayerAdvancements advancements, Listener<T> listener);
    void removePlayerListener(PlayerAdvancements advancements, Listener<T> listener);
    void removePlayerListeners(PlayerAdvancements advancements);
    Codec<T> codec();

    record Listener<T extends CriterionTriggerInstance>(T trigger, AdvancementHolder advancement, String criterion) {
        public void run(PlayerAdvancements advancements) { advancements.award(advancement, criterion); }
    }
}
