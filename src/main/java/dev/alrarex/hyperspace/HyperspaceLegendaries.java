package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import kotlin.Unit;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class HyperspaceLegendaries {

    // a beaten Pokemon's mega stone is found by reading the mega condition files under this
    // path and turning the one whose apply matches its mega aspect back into the item id.
    private static final String STONES = "mega_showdown/mega";
    // the property that takes a Pokemon out of its mega form.
    private static final String MEGA_REVERT = "mega_evolution=none";
    // a capture's reverts are applied again after these many ticks, in case something undoes them.
    private static final int[] REVERT_AGAIN = { 20, 100 };

    /**
     * a pending re-application: the properties are applied to the Pokemon once the server tick
     * count reaches at.
     */
    private record Revert(Pokemon pokemon, List<String> properties, int at) {}
    /**
     * holds each Pokemon strongly until its entry runs; tick drops entries as they fire.
     */
    private static final List<Revert> reverting = new ArrayList<>();

    // wild Pokemon that fainted in battle, weak-keyed so an entry does not outlive its Pokemon.
    private static final Set<Pokemon> fainted = Collections.newSetFromMap(new WeakHashMap<>());

    public static void register() {
        // drives the delayed reverts queued by captured.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post t) -> tick(t.getServer()));

        // only the player who owns a boss may battle it.
        CobblemonEvents.BATTLE_STARTED_PRE.subscribe(Priority.NORMAL, ev -> {
            // one owned boss whose owner is not every player in the battle cancels the whole
            // battle, and only the first such player is told.
            for (BattleActor actor : ev.getBattle().getActors()) {
                for (BattlePokemon bp : actor.getPokemonList()) {
                    UUID owner = Spawns.isBoss(bp.getEffectedPokemon())
                            ? Spawns.owner(bp.getEffectedPokemon()) : null;
                    // non-bosses and bosses without an owner are open to anyone.
                    if (owner == null) continue;
                    for (ServerPlayer player : ev.getBattle().getPlayers()) {
                        if (!player.getUUID().equals(owner)) {
                            ev.cancel();
                            player.sendSystemMessage(Component
                                    .literal("That Pokemon belongs to someone else!")
                                    .withStyle(ChatFormatting.RED));
                            return Unit.INSTANCE;
                        }
                    }
                }
            }
            return Unit.INSTANCE;
        });

        // a boss with an owner can only be caught by that owner.
        CobblemonEvents.THROWN_POKEBALL_HIT.subscribe(Priority.NORMAL, ev -> {
            Pokemon target = ev.getPokemon().getPokemon();
            UUID owner = Spawns.isBoss(target) ? Spawns.owner(target) : null;
            Entity thrower = ev.getPokeBall().getOwner();
            // a ball with no owning entity is never stopped.
            if (owner != null && thrower != null && !owner.equals(thrower.getUUID())) {
                ev.cancel();
            }
            return Unit.INSTANCE;
        });

        CobblemonEvents.BATTLE_FAINTED.subscribe(Priority.NORMAL, ev -> {
            BattlePokemon killed = ev.getKilled();
            // only wild Pokemon are recorded and drop stones.
            if (killed.getActor().getType() != ActorType.WILD) return Unit.INSTANCE;

            Pokemon wild = killed.getEffectedPokemon();
            fainted.add(wild);
            Item stone = megaStone(ev.getBattle().getPlayers(), wild);
            if (stone != null) {
                // every player in the battle gets a stone of their own.
                for (ServerPlayer player : ev.getBattle().getPlayers()) Tasks.give(player, new ItemStack(stone));
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * true only while the Pokemon is still referenced elsewhere, since the weak set forgets it
     * once it is collected.
     */
    public static boolean faintedInBattle(Pokemon pokemon) {
        return fainted.contains(pokemon);
    }

    private static Item megaStone(List<ServerPlayer> players, Pokemon wild) {
        String mega = Spawns.megaBoss(wild);
        // with no players there is no server to read data files from.
        if (mega == null || players.isEmpty()) return null;
        var resources = players.get(0).server.getResourceManager();
        String species = wild.getSpecies().getName();

        for (var entry : resources.listResources(STONES,
                path -> path.getPath().endsWith(".json")).entrySet()) {
            try (var reader = entry.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                boolean named = false;
                // species names compare ignoring case.
                for (var name : json.getAsJsonArray("pokemons"))
                    named |= name.getAsString().equalsIgnoreCase(species);
                if (!named) continue;

                JsonArray applies = json.getAsJsonObject("aspect_conditions").getAsJsonObject("apply")
                        .getAsJsonArray("aspects");
                boolean matches = false;
                for (var apply : applies)
                    matches |= apply.getAsString().equals(MEGA_REVERT.substring(0, MEGA_REVERT.indexOf('=') + 1) + mega);
                if (!matches) continue;

                // the item id is the file path under STONES, namespace and all.
                String path = entry.getKey().getPath();
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(entry.getKey().getNamespace(),
                        path.substring(STONES.length() + 1, path.length() - ".json".length()));
                if (BuiltInRegistries.ITEM.containsKey(id)) return BuiltInRegistries.ITEM.get(id);
            } catch (Exception e) {
                // a malformed or incomplete file is logged and skipped, and the search goes on.
                Hyperspace.LOGGER.warn("Couldn't read mega stone file {}", entry.getKey(), e);
            }
        }
        return null;
    }

    public static void captured(ServerPlayer catcher, Pokemon caught) {
        CompoundTag tag = caught.getPersistentData();

        // the properties stored on the Pokemon to undo its changes, plus a mega revert for any
        // Pokemon caught in a mega form.
        String plates = tag == null ? "" : tag.getString("hyperspace_revert");
        List<String> reverts = new ArrayList<>();
        if (!plates.isEmpty()) reverts.add(plates);
        // skipped when the stored revert is exactly the mega revert, so it is not applied twice.
        if (!reverts.contains(MEGA_REVERT)
                && caught.getAspects().stream().anyMatch(aspect -> aspect.startsWith("mega")))
            reverts.add(MEGA_REVERT);

        if (!reverts.isEmpty()) {
            revert(caught, reverts);
            // apply again later, in case something undoes the revert after the capture.
            int now = catcher.server.getTickCount();
            // with the current tick at 1000, the reverts run again at 1020 and 1100.
            for (int wait : REVERT_AGAIN) reverting.add(new Revert(caught, reverts, now + wait));
        }

        if (Spawns.isBoss(caught)) {
            // clearing these makes the caught Pokemon no longer a boss or owned.
            tag.remove("hyperspace_boss");
            tag.remove("hyperspace_owner");
            tag.remove("hyperspace_revert");
            // a caught boss loses its boss size and any health above its maximum.
            caught.setScaleModifier(1.0f);
            caught.setCurrentHealth(Math.min(caught.getCurrentHealth(), caught.getMaxHealth()));
        }
    }

    // each entry is parsed as PokemonProperties and applied to the Pokemon.
    private static void revert(Pokemon caught, List<String> properties) {
        for (String state : properties) PokemonProperties.Companion.parse(state).apply(caught);
    }

    private static void tick(MinecraftServer server) {
        reverting.removeIf(revert -> {
            // entries not yet due stay; due ones run once and are removed.
            if (revert.at() > server.getTickCount()) return false;
            revert(revert.pokemon(), revert.properties());
            return true;
        });
    }
}
