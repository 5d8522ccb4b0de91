/** Stand-in for Blaze3D's Window: the client window's size and GUI scale. */
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854, height = 480;
    private double guiScale = 2;

    /** No GLFW window is opened; a non-null handle lets GLFW answer "not initialised" instead of LWJGL refusing a null one. */
    public long getWindow() { return 1L; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public double getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    public void setSize(int width, int height) { this.width = width; this.height = height; }
}
