/** Stand-in for Minecraft's EntityDataSerializers: the serializers for synced entity values. */
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG);
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(ByteBufCodecs.BOOL);
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.forValueType(ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC));
    /**
     * Sends only the getString text and reads back a literal, so style and translations are lost,
     * unlike Minecraft, which sends the whole component.
     */
    public static final EntityDataSerializer<Component> COMPONENT = EntityDataSerializer.forValueType(
            StreamCodec.of((buf, c) -> ByteBufCodecs.STRING_UTF8.encode(buf, c.getString()), buf -> Component.literal(ByteBufCodecs.STRING_UTF8.decode(buf))));

    private EntityDataSerializers() {}
}
