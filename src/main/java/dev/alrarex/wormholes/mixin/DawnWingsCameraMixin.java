/*
 * Raises the camera distance passed to getMaxZoom during setup to at least 14 blocks, but only in
 * back third-person view while the camera entity rides a Necrozma with the dawn-fusion aspect. In
 * every other case the distance goes through unchanged.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Pulls the back third-person camera out to at least 14 blocks while riding a Dawn Wings Necrozma; a longer
 * distance is kept as it is.
 */
@Mixin(Camera.class)
public abstract class DawnWingsCameraMixin {

    @Shadow
    public abstract Entity getEntity();

    /**
     * require = 0 lets the game load even if this call site is not found; the camera distance then
     * stays vanilla.
     */
    @ModifyArg(method = "setup", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"))
    private float hyperspace_wormholes$dawnWingsDistance(float distance) {
        // Front third-person and first-person views keep their own distance.
        if (Minecraft.getInstance().options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
            return distance;
        }
        Entity entity = getEntity();
        // The camera entity must be mounted on a Pokémon entity; a null entity or any other
        // vehicle leaves the distance alone.
        if (entity == null || !(entity.getVehicle() instanceof PokemonEntity mount)) {
            return distance;
        }
        Pokemon pokemon = mount.getPokemon();
        // Both the species path and the aspect must match; a Necrozma without dawn-fusion gets no
        // change.
        boolean dawnWings = pokemon.getSpecies().getResourceIdentifier().getPath().equals("necrozma")
                && pokemon.getAspects().contains("dawn-fusion");
        // For example, a distance of 4 becomes 14, while 20 stays 20.
        return dawnWings ? Math.max(distance, 14.0F) : distance;
    }
}
