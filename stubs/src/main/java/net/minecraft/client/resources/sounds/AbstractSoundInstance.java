/** Stand-in for Minecraft's AbstractSoundInstance: a sound instance whose settings are plain fields. */
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final SoundSource source;
    protected final ResourceLocation location;
    protected float volume = 1, pitch = 1;
    protected double x, y, z;
    protected boolean looping, relative;
    protected int delay;
    protected Attenuation attenuation = Attenuation.LINEAR;
    protected RandomSource random;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) { this(event.getLocation(), source, random); }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    @Override public ResourceLocation getLocation() { return location; }

    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        WeighedSoundEvents events = manager.getSoundEvent(location);
        // An unknown location leaves the sound null, unlike Minecraft, which falls back to an
        // empty placeholder sound.
        sound = events == null ? null : events.getSound(random);
        return events;
    }

    @Override public Sound getSound() { return sound; }

    @Override public SoundSource getSource() { return source; }

    @Override public boolean isLooping() { return looping; }

    @Override public boolean isRelative() { return relative; }

    @Override public int getDelay() { return delay; }

    /**
     * Volume and pitch come from the fields alone, unlike Minecraft, which also scales them by the
     * resolved sound's own values.
     */
    @Override public float getVolume() { return volume; }

    @Override public float getPitch() { return pitch; }

    @Override public double getX() { return x; }

    @Override public double getY() { return y; }

    @Override public double getZ() { return z; }

    @Override public Attenuation getAttenuation() { return attenuation; }

    @Override public String toString() { return "SoundInstance[" + location + "]"; }
}
