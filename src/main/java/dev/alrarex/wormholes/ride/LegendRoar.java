package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.entity.WormholeEntity;
import dev.alrarex.wormholes.network.RoarPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The mount's ride ability. An allowed mount, ridden while airborne, lets out a
 * "roar": the mount plays its legendary cry, and a short while later a blue,
 * single-use wormhole opens ahead of it, in the direction the rider looks (pitch
 * included, within limits). Each player has a cooldown between roars.
 *
 * <p>The distance is simple and mount-agnostic: a fixed gap plus a lead that grows with
 * the mount's actual speed, so a fast cruise puts the portal proportionally further out
 * regardless of how fast that particular Pokémon flies.
 */
public final class LegendRoar {
    /** How long the roar pose lasts, in ticks. */
    public static final int ROAR_TICKS = 30;
    /** Server ticks from the roar to the wormhole opening — lets the pose animation start cleanly. */
    private static final int OPEN_AT = 16;
    /** Cooldown after a roar: 7.5 seconds. */
    private static final int COOLDOWN_TICKS = 150;

    /** The roar always opens far ahead of the mount: a fixed gap... */
    private static final double DISTANCE_AHEAD = 14.0;
    /** ...aimed along the rider's pitch, clamped to at most 45 degrees up/down... */
    private static final float MAX_PITCH = 45.0f;
    /** ...plus this many ticks of the mount's travel, so a speedier mount sends it proportionally farther. */
    private static final double LEAD_TICKS = 20.0;

    /** Cry variant per Necrozma form, keyed "dexNumber.formName". */
    private static final Map<String, String> FORM_CRIES = Map.of(
        "800.dusk-mane", "dusk",
        "800.dawn-wings", "dawn",
        "800.ultra", "ultra"
    );

    /** UUID, Cooldown end game-tick. */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();
    /**
     * Roars waiting for their wormhole; tick() drains each entry once its opensAt is reached.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /** Server-ticks, just for when to open the wormhole. */
    private static int serverTicks;

    /** A mount roaring, waiting for its delayed wormhole-opening. */
    private record Pending(PokemonEntity mount, boolean waystones, int opensAt) {}

    private LegendRoar() {}

    /** The roar ability — plays the cry, and opens the wormhole ahead after a short pose. */
    public static void request(ServerPlayer player, boolean waystones) {
        if (UltraWarpRules.inWarp(player)) {
            return; // not while in the warp
        }
        if (!(player.getVehicle() instanceof PokemonEntity mount) || mount.getControllingPassenger() != player) {
            return; // not a mount you ride
        }
        Pokemon pokemon = Mounts.pokemonOf(mount);
        if (pokemon == null || !Mounts.isAllowed(pokemon)) {
            return;
        }
        // Airborne also needs 1.5 blocks of free space under the bounding box, so a mount skimming
        // just above the ground does not count.
        boolean airborne = !mount.onGround() && !mount.isInWater()
            && mount.level().noCollision(mount, mount.getBoundingBox().move(0.0, -1.5, 0.0));
        if (!airborne || UltraWarpRide.tellRunCooldown(player)) {
            return; // only while airborne, and only off the run cooldown
        }
        long now = player.serverLevel().getGameTime();
        Long until = COOLDOWN_UNTIL.get(player.getUUID());
        if (until != null && now < until) {
            return;
        }
        // Checked before the cooldown is written, so a waystone roar with no destinations costs no
        // cooldown.
        if (waystones && WaystoneWormholes.destinations(player).isEmpty()) {
            player.displayClientMessage(
                Component.translatable("hyperspace_wormholes.msg.no_waystones").withStyle(ChatFormatting.RED), true);
            return;
        }
        // Set only after every check has passed; a roar at game tick 1000 blocks the next one
        // until tick 1150.
        COOLDOWN_UNTIL.put(player.getUUID(), now + COOLDOWN_TICKS);

        // The roar pose (sent to everyone tracking the mount) + the legendary's cry — heard by everyone around.
        RoarPayload roar = new RoarPayload(mount.getId());
        // The empty array is the varargs list of extra payloads; none are sent.
        PacketDistributor.sendToPlayersTrackingEntity(mount, roar, new CustomPacketPayload[0]);
        mount.level().playSound(null, mount.getX(), mount.getY(), mount.getZ(),
            SoundEvent.createVariableRangeEvent(cryId(pokemon)), SoundSource.NEUTRAL, 3.0f, 1.0f);
        // Scheduled on the mod's own serverTicks counter, not level game time, so the 16-tick
        // delay holds whichever level the mount is in.
        PENDING.add(new Pending(mount, waystones, serverTicks + OPEN_AT));
    }

