/** Stand-in for Cobblemon's BattleMusicHandler: starts the battle music a packet names, or fades the current one out. */
package com.cobblemon.mod.common.client.net.battle;

import com.cobblemon.mod.common.client.sound.BattleMusicController;
import com.cobblemon.mod.common.client.sound.instances.BattleMusicInstance;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMusicPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;

public final class BattleMusicHandler {
    public static final BattleMusicHandler INSTANCE = new BattleMusicHandler();

    private BattleMusicHandler() {}

    public void handle(BattleMusicPacket packet, Minecraft client) {
        if (packet.getMusic() == null) BattleMusicController.INSTANCE.getMusic().setFade();
        else BattleMusicController.INSTANCE.initializeMusic(new BattleMusicInstance(
            SoundEvent.createVariableRangeEvent(packet.getMusic()), packet.getVolume(), packet.getPitch()));
    }
}
