/** Stand-in for Minecraft's EndTag: the end marker of a compound. */
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();
    private EndTag() {}
    public byte getId() { return TAG_END; }
    public void write(DataOutput out) {}
    public Tag copy() { return this; }
    @Override public String toString() { return "END"; }
}
