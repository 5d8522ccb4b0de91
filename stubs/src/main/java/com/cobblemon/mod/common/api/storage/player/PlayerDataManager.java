/** Stand-in for Cobblemon's PlayerInstancedDataStoreManager: per-player data such as the Pokédex. */
package com.cobblemon.mod.common.api.storage.player;

import com.cobblemon.mod.common.api.pokedex.PokedexManager;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public class PlayerDataManager {
    private final Map<UUID, PokedexManager> pokedex = new HashMap<>();

    public PokedexManager getPokedexData(Player player) {
        return getPokedexData(player.getUUID());
    }

    public PokedexManager getPokedexData(UUID playerId) {
        return pokedex.computeIfAbsent(playerId, PokedexManager::new);
    }
}
