/** Stand-in for Blaze3D's MeshData: a built mesh; keeps its mode, format and vertex count. */
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final int vertices;

    /**
     * The mode is dropped, unlike Blaze3D's MeshData, which keeps it in its draw state.
     */
    public MeshData(VertexFormat.Mode mode, VertexFormat format, int vertices) { this.format = format; this.vertices = vertices; }

    public VertexFormat format() { return format; }

    public int vertexCount() { return vertices; }

    @Override public void close() {}
}
