/** Stand-in for NeoForge's XpOrbTargetingEvent: lets mods choose which player an experience orb follows. */
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import org.jetbrains.annotations.Nullable;

public class XpOrbTargetingEvent extends Event {
    private final ExperienceOrb xpOrb;
    private @Nullable Player followingPlayer;

    public XpOrbTargetingEvent(ExperienceOrb xpOrb, @Nullable Player followingPlayer) {
        this.xpOrb = xpOrb;
        this.followingPlayer = followingPlayer;
    }

    public ExperienceOrb getXpOrb() { return xpOrb; }
    public @Nullable Player getFollowingPlayer() { return followingPlayer; }
    public void setFollowingPlayer(@Nullable Player player) { this.followingPlayer = player; }
}
