/** Stand-in for Minecraft's NbtUtils: UUIDs as four-int arrays. */
package net.minecraft.nbt;

import java.util.UUID;
import net.minecraft.core.UUIDUtil;

public final class NbtUtils {
    private NbtUtils() {}

    public static IntArrayTag createUUID(UUID uuid) { return new IntArrayTag(UUIDUtil.uuidToIntArray(uuid)); }

    public static UUID loadUUID(Tag tag) {
        // Minecraft reports wrong-type and wrong-length failures with separate messages.
        if (!(tag instanceof IntArrayTag a) || a.getAsIntArray().length != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4, but found " + tag);
        return UUIDUtil.uuidFromIntArray(a.getAsIntArray());
    }
}
