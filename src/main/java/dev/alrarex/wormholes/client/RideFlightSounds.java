package dev.alrarex.wormholes.client;

import dev.alrarex.wormholes.ride.RideLegend;

import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The mount's looping flight sounds, using Cobblemon's stereo ride loops.
 *
 * <p>Every mount carries the wind; Lunala also carries the leather loop. The loops are relative and stop
 * as soon as the ride ends. Volume fades in over the ride's first ticks and pitch rises with speed.
 */
public class RideFlightSounds extends AbstractTickableSoundInstance {
    private static final ResourceLocation WIND =
            ResourceLocation.fromNamespaceAndPath("cobblemon", "ride.loop.wind.stereo");
    private static final ResourceLocation LEATHER =
            ResourceLocation.fromNamespaceAndPath("cobblemon", "ride.loop.leather.stereo");

    /** Base pitch shared by every loop. */
    private static final float FLIGHT_PITCH = 1.2f;

    /** The loops this mount carries: wind always, leather for Lunala. */
    public static List<RideFlightSounds> forMount(final RideLegend mount) {
        return mount == RideLegend.LUNALA
                ? List.of(new RideFlightSounds(WIND), new RideFlightSounds(LEATHER))
                : List.of(new RideFlightSounds(WIND));
    }

    private RideFlightSounds(final ResourceLocation sound) {
        // Relative, with no attenuation, so the loop plays at the listener wherever the mount is.
        super(SoundEvent.createVariableRangeEvent(sound), SoundSource.NEUTRAL, RandomSource.create());
        this.looping = true;
        this.relative = true;
        this.attenuation = SoundInstance.Attenuation.NONE;
        // Starts almost silent; tick() then ramps the volume up.
        this.volume = 0.01f;
        this.pitch = FLIGHT_PITCH;
    }

    @Override
    public void tick() {
        if (!RideClient.isActive()) {
            this.stop();
            return;
        }
        // rush is 0 at speed 1.6 and reaches 1 at 2.9 and above, so pitch runs from 1.2 to 1.4.
        final float rush = Mth.clamp((RideClient.speed() - 1.6f) / 1.3000001f, 0f, 1f);
        // Full volume after 30 ticks of ride time.
        this.volume = Math.min(1f, RideClient.time(0f) / 30f);
        this.pitch = FLIGHT_PITCH + 0.2f * rush;
    }

    /**
     * Lets the loop start while its volume is still near zero.
     */
    @Override
    public boolean canStartSilent() {
        return true;
    }
}
