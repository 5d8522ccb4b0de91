/** Stand-in for Blaze3D's ByteBufferBuilder: a native byte arena; only its capacity is kept. */
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {}

    public void clear() {}

    @Override public void close() {}
}
