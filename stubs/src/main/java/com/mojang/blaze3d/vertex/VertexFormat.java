/** Stand-in for Blaze3D's VertexFormat: a named vertex layout with its draw modes. */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;
    private final int vertexSize;

    VertexFormat(String name, int vertexSize) { this.name = name; this.vertexSize = vertexSize; }

    public int getVertexSize() { return vertexSize; }

    @Override public String toString() { return name; }

    public enum Mode { TRIANGLES, QUADS }
}
