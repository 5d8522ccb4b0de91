package dev.alrarex.wormholes.ride;

import dev.alrarex.wormholes.Wormholes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The rules of the Ultra Space *dimensions*:
 *
 * <ul>
 *   <li><b>Reset every restart.</b> Their world folder is wiped before the server opens.</li>
 *   <li><b>No waystones.</b> Waystone items and blocks can't be used inside them.</li>
 *   <li><b>No staying logged in there.</b> A player who joins inside one is sent back to their return point,
 *       or to the overworld spawn if there is none.</li>
 * </ul>
 */
public final class UltraDimensions {

    /** The registry namespace of the waystones mod. */
    private static final String WAYSTONES = "waystones";

    /** Ticks between joining inside an Ultra dimension and being sent out. */
    private static final int SEND_OUT_DELAY = 10;
    private static final Map<UUID, Integer> JOINED = new HashMap<>();

    private UltraDimensions() {}

    /**
     * Player UUID to ticks left before being sent out. Filled on login inside an Ultra dimension
     * and drained by tick.
     */
    public static void register() {
        // This must stay on ServerAboutToStartEvent. Any later, the dimensions would already be
        // loaded from the files being deleted.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> wipe(event.getServer()));

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (isUltra(event.getEntity().level())) {
                JOINED.put(event.getEntity().getUUID(), SEND_OUT_DELAY);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));

        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock event) -> {
            var player = event.getEntity();
            var level = event.getLevel();
            var stack = player.getItemInHand(event.getHand());
            // refuse comes last in each chain because it always returns true and sends the
            // message, so it runs only once the other checks have matched. The block branch
            // ignores the held item, so even an empty hand on a waystones block is refused.
            if (blocked(player, level, stack)
                    || BuiltInRegistries.BLOCK.getKey(level.getBlockState(event.getPos()).getBlock()).getNamespace()
                            .equals(WAYSTONES) && isUltra(level) && refuse(player, level)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem event) -> {
            if (blocked(event.getEntity(), event.getLevel(), event.getItemStack())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
        });
    }

    /** Whether {@code level} is one of this mod's dimensions. */
    public static boolean isUltra(Level level) {
        // Any dimension in this namespace counts. It is the same namespace whose folder wipe
        // deletes.
        return level.dimension().location().getNamespace().equals("hyperspace_wormholes");
    }

    /** Whether using {@code stack} here is refused: a waystones item inside an Ultra dimension. */
    private static boolean blocked(Player player, Level level, ItemStack stack) {
        return !stack.isEmpty() && isUltra(level)
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals(WAYSTONES)
                && refuse(player, level);
    }

    private static boolean refuse(Player player, Level level) {
        if (player instanceof ServerPlayer serverPlayer && level instanceof ServerLevel serverLevel) {
            serverPlayer.sendSystemMessage(
                    Component.literal("A disturbance prevents you from using waystones inside ")
                            .append(UltraWarpRide.dimensionName(serverLevel)).append(".")
                            .withStyle(ChatFormatting.RED));
        }
        return true;
    }

    /**
     * Removes the whole {@code dimensions/hyperspace_wormholes} folder. Runs on
     * {@link ServerAboutToStartEvent}, before any of those dimensions is loaded.
     */
    private static void wipe(MinecraftServer server) {
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("dimensions").resolve("hyperspace_wormholes");
        // With no folder yet, as on a first start, there is nothing to wipe.
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // A child path sorts after its parent, so reversing deletes contents before their
            // directory. Files.delete refuses a non-empty directory.
            List<Path> all = walk.sorted(Comparator.reverseOrder()).toList();
            for (Path p : all) Files.delete(p);
        } catch (IOException e) {
            // The first failure ends the loop, so the files after it are left in place.
            Wormholes.LOGGER.error("Couldn't wipe the Ultra dimensions at {}", dir, e);
        }
    }

    private static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Integer>> it = JOINED.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // With SEND_OUT_DELAY 10, the entry counts down from 10 to 0 over ten ticks and is
            // handled on the eleventh.
            if (entry.getValue() > 0) {
                entry.setValue(entry.getValue() - 1);
                continue;
            }
            // The entry is removed first, so a player who is offline or dead at that moment is
            // dropped and never retried.
            it.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null && player.isAlive()) sendOut(player);
        }
    }

    /** Steps a player back out - to their return point, or spawn in the overworld. */
    private static void sendOut(ServerPlayer player) {
        // The player may have left the Ultra dimension during the delay.
        if (!isUltra(player.level())) return;
        var home = player.getExistingDataOrNull(Wormholes.RETURN_POINT);
        // The return point is used once. It is cleared whether or not it still leads anywhere.
        player.removeData(Wormholes.RETURN_POINT);
        ServerLevel level = home == null ? null : player.server.getLevel(home.dimension());
        // With no return point, or with its dimension not loaded, the overworld spawn is used
        // instead.
        if (level == null) {
            home = HomePoint.worldSpawn(player.server);
            level = player.server.overworld();
        }
        Vec3 spot = PassengerLandings.around(level, home.pos(), home.yRot(), 1, List.of(player), null, false).getFirst();
        player.teleportTo(level, spot.x, spot.y, spot.z, home.yRot(), 0);
    }
}
