/** Stand-in for Cobblemon's BattleMusicController: the battle music playing now. */
package com.cobblemon.mod.common.client.sound;

import com.cobblemon.mod.common.client.sound.instances.BattleMusicInstance;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class BattleMusicController {
    public static final BattleMusicController INSTANCE = new BattleMusicController();
    private BattleMusicInstance music = new BattleMusicInstance(
        SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "battle.pvw.default")), 0F, 1F);

    private BattleMusicController() {}

    public BattleMusicInstance getMusic() { return music; }

    public void initializeMusic(BattleMusicInstance newMusic) {
        music.setFade();
        music = newMusic;
        Minecraft.getInstance().getSoundManager().play(newMusic);
    }
}
