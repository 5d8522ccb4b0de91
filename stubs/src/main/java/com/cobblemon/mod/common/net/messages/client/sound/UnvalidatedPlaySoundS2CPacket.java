/** Stand-in for Cobblemon's UnvalidatedPlaySoundS2CPacket: a sound by id at a position, even one the client may not know. */
package com.cobblemon.mod.common.net.messages.client.sound;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class UnvalidatedPlaySoundS2CPacket implements NetworkPacket<UnvalidatedPlaySoundS2CPacket> {
    public static final Type<UnvalidatedPlaySoundS2CPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon", "unvalidated_play_sound"));
    private final ResourceLocation sound;
    private final SoundSource category;
    private final double x, y, z;
    private final float volume, pitch;

    public UnvalidatedPlaySoundS2CPacket(ResourceLocation sound, SoundSource category, double x, double y, double z, float volume, float pitch) {
        this.sound = sound;
        this.category = category;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
    }

    public ResourceLocation getSound() { return sound; }
    public SoundSource getCategory() { return category; }

    @Override
    public Type<UnvalidatedPlaySoundS2CPacket> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(sound.toString());
        buffer.writeVarInt(category.ordinal());
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(volume);
        buffer.writeFloat(pitch);
    }

    public static UnvalidatedPlaySoundS2CPacket decode(RegistryFriendlyByteBuf buffer) {
        return new UnvalidatedPlaySoundS2CPacket(ResourceLocation.parse(buffer.readUtf()), SoundSource.values()[buffer.readVarInt()],
            buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readFloat());
    }
}
