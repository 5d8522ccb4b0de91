/** Stand-in for Blaze3D's BufferBuilder: counts the vertices it is given and builds a MeshData; nothing is drawn. */
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private boolean built;

    public BufferBuilder(ByteBufferBuilder bytes, VertexFormat.Mode mode, VertexFormat format) { this.mode = mode; this.format = format; }

    public MeshData build() {
        if (built) throw new IllegalStateException("Not building!");
        built = true;
        return vertices == 0 ? null : new MeshData(mode, format, vertices);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }

    /**
     * These setters store nothing, and only addVertex counts, while Blaze3D writes each element
     * into the byte buffer.
     */
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }

    @Override public VertexConsumer setUv(float u, float v) { return this; }

    @Override public VertexConsumer setUv1(int u, int v) { return this; }

    @Override public VertexConsumer setUv2(int u, int v) { return this; }

    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
}
