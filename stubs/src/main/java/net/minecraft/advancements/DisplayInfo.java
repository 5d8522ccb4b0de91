/** Stand-in for Minecraft's DisplayInfo: how an advancement shows in its tab. */
package net.minecraft.advancements;

public class DisplayInfo {
    private final boolean hidden;
    private float x, y;

    public DisplayInfo(boolean hidden) { this.hidden = hidden; }

    public boolean isHidden() { return hidden; }
    public void setLocation(float x, float y) { this.x = x; this.y = y; }
    public float getX() { return x; }
    public float getY() { return y; }
}
