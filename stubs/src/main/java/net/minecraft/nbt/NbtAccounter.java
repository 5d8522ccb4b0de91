/** Stand-in for Minecraft's NbtAccounter: counts bytes read and stops at a quota. */
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) { this.quota = quota; this.maxDepth = maxDepth; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, 512); }
    public static NbtAccounter create(long quota) { return new NbtAccounter(quota, 512); }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }

    public void pushDepth() { if (++depth > maxDepth) throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth); }
    /**
     * popDepth never checks for going below zero in this stub, unlike Minecraft, which throws an
     * NbtAccounterException at top level.
     */
    public void popDepth() { depth--; }
}
