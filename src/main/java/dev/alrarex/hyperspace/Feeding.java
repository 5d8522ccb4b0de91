/*
 * Routes donut use near a distortion either into a Hoopa feeding or into opening the distortion
 * directly. register installs HoopaFeed, keeps the feeder species set loaded from a tag on server
 * start and reload, and listens for entity clicks and plain item use. Both click paths pass a
 * shared per-player debounce before reaching feedAt. feedAt looks up the nearest distortion and,
 * if Hoopa cannot eat, opens the distortion with the donut. Otherwise it checks ground and room
 * and hands one donut to HoopaFeed.start. The feeders set and lastClick map are static state
 * shared by every player.
 */
package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Using a donut on or near a Hoopa at a distortion either lets Hoopa eat it
 * or uses it to open the distortion directly.
 */
public class Feeding {
    /** Species that may eat donuts, read from the can_feed_donut tag. */
    private static Set<ResourceLocation> feeders = Set.of();
    /**
     * Holds the server tick of each player's latest donut click, keyed by UUID; entries are only
     * overwritten, never removed.
     */
    private static final Map<UUID, Integer> lastClick = new HashMap<>();

    public static void register() {
        HoopaFeed.register();
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) ->
                feeders = load(event.getServer().getResourceManager()));
        // A null player means the sync goes to the whole player list after a datapack reload, so
        // the tag is re-read only once per reload rather than for each joining player.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> {
            if (event.getPlayer() == null)
                feeders = load(event.getPlayerList().getServer().getResourceManager());
        });

        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.EntityInteract.class, event -> {
            InteractionResult result = useOn(event.getEntity(), event.getLevel(),
                    event.getHand(), event.getTarget());
            // PASS leaves the event untouched so normal interaction continues; any other result
            // cancels it so the vanilla interaction does not also run.
            if (result == InteractionResult.PASS) return;
            event.setCancellationResult(result);
            event.setCanceled(true);
        });

        // Using the donut without a target feeds a Hoopa that is out or in the party.
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickItem.class, event -> {
            InteractionResultHolder<ItemStack> result = use(event.getEntity(), event.getLevel(),
                    event.getHand());
            if (result.getResult() == InteractionResult.PASS) return;
            event.setCancellationResult(result.getResult());
            event.setCanceled(true);
        });
    }

    private static InteractionResult useOn(Player player, Level level, InteractionHand hand, Entity target) {
        ItemStack held = player.getItemInHand(hand);
        if (!(held.getItem() instanceof DonutItem) || !isHoopa(target)) return InteractionResult.PASS;
        // The client reports SUCCESS without doing any work; only the server side feeds.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // A repeat within 5 ticks is still reported as SUCCESS but does nothing. Because both
        // listeners share lastClick, an entity click followed by an item use inside that window
        // also counts as a double click.
        if (clickedTwice(player)) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer server)
            feedAt(server, held, (PokemonEntity) target, null);
        return InteractionResult.SUCCESS;
    }

    private static InteractionResultHolder<ItemStack> use(Player player, Level level, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (level.isClientSide()
                || !(held.getItem() instanceof DonutItem)
                || !(player instanceof ServerPlayer server))
            return InteractionResultHolder.pass(held);
        if (clickedTwice(player)) return InteractionResultHolder.success(held);
        if (Distortions.near(server) == null) {
            Distortions.noneNearby(server);
            return InteractionResultHolder.success(held);
        }

        PokemonEntity out = hoopaOut(server);
        // The party is searched only when no Hoopa is out, so exactly one of out and party is
        // non-null going into feedAt.
        Pokemon party = out == null ? partyHoopa(server) : null;
        if (out == null && party == null) {
            // The final true argument shows this message on the action bar instead of in chat.
            server.displayClientMessage(Component.translatable("distortion.hyperspace_wormholes.no_hoopa")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(held);
        }
        feedAt(server, held, out, party);
        return InteractionResultHolder.success(held);
    }

    /** Records the click and reports whether the previous one was at most 5 ticks ago. */
    private static boolean clickedTwice(Player player) {
        int now = player.getServer().getTickCount();
        // put returns the previous tick and records the current one even when the click is
        // ignored. For example, clicks at ticks 100, 104 and 110 ignore 104 (4 apart) but accept
        // 110 (6 after 104).
        Integer last = lastClick.put(player.getUUID(), now);
        return last != null && now - last <= 5;
    }

    /** Feeds the donut at the nearest distortion through the given Hoopa, out or in the party. */
    private static void feedAt(ServerPlayer player, ItemStack held,
                               PokemonEntity out, Pokemon party) {
        Distortions.Distortion nearby = Distortions.near(player);
        // The distortion is looked up again here because the entity path has not checked it yet.
        if (nearby == null) {
            Distortions.noneNearby(player);
            return;
        }
        // Ignore the click while a feeding is already in progress.
        if (HoopaFeed.busy(player, nearby, out)) return;

        // Hoopa can't eat right now: the donut opens the distortion directly.
        boolean canEat = out != null
                ? !out.isBattling() && !out.isBusy()
                : !party.isFainted() && BattleRegistry.getBattleByParticipatingPlayer(player) == null;
        if (!canEat) {
            // The hearts and sounds play at the Hoopa if it is out, otherwise at the player, and
            // only when opening the distortion succeeded.
            if (open(player, held)) feed(player.serverLevel(), out != null ? out.position() : player.position());
            return;
        }

        // Hoopa eats the donut; the portal needs solid ground and room around it.
        if (!Trips.ready(player.server)) return;
        if (!Portals.grounded(player.serverLevel(), nearby.base())) {
            refuse(player, "ground");
            return;
        }
        if (!Portals.fits(player.serverLevel(), nearby.base(), nearby.normal())) {
            refuse(player, "room");
            return;
        }
        // One donut goes to Hoopa; players in creative keep theirs.
        ItemStack gulp = held.copyWithCount(1);
        if (!player.getAbilities().instabuild) held.shrink(1);
        HoopaFeed.start(player, nearby, gulp, out, party);
    }

    private static void refuse(ServerPlayer player, String reason) {
        player.sendSystemMessage(Component.translatable("distortion.hyperspace_wormholes." + reason)
                .withStyle(ChatFormatting.RED));
    }

    /** Opens the nearby distortion with the donut, consuming it on success. */
    private static boolean open(ServerPlayer player, ItemStack held) {
        Distortions.Distortion nearby = Distortions.near(player);
        if (nearby == null) {
            Distortions.noneNearby(player);
            return false;
        }
        // The donut is consumed only after Distortions.open reports success.
        if (!Distortions.open(player, nearby, held)) return false;

        if (!player.getAbilities().instabuild) held.shrink(1);
        return true;
    }

    /** Hearts, portal particles and eating sounds at the given spot. */
    private static void feed(ServerLevel level, Vec3 at) {
        double x = at.x, y = at.y, z = at.z;
        // The arguments after the position are the particle count, the x/y/z spread and the speed.
        level.sendParticles(ParticleTypes.HEART, x, y + 1, z, 6, 0.4, 0.4, 0.4, 0);
        level.sendParticles(ParticleTypes.PORTAL, x, y + 0.5, z, 30, 0.3, 0.3, 0.3, 0.5);
        // A null player means the sound goes to everyone nearby, including the feeder.
        level.playSound(null, x, y, z, SoundEvents.GENERIC_EAT, SoundSource.NEUTRAL, 1f, 1.2f);
        level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1f, 1f);
    }

    private static boolean isHoopa(Entity target) {
        // feeders stays empty until the server has started, so before that no entity counts as a
        // Hoopa.
        return target instanceof PokemonEntity pokemon
                && feeders.contains(pokemon.getPokemon().getSpecies().getResourceIdentifier());
    }

    /** A Hoopa in the party, preferring one that has not fainted. */
    private static Pokemon partyHoopa(ServerPlayer player) {
        // The first fainted Hoopa is kept only as a fallback; the first one that has not fainted
        // returns at once.
        Pokemon asleep = null;
        for (Pokemon mon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (!feeders.contains(mon.getSpecies().getResourceIdentifier())) continue;
            if (!mon.isFainted()) return mon;
            if (asleep == null) asleep = mon;
        }
        return asleep;
    }

    /** A Hoopa sent out from the party, in the player's level and within 32 blocks. */
    private static PokemonEntity hoopaOut(ServerPlayer player) {
        for (Pokemon mon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            PokemonEntity out = mon.getEntity();
            // Skips party members that are not spawned, have been removed or are in another
            // dimension.
            if (out == null || out.isRemoved() || out.level() != player.level()) continue;
            // 1024 is 32 squared, matching the 32-block radius.
            if (isHoopa(out) && out.distanceToSqr(player) < 1024) return out;
        }
        return null;
    }

    private static Set<ResourceLocation> load(ResourceManager resources) {
        // A new set is built on each load and then replaces the field as a whole.
        Set<ResourceLocation> found = new HashSet<>();
        for (String id : Spawns.readTag(resources, "tags/pokemon/can_feed_donut.json"))
            found.add(id.contains(":") ? ResourceLocation.parse(id) : ResourceLocation.fromNamespaceAndPath("cobblemon", id));
        return found;
    }
}
