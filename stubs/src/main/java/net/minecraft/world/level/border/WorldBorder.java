/** Stand-in for Minecraft's WorldBorder: a square centred on a point. */
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7;

    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    /**
     * Both edges are excluded here, while Minecraft includes the lower edge and excludes the upper
     * one.
     */
    public boolean isWithinBounds(double x, double z) { return Math.abs(x - centerX) < size / 2 && Math.abs(z - centerZ) < size / 2; }
}
