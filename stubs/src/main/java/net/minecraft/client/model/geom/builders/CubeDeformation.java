/** Stand-in for Minecraft's CubeDeformation: how far a cube is grown on each side. */
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0);
    /**
     * One grow value for all axes; Minecraft's keeps separate x, y and z growth.
     */
    final float grow;

    public CubeDeformation(float grow) { this.grow = grow; }
}