    /** The cry-sound a legendary uses when roaring. */
    public static ResourceLocation cryId(Pokemon pokemon) {
        // Example: a Necrozma in form "Dusk-Mane" gives "800.dusk-mane" and so "cry.800.dusk"; a
        // species or form with no FORM_CRIES entry gives just "cry.<number>".
        String number = String.valueOf(pokemon.getSpecies().getNationalPokedexNumber());
        String form = FORM_CRIES.get(number + "." + pokemon.getForm().getName().toLowerCase(Locale.ROOT));
        return Wormholes.id("cry." + number + (form != null ? "." + form : ""));
    }

    /** Server tick — opens the pending wormholes once their delay has passed. */
    public static void tick(MinecraftServer server) {
        // Incremented before the check, so an entry scheduled at serverTicks + 16 opens on the
        // 16th tick after the roar.
        serverTicks++;
        PENDING.removeIf(p -> {
            if (serverTicks < p.opensAt()) {
                return false;
            }
            // Due entries are always dropped; a mount removed in the meantime just gets no
            // wormhole.
            if (!p.mount().isRemoved()) {
                openWormhole(p.mount(), p.waystones());
            }
            return true;
        });
    }

    private static void openWormhole(PokemonEntity mount, boolean waystones) {
        // May be null if the rider got off during the delay; the aim then falls back to the
        // mount's yaw and a level pitch.
        Entity rider = mount.getControllingPassenger();
        // No wormhole opens in hyperspace; the rider is told it failed.
        if (UltraWarpRules.inHyperspace(mount)) {
            if (rider instanceof ServerPlayer player) {
                UltraWarpRules.tellFailed(player, mount.getName());
            }
            return;
        }
        // Aim along the rider's look: a fixed gap plus a lead scaled by the mount's speed.
        float yaw = rider != null ? rider.getYRot() : mount.getYRot();
        // Positive pitch looks down, so the clamp keeps the aim within 45 degrees either way of
        // level.
        float pitch = rider != null ? Mth.clamp(rider.getXRot(), -MAX_PITCH, MAX_PITCH) : 0.0f;
        Vec3 ahead = Vec3.directionFromRotation(pitch, yaw);
        // Only horizontal speed counts. Example: 1.0 block per tick gives a lead of 20, so the aim
        // point is 34 blocks out instead of 14.
        double lead = mount.getDeltaMovement().horizontalDistance() * LEAD_TICKS;
        // Measured from the mount's mid-height, not its feet.
        Vec3 centre = mount.position().add(0.0, mount.getBbHeight() / 2.0f, 0.0).add(ahead.scale(DISTANCE_AHEAD + lead));

        ServerLevel level = (ServerLevel) mount.level();
        WormholeEntity wormhole = Wormholes.WORMHOLE.get().create(level);
        wormhole.setRings(0);
        wormhole.setWormholeType(WormholeType.BLUE);
        wormhole.setLifetime(20 * 10); // 10 seconds
        wormhole.setSingleUse(true);
        if (waystones) {
            wormhole.setOrder(WormholeOrder.WAYSTONES);
        }
        // Faces back towards the mount, placed 3.5 blocks below the aim point.
        wormhole.moveTo(centre.x, centre.y - 3.5, centre.z, yaw + 180.0f, -pitch);
        level.addFreshEntity(wormhole);
        WormholeSounds.open(level, centre, 0.8f, 1.6f);
    }
}
