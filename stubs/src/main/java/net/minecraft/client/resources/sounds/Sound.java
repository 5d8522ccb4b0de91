/** Stand-in for Minecraft's Sound: one sound file entry of a sound event. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;

    public Sound(ResourceLocation location) { this.location = location; }

    public ResourceLocation getPath() { return location.withPath("sounds/" + location.getPath() + ".ogg"); }
}
