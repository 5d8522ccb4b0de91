/** Stand-in for Blaze3D's audio Channel: an OpenAL source; keeps whether it is playing, paused or stopped and its volume. */
package com.mojang.blaze3d.audio;

public class Channel {
    private boolean playing, paused;
    private float volume = 1;

    public void play() { playing = true; paused = false; }

    public void unpause() { paused = false; }

    public void stop() { playing = false; }

    public void setVolume(float volume) { this.volume = volume; }
}
