/** Stand-in for Cobblemon's RunPosableMoLangPacket: MoLang expressions run on a posable entity's client state. */
package com.cobblemon.mod.common.net.messages.client.effect;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class RunPosableMoLangPacket implements NetworkPacket<RunPosableMoLangPacket> {
    public static final Type<RunPosableMoLangPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon", "run_posable_molang"));
    private final int entityId;
    private final Set<String> expressions;

    public RunPosableMoLangPacket(int entityId, Set<String> expressions) {
        this.entityId = entityId;
        this.expressions = expressions;
    }

    public int getEntityId() { return entityId; }
    public Set<String> getExpressions() { return expressions; }

    @Override
    public Type<RunPosableMoLangPacket> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeInt(entityId);
        PlayPosableAnimationPacket.writeStrings(buffer, expressions);
    }

    public static RunPosableMoLangPacket decode(RegistryFriendlyByteBuf buffer) {
        return new RunPosableMoLangPacket(buffer.readInt(), new LinkedHashSet<>(PlayPosableAnimationPacket.readStrings(buffer)));
    }
}
