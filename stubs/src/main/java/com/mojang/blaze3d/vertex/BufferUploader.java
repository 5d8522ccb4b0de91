/** Stand-in for Blaze3D's BufferUploader: drawing is not rebuilt; counts the meshes handed to it. */
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static int drawn;

    public static void drawWithShader(MeshData mesh) { drawn++; mesh.close(); }
}
