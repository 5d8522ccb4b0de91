/** Stand-in for Cobblemon's main object: its config, the players' Pokémon storage and player data, its Showdown runner's
 *  stop with the server, and its /givepokemon command. */
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.api.storage.player.PlayerDataManager;
import com.cobblemon.mod.common.battles.runner.ShowdownService;
import com.cobblemon.mod.common.config.CobblemonConfig;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.MiscUtilsKt;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * This stub registers its server hooks and the /givepokemon command straight on the NeoForge event
 * bus, and its storage and player data managers are plain objects made with the instance.
 */
public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();
    public static final String MODID = "cobblemon";
    public static CobblemonConfig config = new CobblemonConfig();
    private final PokemonStoreManager storage = new PokemonStoreManager();
    private final PlayerDataManager playerDataManager = new PlayerDataManager();

    static {
        // The hashCode calls only force these classes to load, so their static blocks register
        // blocks, entities and items before anything looks them up.
        CobblemonEntities.INSTANCE.hashCode();
        CobblemonBlocks.INSTANCE.hashCode();
        CobblemonItems.INSTANCE.hashCode();
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class, e -> MiscUtilsKt.setServer(e.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> {
            MiscUtilsKt.setServer(null);
            ShowdownService.Companion.getService().closeConnection();
        });
        // /givepokemon <properties>: a Pokémon made from the typed properties goes into the player's party.
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> e.getDispatcher().register(Commands.literal("givepokemon")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("properties", StringArgumentType.greedyString()).executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    Pokemon pokemon = PokemonProperties.Companion.parse(StringArgumentType.getString(context, "properties")).create();
                    PlayerExtensionsKt.party(player).add(pokemon);
                    context.getSource().sendSuccess(() -> Component.literal("Gave ").append(pokemon.getSpecies().getTranslatedName())
                            .append(" to " + player.getName().getString() + "."), true);
                    return 1;
                }))));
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
