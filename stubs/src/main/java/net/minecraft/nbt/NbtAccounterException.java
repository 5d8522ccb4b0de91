/** Stand-in for Minecraft's NbtAccounterException: an NBT read went over its quota. */
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) { super(message); }
}
