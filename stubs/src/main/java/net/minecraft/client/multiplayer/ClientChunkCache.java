/** Stand-in for Minecraft's ClientChunkCache: the chunks of a client level. */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) { this.level = level; }

    /**
     * load is ignored, so a missing chunk always gives null, where Minecraft returns an empty
     * chunk if load is true.
     */
    public LevelChunk getChunk(int x, int z, boolean load) { return level.hasChunk(x, z) ? level.getChunk(x, z) : null; }
}
