/** Stand-in for Minecraft's Music: background music and its delays. */
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class Music {
    private final Holder<SoundEvent> event;
    private final boolean replaceCurrentMusic;

    /**
     * minDelay and maxDelay are dropped, unlike Minecraft, which keeps them.
     */
    public Music(Holder<SoundEvent> event, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
        this.event = event;
        this.replaceCurrentMusic = replaceCurrentMusic;
    }

    public Holder<SoundEvent> getEvent() { return event; }
    public boolean replaceCurrentMusic() { return replaceCurrentMusic; }
}
