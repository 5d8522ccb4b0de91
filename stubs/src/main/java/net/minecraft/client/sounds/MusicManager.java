/** Stand-in for Minecraft's MusicManager: the vanilla background music; keeps whether it was stopped. */
package net.minecraft.client.sounds;

public class MusicManager {
    public int stops;

    /**
     * Only counts calls.
     */
    public void stopPlaying() { stops++; }
}
