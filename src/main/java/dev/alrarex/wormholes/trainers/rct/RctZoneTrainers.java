/*
 * Connects zone trainers to the Radical Cobblemon Trainers API. Listeners set up the API's trainer
 * registry when the server is about to start. They read every zone_trainers JSON resource into
 * ZoneTrainerFile lists, register each person that has a trainer as an NPC, and keep one player
 * trainer per online player, keyed by UUID. TrainerPosts receives the current files every server
 * tick, handles clicks on post entities and is told when battles end. start is the path from a
 * post click to an RCT battle.
 */
package dev.alrarex.wormholes.trainers.rct;

import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.battle.BattleState;
import com.gitlab.srcmc.rctapi.api.events.Events;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.alrarex.wormholes.Wormholes;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

public final class RctZoneTrainers {
    /**
     * One API instance under this mod's id, made when the class is initialised, serves every
     * registry, event and battle call below.
     */
    private static final RCTApi API = RCTApi.initInstance("hyperspace_wormholes");

    /**
     * Replaced as a whole by load, never edited in place, so TrainerPosts.tick always gets a
     * complete, unmodifiable list. It stays empty until the first load.
     */
    private static List<ZoneTrainerFile> files = List.of();

    private RctZoneTrainers() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event)
                -> API.getTrainerRegistry().init(event.getServer()));

        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> load(event.getServer()));

        // A sync without a player is a datapack reload, not a join: read the trainers again.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> {
            if (event.getPlayer() == null)
                load(event.getPlayerList().getServer());
        });

        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> TrainerPosts.clear(true));

        // A login brings a new player entity, so register it afresh.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                player(player);
            }
        });

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            Player entity = event.getEntity();
            if (entity instanceof ServerPlayer player) {
                TrainerPosts.onDisconnect(player);
                // Removes the player's registry entry so none stays behind for an offline player;
                // the next login registers a fresh one.
                API.getTrainerRegistry().unregisterById(trainerId(player));
            }
        });

        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event)
                -> TrainerPosts.tick(event.getServer(), files));

        Wormholes.onEntityLoad(TrainerPosts::onLoad);

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            // Leaving a dimension leaves any trainer in it.
            ServerPlayer player = (ServerPlayer) event.getEntity();
            // getFrom is only a dimension key; if no level is loaded for it, there is nothing to
            // leave.
            ServerLevel from = player.server.getLevel(event.getFrom());
            if (from != null) {
                TrainerPosts.onLeave(player, from);
            }
        });

        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone event) -> {
            // A respawn in another level swaps the entity out without a dimension change
            // event, so leave the old level's trainer here.
            ServerPlayer old = (ServerPlayer) event.getOriginal();
            // A same-level respawn keeps the player in that level's trainer, so only a change of
            // level leaves it.
            if (old.serverLevel() != event.getEntity().level()) {
                TrainerPosts.onLeave(old, old.serverLevel());
            }
        });

        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract event) -> {
            if (event.getLevel().isClientSide()) {
                return;
            }
            if (!(event.getEntity() instanceof ServerPlayer player)) return;

            // Clicks on any other entity pass through untouched; only posts are consumed.
            if (!TrainerPosts.isPost(event.getTarget())) {
                return;
            }

            // Two hands are two interactions and only the main one is real.
            if (event.getHand() == InteractionHand.MAIN_HAND) {
                TrainerPosts.onUse(player, event.getTarget());
            }

            // The post handles the click itself; nothing else acts on it.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        });

        API.getEventContext().register(Events.BATTLE_ENDED,
                event -> ended((BattleState) event.getValue()));
    }

    /**
     * Unregisters the NPCs from the previous load first, using the old files' ids. This is why it
     * must run before files is replaced: trainers dropped from the datapack would otherwise stay
     * registered.
     */
    private static void load(MinecraftServer server) {
        TrainerRegistry registry = API.getTrainerRegistry();
        for (ZoneTrainerFile file : files) {
            for (ZoneTrainerFile.Person person : file.people()) {
                registry.unregisterById(trainerId(file, person));
            }
        }

        Gson gson = API.gsonBuilder().create();
        List<ZoneTrainerFile> loaded = new ArrayList<>();
        // listResources looks in every namespace. A file that can't be read or parsed is logged
        // and left out of files.
        for (Map.Entry<ResourceLocation, Resource> entry : server.getResourceManager()
                .listResources("zone_trainers",
                        path -> path.getPath().endsWith(".json")).entrySet()) {
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                ZoneTrainerFile file = ZoneTrainerFile.parse(entry.getKey(), json, gson);
                for (ZoneTrainerFile.Person person : file.people()) {
                    // A person without a trainer gets no NPC, so start later finds none for them
                    // and returns null.
                    if (person.trainer() == null) {
                        continue;
                    }
                    try {
                        registry.registerNPC(trainerId(file, person), person.trainer());
                    } catch (RuntimeException error) {
                        // One bad trainer doesn't stop the rest of the file.
                        Wormholes.LOGGER.error("Trainer {} in {} didn't register with RCT",
                                person.id(), entry.getKey(), error);
                    }
                }
                loaded.add(file);
            } catch (Exception error) {
                Wormholes.LOGGER.error("Couldn't read zone trainers {}", entry.getKey(), error);
            }
        }
        // The old list stays in use until this single assignment, which publishes only the files
        // that parsed.
        files = List.copyOf(loaded);

        // Online players are registered again, the same way a login does it.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player(player);
        }

        // Runs after files holds the new list.
        TrainerPosts.clear(false);
    }

    /**
     * Unregister then register, so the entry under this UUID is bound to this entity and not to an
     * earlier one of the same player.
     */
    private static void player(ServerPlayer player) {
        TrainerRegistry registry = API.getTrainerRegistry();
        registry.unregisterById(trainerId(player));
        registry.registerPlayer(trainerId(player), player);
    }

    /**
     * The file and the person's id, so the same person id can appear in different files.
     */
    static String trainerId(ZoneTrainerFile file, ZoneTrainerFile.Person person) {
        // The namespace is dropped. For example,
        // hyperspace_wormholes:zone_trainers/jungle/camp.json with person ranger gives
        // jungle/camp/ranger.
        return file.file().getPath()
                .replace("zone_trainers/", "")
                .replace(".json", "") + "/" + person.id();
    }

    private static String trainerId(ServerPlayer player) {
        // UUID strings contain no slash, so they never match an NPC id, which always has at least
        // one.
        return player.getUUID().toString();
    }

    /**
     * @param entity the trainer's entity in the world
     * @return the battle, or null if there isn't one
     */
    @Nullable
    static UUID start(ServerPlayer player, ZoneTrainerFile file, ZoneTrainerFile.Person person,
                      LivingEntity entity) {
        // Returns null if the person has no NPC or RCT throws; otherwise it returns the id
        // startBattle gives back.
        TrainerRegistry registry = API.getTrainerRegistry();
        TrainerNPC npc = registry.getById(trainerId(file, person), TrainerNPC.class);
        if (npc == null) {
            return null;
        }
        TrainerPlayer trainer = registry.getById(trainerId(player), TrainerPlayer.class);
        // Comparing by identity catches an entry left over from a player entity that a respawn or
        // relog has replaced.
        if (trainer == null || trainer.getPlayer() != player) {
            // Missing or bound to an old player entity: register the player again.
            player(player);
            trainer = registry.getById(trainerId(player), TrainerPlayer.class);
        }

        // Binds the registered NPC to the post entity being battled before the battle starts.
        npc.setEntity(entity);
        try {
            // One trainer per side, singles format, default rules.
            return API.getBattleManager()
                    .startBattle(List.of(trainer), List.of(npc), BattleFormat.GEN_9_SINGLES, new BattleRules());
        } catch (RuntimeException error) {
            Wormholes.LOGGER.error("RCT couldn't start {}'s battle with {}",
                    player.getName().getString(), person.id(), error);
            return null;
        }
    }

    private static void ended(BattleState state) {
        // The battle id matches the one start returned. The player side counts as winning if any
        // winner is a TrainerPlayer.
        TrainerPosts.onBattleEnded(state.getBattle().getBattleId(),
                state.getWinners().stream().anyMatch(trainer -> trainer instanceof TrainerPlayer));
    }
}
