package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Wormhole sounds, sent to each player who should hear them, with distant sources pulled in close.
 */
public final class WormholeSounds {

    /** Horizontal range within which a portal opening is heard. */
    private static final double HEARD_WITHIN = 128.0;

    /** How far from a player a sound beyond earshot is placed, in the direction of its source. */
    private static final double TOWARD = 4.0;

    /** The volume of a pulled-in sound at the edge of its range. */
    private static final float QUIETEST = 0.3f;

    /** Horizontal range within which a Pokémon's cry is heard. */
    private static final double CRY_HEARD_WITHIN = 96.0;

    /** Horizontal range within which the rumble is heard. */
    private static final double RUMBLE_HEARD_WITHIN = 160.0;

    private WormholeSounds() {
    }

    /**
     * The sound of a wormhole opening, heard within 128 blocks across.
     */
    public static void open(ServerLevel level, Vec3 at, float volume, float pitch) {
        send(level, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.END_PORTAL_SPAWN),
                at, volume, pitch, HEARD_WITHIN);
    }

    /** A deep rumble at the given point. */
    public static void rumble(ServerLevel level, Vec3 at) {
        send(level, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.WARDEN_EMERGE),
               at, 2.0f, 0.7f, RUMBLE_HEARD_WITHIN);
    }

    /** The Pokémon's cry, played normally and also sent to the players who can hear it from afar. */
    public static void cry(PokemonEntity entity) {
        entity.cry();
        ResourceLocation species = entity.getPokemon().getSpecies().getResourceIdentifier();
        // The cry sound is named by the species' identifier rather than looked up in a registry.
        SoundEvent cry = SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath(species.getNamespace(), "pokemon." + species.getPath() + ".cry"));
        if (entity.level() instanceof ServerLevel level) {
            OwnEncounters.only(entity, () ->
                    send(level, Holder.direct(cry), entity.getEyePosition(), 1.5f, 1.0f, CRY_HEARD_WITHIN));
        }
    }

    private static void send(ServerLevel level, Holder<SoundEvent> sound,
                            Vec3 at, float volume, float pitch, double heardWithin) {
        // One seed for every player, so they all hear the same variant.
        long seed = level.getRandom().nextLong();
        // How far the client can hear the sound at this volume.
        double earshot = 16.0f * Math.max(1.0f, volume) * 0.8;
        for (ServerPlayer player : level.players()) {
            if (!OwnEncounters.heard(player)) {
                continue;
            }
            // Horizontal distance only.
            double across = Math.hypot(player.getX() - at.x, player.getZ() - at.z);
            if (across > heardWithin) {
                continue;
            }
            // Beyond earshot, play the sound a few blocks from the player in the source's direction,
            // quieter the further away the source is.
            Vec3 ear = player.getEyePosition();
            Vec3 from = at;
            float loudness = volume;
            if (ear.distanceTo(at) > earshot) {
                // The sound is placed 4 blocks from the player's eye, toward the source.
                from = ear.add(at.subtract(ear).normalize().scale(TOWARD));
                // The volume argument no longer counts here. At 64 of 128 blocks across, the
                // loudness is 0.65; at the edge it is 0.3.
                loudness = Mth.lerp((float) (across / heardWithin), 1.0f, QUIETEST);
            }
            // Sent to each player on their own, because the pulled-in position differs for every
            // listener.
            player.connection.send(new ClientboundSoundPacket(sound, SoundSource.NEUTRAL,
                    from.x, from.y, from.z, loudness, pitch, seed));
        }
    }
}
