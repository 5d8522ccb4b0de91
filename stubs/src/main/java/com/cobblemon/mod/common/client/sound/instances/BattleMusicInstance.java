/** Stand-in for Cobblemon's BattleMusicInstance: a battle theme as a tickable sound, which can fade out. */
package com.cobblemon.mod.common.client.sound.instances;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class BattleMusicInstance extends AbstractTickableSoundInstance {
    private boolean fading;

    public BattleMusicInstance(SoundEvent sound, float volume, float pitch) {
        super(sound, SoundSource.MUSIC, RandomSource.create());
        this.volume = volume;
        this.pitch = pitch;
        this.looping = true;
    }

    public boolean isFading() { return fading; }

    public void setFade() { fading = true; }

    @Override
    public void tick() {
        if (!fading) return;
        volume = Math.max(0F, volume - 0.05F);
        if (volume <= 0F) stop();
    }
}
