package dev.alrarex.wormholes.boss.mixin;

import com.cobblemon.mod.common.client.net.battle.BattleMusicHandler;
import com.cobblemon.mod.common.client.sound.BattleMusicController;
import com.cobblemon.mod.common.client.sound.instances.BattleMusicInstance;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMusicPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BattleMusicHandler.class, remap = false)
public abstract class BossMusicKeepMixin {

    // A music packet for one of our own themes is ignored when that same theme is
    // already playing and not fading, so it is not restarted. Everything else is
    // handled as usual.
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$keepBossTheme(BattleMusicPacket packet, Minecraft client, CallbackInfo ci) {
        ResourceLocation music = packet.getMusic();
        // Only our own namespace is considered, so null music and every other theme always take
        // the normal path.
        if (music == null || !music.getNamespace().equals("hyperspace_wormholes")) return;
        BattleMusicInstance current = BattleMusicController.INSTANCE.getMusic();
        if (!music.equals(current.getLocation())) return;
        // A fading or stopped instance with the same location is still handed to the normal
        // handler, which starts the theme again.
        if (current.isFading() || !client.getSoundManager().isActive(current)) return;
        ci.cancel();
    }
}
