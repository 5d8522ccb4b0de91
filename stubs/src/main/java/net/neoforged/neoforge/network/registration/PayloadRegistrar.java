/** Stand-in for NeoForge's PayloadRegistrar: records, per payload type, its codec and handler for each direction. */
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** A registered payload type: how it is encoded and who handles it on the receiving side. */
    public record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    /** Payloads the server sends to clients, by type id. */
    public static final Map<ResourceLocation, Channel<?>> TO_CLIENT = new ConcurrentHashMap<>();
    /** Payloads clients send to the server, by type id. */
    public static final Map<ResourceLocation, Channel<?>> TO_SERVER = new ConcurrentHashMap<>();

    /**
     * Only stored and returned; unlike NeoForge, no connection is ever checked or refused over a
     * version mismatch.
     */
    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public String version() { return version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type.id(), new Channel<>(codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.put(type.id(), new Channel<>(codec, handler));
        return this;
    }

    /** Whether the type was registered in either direction (what a connection's hasChannel answers). */
    public static boolean hasChannel(CustomPacketPayload.Type<?> type) { return TO_CLIENT.containsKey(type.id()) || TO_SERVER.containsKey(type.id()); }
}
