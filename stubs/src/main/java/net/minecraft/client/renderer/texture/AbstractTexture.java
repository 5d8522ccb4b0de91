/** Stand-in for Minecraft's AbstractTexture: a texture with an id and filter flags; nothing is uploaded. */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int ids;
    protected int id = ++ids;
    protected boolean blur, mipmap;

    public int getId() { return id; }

    public void setFilter(boolean blur, boolean mipmap) { this.blur = blur; this.mipmap = mipmap; }

    /**
     * Binding does nothing, unlike Minecraft, which binds the GL texture.
     */
    public void bind() {}

    @Override public void close() {}
}
