/** Stand-in for Cobblemon's MatrixWrapper: a locator's world position and model matrix. */
package com.cobblemon.mod.common.client.render;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class MatrixWrapper {
    private Vec3 position = Vec3.ZERO;
    private final Matrix4f matrix = new Matrix4f();

    public Vec3 getPosition() { return position; }
    public Matrix4f getMatrix() { return matrix; }

    public MatrixWrapper updatePosition(Vec3 position) {
        this.position = position;
        return this;
    }

    public MatrixWrapper updateMatrix(Matrix4f matrix) {
        this.matrix.set(matrix);
        return this;
    }

    public Vec3 getOrigin() {
        Vector3f at = matrix.getTranslation(new Vector3f());
        return position.add(at.x, at.y, at.z);
    }
}
