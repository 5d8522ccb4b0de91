/** Stand-in for Minecraft's ByteArrayTag: a byte array NBT value. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] getAsByteArray() { return data; }
    public byte getId() { return TAG_BYTE_ARRAY; }
    public void write(DataOutput out) throws IOException { out.writeInt(data.length); out.write(data); }
    public Tag copy() { return new ByteArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints as a plain list such as [1, 2], not as SNBT like Minecraft's [B;1B,2B].
     */
    @Override public String toString() { return Arrays.toString(data); }
}
