/** Stand-in for Minecraft's IntegerProperty: values min..max. */
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.stream.IntStream;

public class IntegerProperty extends Property<Integer> {
    public final int min, max;

    protected IntegerProperty(String name, int min, int max) { super(name, Integer.class); this.min = min; this.max = max; }

    /**
     * No range check here; Minecraft rejects a negative min or a max not above min.
     */
    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }

    @Override public Collection<Integer> getPossibleValues() { return IntStream.rangeClosed(min, max).boxed().toList(); }
    @Override public String getName(Integer value) { return value.toString(); }
}
