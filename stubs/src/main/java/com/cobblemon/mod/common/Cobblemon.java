/** Stand-in for Cobblemon's main object: its config, the players' Pokémon storage and player data. */
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.api.storage.player.PlayerDataManager;
import com.cobblemon.mod.common.config.CobblemonConfig;
import com.cobblemon.mod.common.util.MiscUtilsKt;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();
    public static final String MODID = "cobblemon";
    public static CobblemonConfig config = new CobblemonConfig();
    private final PokemonStoreManager storage = new PokemonStoreManager();
    private final PlayerDataManager playerDataManager = new PlayerDataManager();

    static {
        CobblemonEntities.INSTANCE.hashCode();
        CobblemonBlocks.INSTANCE.hashCode();
        CobblemonItems.INSTANCE.hashCode();
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class, e -> MiscUtilsKt.setServer(e.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> MiscUtilsKt.setServer(null));
    }

    private Cobblemon() {
    }

    public CobblemonConfig getConfig() {
        return config;
    }

    public PokemonStoreManager getStorage() {
        return storage;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }
}
