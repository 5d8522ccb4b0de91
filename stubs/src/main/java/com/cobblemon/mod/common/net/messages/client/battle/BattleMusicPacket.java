/** Stand-in for Cobblemon's BattleMusicPacket: tells a client to start (or, with no music, stop) battle music. */
package com.cobblemon.mod.common.net.messages.client.battle;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class BattleMusicPacket implements NetworkPacket<BattleMusicPacket> {
    public static final Type<BattleMusicPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon", "battle_music"));
    private final ResourceLocation music;
    private final float volume, pitch;
    private final boolean forceChange;

    public BattleMusicPacket(ResourceLocation music, float volume, float pitch, boolean forceChange) {
        this.music = music;
        this.volume = volume;
        this.pitch = pitch;
        this.forceChange = forceChange;
    }

    public ResourceLocation getMusic() { return music; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public boolean getForceChange() { return forceChange; }

    @Override
    public Type<BattleMusicPacket> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(music != null);
        if (music != null) buffer.writeUtf(music.toString());
        buffer.writeFloat(volume);
        buffer.writeFloat(pitch);
        buffer.writeBoolean(forceChange);
    }

    public static BattleMusicPacket decode(RegistryFriendlyByteBuf buffer) {
        return new BattleMusicPacket(buffer.readBoolean() ? ResourceLocation.parse(buffer.readUtf()) : null, buffer.readFloat(), buffer.readFloat(), buffer.readBoolean());
    }
}
