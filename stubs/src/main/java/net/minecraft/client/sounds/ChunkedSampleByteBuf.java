/** Stand-in for Minecraft's ChunkedSampleByteBuf: collects float samples as 16-bit little-endian PCM. */
package net.minecraft.client.sounds;

import it.unimi.dsi.fastutil.floats.FloatConsumer;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChunkedSampleByteBuf implements FloatConsumer {
    private final ByteArrayOutputStream bytes;

    public ChunkedSampleByteBuf(int expectedSize) { bytes = new ByteArrayOutputStream(Math.max(16, expectedSize)); }

    @Override
    public void accept(float sample) {
        int s = (int) Math.max(-32768, Math.min(32767, sample * 32767.0F));
        bytes.write(s & 255);
        bytes.write(s >> 8 & 255);
    }

    public int size() { return bytes.size(); }

    public ByteBuffer get() {
        byte[] data = bytes.toByteArray();
        return ByteBuffer.allocateDirect(data.length).order(ByteOrder.LITTLE_ENDIAN).put(data).flip();
    }
}
