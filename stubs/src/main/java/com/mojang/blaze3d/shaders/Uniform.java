/** Stand-in for Blaze3D's Uniform: a named shader uniform that keeps the last values set. */
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    private final float[] values = new float[16];

    public Uniform(String name) { this.name = name; }

    public void set(float x) { values[0] = x; }

    public void set(float x, float y, float z) { values[0] = x; values[1] = y; values[2] = z; }

    public void set(float x, float y, float z, float w) { values[0] = x; values[1] = y; values[2] = z; values[3] = w; }

    public void set(Matrix4f m) { m.get(values); }

    public float[] getFloatBuffer() { return values; }
}
