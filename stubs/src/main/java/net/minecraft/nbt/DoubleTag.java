/** Stand-in for Minecraft's DoubleTag: a double NBT value. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double data;
    private DoubleTag(double data) { this.data = data; }
    /**
     * Always builds a new tag, while Minecraft returns one shared tag for zero.
     */
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }
    public byte getId() { return TAG_DOUBLE; }
    public void write(DataOutput out) throws IOException { out.writeDouble(data); }
    public Tag copy() { return this; }
    public Number getAsNumber() { return data; }
}
