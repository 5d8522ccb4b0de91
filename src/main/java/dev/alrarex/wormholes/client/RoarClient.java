package dev.alrarex.wormholes.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.alrarex.wormholes.network.RoarRequestPayload;
import dev.alrarex.wormholes.ride.UltraWarpRules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the roar: two key bindings that ask the server for a roar while the player is riding and not in a
 * warp, and tracking of roars in progress so models can animate them.
 */
public final class RoarClient {

    /** Ticks after which a recorded roar is dropped. */
    private static final long STALE = 30;

    /** Entity id → game time the roar began. Cleared while there is no world. */
    private static final Map<Integer, Long> ROARING_SINCE = new HashMap<>();

    /**
     * Both bindings are created in registerKey, which has to run before tick, or tick fails on a
     * null key.
     */
    private static KeyMapping key;
    private static KeyMapping waystoneKey;

    private RoarClient() {
    }

    static void registerKey(IEventBus modBus) {
        key = new KeyMapping("key.hyperspace_wormholes.roar", InputConstants.Type.KEYSYM,
                InputConstants.KEY_V, "key.categories.hyperspace_wormholes");
        // 44 is the comma key.
        waystoneKey = new KeyMapping("key.hyperspace_wormholes.waystone_roar", InputConstants.Type.KEYSYM,
                44, "key.categories.hyperspace_wormholes");
        modBus.addListener(RegisterKeyMappingsEvent.class, event -> {
            event.register(key);
            event.register(waystoneKey);
        });
    }

    /** Handles each key's presses separately, then drops stale roars. */
    static void tick(Minecraft mc) {
        // Each buffered press sends its own request, so presses made between ticks are not lost.
        while (key.consumeClick()) {
            request(mc, false);
        }
        while (waystoneKey.consumeClick()) {
            request(mc, true);
        }
        if (mc.level == null) {
            ROARING_SINCE.clear();
        } else {
            // A roar is kept for STALE ticks, the same 30-tick span over which roarAmount is
            // non-zero.
            ROARING_SINCE.values().removeIf(since -> mc.level.getGameTime() - since > STALE);
        }
    }

    private static void request(Minecraft mc, boolean waystones) {
        // Presses made on foot or during a warp are still consumed, so they are dropped rather
        // than sent later.
        if (mc.player == null || mc.player.getVehicle() == null || UltraWarpRules.inWarp(mc.player)) {
            return;
        }
        PacketDistributor.sendToServer(new RoarRequestPayload(waystones));
    }

    /** Records that an entity started roaring. */
    static void startRoar(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            // A second start for the same entity overwrites the first and restarts its roar.
            ROARING_SINCE.put(entityId, mc.level.getGameTime());
        }
    }

    /** True while any roar is being tracked. */
    public static boolean anyRoaring() {
        return !ROARING_SINCE.isEmpty();
    }

    /**
     * How far through the roar {@code entity} is, 0..1, smoothstepped at both ends so the motion eases in and out.
     * Zero whenever it is not roaring.
     */
    public static float roarAmount(Entity entity, float partialTick) {
        Long since = ROARING_SINCE.get(entity.getId());
        if (since == null) {
            return 0.0F;
        }
        // Example: the roar began at tick 100 and it is now tick 105 with partialTick 0.5, so t is
        // 5.5, amount is 0.917 before smoothing and about 0.98 after.
        float t = (entity.level().getGameTime() - since) + partialTick;
        if (t < 0.0F || t > 30.0F) {
            return 0.0F;
        }
        // Rises over the first 6 ticks, falls over the last 8 of 30, then smoothstepped.
        float amount = Math.min(Math.min(1.0F, t / 6.0F),
                (30.0F - t) / 8.0F);
        return amount * amount * (3.0F - 2.0F * amount);
    }
}
