/** Stand-in for Minecraft's FloatTag: a float NBT value. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float data;
    private FloatTag(float data) { this.data = data; }
    /**
     * Always builds a new tag, while Minecraft returns one shared tag for zero.
     */
    public static FloatTag valueOf(float data) { return new FloatTag(data); }
    public byte getId() { return TAG_FLOAT; }
    public void write(DataOutput out) throws IOException { out.writeFloat(data); }
    public Tag copy() { return this; }
    public Number getAsNumber() { return data; }
}
