/** Stand-in for Minecraft's UUIDUtil: UUID codecs (four ints, or two longs on the wire). */
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.UUID;
import java.util.stream.IntStream;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    /**
     * A list of fewer than four ints throws here, unlike Minecraft's codec, which returns an error
     * unless exactly four come.
     */
    public static final Codec<UUID> CODEC = Codec.INT.listOf().xmap(l -> uuidFromIntArray(l.stream().mapToInt(Integer::intValue).toArray()), u -> IntStream.of(uuidToIntArray(u)).boxed().toList());
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of(
            (buf, u) -> buf.writeLong(u.getMostSignificantBits()).writeLong(u.getLeastSignificantBits()),
            buf -> new UUID(buf.readLong(), buf.readLong()));

    private UUIDUtil() {}

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public static int[] uuidToIntArray(UUID u) {
        long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
        return new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }
}
