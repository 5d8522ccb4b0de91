/** Stand-in for Minecraft's player Abilities: flight, building and invulnerability flags. */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
}
