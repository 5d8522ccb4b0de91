/** Stand-in for NeoForge's ModelData: an immutable map of model properties, built and derived through a Builder. */
package net.neoforged.neoforge.client.model.data;

import java.util.HashMap;
import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());
    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) { this.properties = properties; }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) { return (T) properties.get(property); }

    public Builder derive() { return new Builder(new HashMap<>(properties)); }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties;

        private Builder(Map<ModelProperty<?>, Object> properties) { this.properties = properties; }

        /**
         * Stores any value; NeoForge first checks it with the property's predicate, which this
         * stub lacks.
         */
        public <T> Builder with(ModelProperty<T> property, T value) { properties.put(property, value); return this; }

        public ModelData build() { return new ModelData(Map.copyOf(properties)); }
    }
}
