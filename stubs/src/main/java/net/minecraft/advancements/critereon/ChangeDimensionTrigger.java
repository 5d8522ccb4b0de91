/** Stand-in for Minecraft's ChangeDimensionTrigger: a player changing dimension, matched on where from and where to. */
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class ChangeDimensionTrigger extends SimpleCriterionTrigger<ChangeDimensionTrigger.TriggerInstance> {
    @Override public Codec<TriggerInstance> codec() { return TriggerInstance.CODEC; }

    public void trigger(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) {
        trigger(player, instance -> instance.from().map(from::equals).orElse(true) && instance.to().map(to::equals).orElse(true));
    }

    public record TriggerInstance(Optional<ContextAwarePredicate> player, Optional<ResourceKey<Level>> from,
            Optional<ResourceKey<Level>> to) implements SimpleCriterionTrigger.SimpleInstance {
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                Level.RESOURCE_KEY_CODEC.optionalFieldOf("from").forGetter(TriggerInstance::from),
                Level.RESOURCE_KEY_CODEC.optionalFieldOf("to").forGetter(TriggerInstance::to)
        ).apply(instance, TriggerInstance::new));
    }
}
