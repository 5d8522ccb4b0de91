/** Stand-in for Cobblemon's PlayPosableAnimationPacket: plays the first known of some animations on a posable entity. */
package com.cobblemon.mod.common.net.messages.client.animation;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class PlayPosableAnimationPacket implements NetworkPacket<PlayPosableAnimationPacket> {
    public static final Type<PlayPosableAnimationPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon", "play_posable_animation"));
    private final int entityId;
    private final Set<String> animation;
    private final List<String> expressions;

    public PlayPosableAnimationPacket(int entityId, Set<String> animation, List<String> expressions) {
        this.entityId = entityId;
        this.animation = animation;
        this.expressions = expressions;
    }

    public int getEntityId() { return entityId; }
    public Set<String> getAnimation() { return animation; }
    public List<String> getExpressions() { return expressions; }

    @Override
    public Type<PlayPosableAnimationPacket> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeInt(entityId);
        writeStrings(buffer, animation);
        writeStrings(buffer, expressions);
    }

    public static PlayPosableAnimationPacket decode(RegistryFriendlyByteBuf buffer) {
        return new PlayPosableAnimationPacket(buffer.readInt(), new LinkedHashSet<>(readStrings(buffer)), readStrings(buffer));
    }

    public static void writeStrings(RegistryFriendlyByteBuf buffer, Collection<String> strings) {
        buffer.writeVarInt(strings.size());
        for (String s : strings) buffer.writeUtf(s);
    }

    public static List<String> readStrings(RegistryFriendlyByteBuf buffer) {
        List<String> strings = new ArrayList<>();
        for (int i = buffer.readVarInt(); i > 0; i--) strings.add(buffer.readUtf());
        return strings;
    }
}
