/*
 * Collects network payload channels and registers them all when NeoForge fires the payload
 * registration event. Server-bound channels carry their handler inside the channel record.
 * Client-bound payloads are instead routed through a separate map keyed by payload type, which is
 * read when a packet arrives, so onClient may be called after registration. toClient and toServer
 * must run before register, because register only walks the channels already in the list.
 */
package dev.alrarex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Packets {

    private static final List<Channel<?>> CHANNELS = new ArrayList<>();
    private static final Map<CustomPacketPayload.Type<?>, Consumer<?>> CLIENT_HANDLERS = new ConcurrentHashMap<>();

    private Packets() {}

    public static <T extends CustomPacketPayload> void toClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        CHANNELS.add(new Channel<>(type, codec, true, null));
    }

    public static <T extends CustomPacketPayload> void toServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
        CHANNELS.add(new Channel<>(type, codec, false, handler));
    }

    public static <T extends CustomPacketPayload> void onClient(CustomPacketPayload.Type<T> type, Consumer<T> handler) {
        CLIENT_HANDLERS.put(type, handler);
    }

    static void register(RegisterPayloadHandlersEvent event) {
        // Every channel is registered under registrar version "1".
        PayloadRegistrar registrar = event.registrar("1");
        for (Channel<?> channel : CHANNELS) channel.register(registrar);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T extends CustomPacketPayload> void handleOnClient(T payload) {
        // A client-bound payload whose type has no handler in the map is dropped without error.
        Consumer handler = CLIENT_HANDLERS.get(payload.type());
        if (handler != null) handler.accept(payload);
    }

    private record Channel<T extends CustomPacketPayload>(
        CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        boolean toClient,
        BiConsumer<T, ServerPlayer> handler
    ) {

        void register(PayloadRegistrar registrar) {
            if (toClient) {
                registrar.playToClient(type, codec, (payload, context) -> Packets.handleOnClient(payload));
            } else {
                // The context player is cast to ServerPlayer because these handlers only run for
                // packets received on the server.
                registrar.playToServer(type, codec, (payload, context) -> handler.accept(payload, (ServerPlayer) context.player()));
            }
        }
    }
}
