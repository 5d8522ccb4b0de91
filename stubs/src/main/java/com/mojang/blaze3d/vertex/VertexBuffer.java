/** Stand-in for Blaze3D's VertexBuffer: a GPU buffer; keeps the last uploaded mesh's format and count, draws nothing. */
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private VertexFormat format;
    private int vertices;
    private boolean closed;

    public VertexBuffer(Usage usage) {}

    public void bind() {}

    public static void unbind() {}

    public void upload(MeshData mesh) { format = mesh.format(); vertices = mesh.vertexCount(); mesh.close(); }

    public void draw() {}

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {}

    public VertexFormat getFormat() { return format; }

    @Override public void close() { closed = true; }

    public enum Usage { STATIC }
}
