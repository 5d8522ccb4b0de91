/** Stand-in for Blaze3D's VertexSorting: how translucent quads are ordered. */
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {};
}
