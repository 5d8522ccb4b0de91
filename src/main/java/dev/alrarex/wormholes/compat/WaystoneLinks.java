/*
 * Turns the Waystones mod's activated waystones into plain Target records, and resolves a chosen
 * Target into a Landing made of a level, a position and a yaw. Both public methods first check
 * that the mod is loaded. They then reach its API class, and the objects it returns, through
 * staticCall and call, which use find to pick a method by name, argument count and argument types.
 * A reflective or runtime failure is logged and turned into an empty result.
 */
package dev.alrarex.wormholes.compat;

import dev.alrarex.wormholes.Wormholes;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Reads Waystones through reflection, so nothing here needs the mod at compile time.
 */
public final class WaystoneLinks {
  private static final String API = "net.blay09.mods.waystones.api.WaystonesAPI";

  public record Target(@Nullable UUID id, String name, ResourceKey<Level> dimension, BlockPos pos) {}

  public record Landing(ServerLevel level, Vec3 pos, float yaw) {}

  private static boolean available() {
    return ModList.get().isLoaded("waystones");
  }

  /**
   * Returns the player's valid activated waystones in the order the API's collection yields them,
   * or an empty list when the mod is absent or any lookup fails.
   */
  public static List<Target> activated(ServerPlayer player) {
    if (!available()) {
      return List.of();
    }
    try {
      Object waystones = staticCall("getActivatedWaystones", player);
      List<Target> out = new ArrayList<>();
      for (Object w : (Collection<?>) waystones) {
        if (!(boolean) call(w, "isValid")) {
          continue;
        }
        // A bad cast on any one field drops the whole list, not just that entry.
        out.add(new Target(
            (UUID) call(w, "getWaystoneUid"),
            ((Component) call(w, "getEffectiveName")).getString(),
            (ResourceKey<Level>) call(w, "getDimension"),
            (BlockPos) call(w, "getPos")));
      }

      return out;
    } catch (ReflectiveOperationException | RuntimeException e) {
      Wormholes.LOGGER.warn("Couldn't read waystones for {}", player.getName().getString(), e);
      return List.of();
    }
  }

  public static Optional<Landing> landing(MinecraftServer server, Target target) {
    ServerLevel level = server.getLevel(target.dimension());
    // The level is looked up first, so a Target whose dimension this server does not have yields
    // empty, just as an absent mod does.
    if (!available() || level == null) {
      return Optional.empty();
    }
    try {
      Optional<?> waystone = (Optional<?>) staticCall("getWaystone", server, target.id());
      if (waystone.isEmpty()) {
        return Optional.empty();
      }
      Optional<?> destination = (Optional<?>) call(waystone.get(), "resolveDestination", level);
      if (destination.isEmpty()) {
        return Optional.empty();
      }
      return Optional.of(new Landing(level,
          (Vec3) call(destination.get(), "location"),
          ((Direction) call(destination.get(), "direction")).toYRot()));
    } catch (ReflectiveOperationException | RuntimeException e) {
      Wormholes.LOGGER.warn("Couldn't resolve waystone {}", target.name(), e);
      return Optional.empty();
    }
  }

  private static Object staticCall(String name, Object... args) throws ReflectiveOperationException {
    var type = Class.forName(API);
    var method = find(type, name, args);

    return method.invoke(null, args);
  }

  private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
    var method = find(target.getClass(), name, args);
    // Makes a public method declared on a non-public implementation class callable; without it,
    // invoke can throw IllegalAccessException.
    method.setAccessible(true);

    return method.invoke(target, args);
  }

  /**
   * Returns the first public method, inherited ones included, whose name and parameter count match
   * and whose parameter types each accept the matching argument. A null argument fits no parameter
   * because isInstance(null) is false, so a Target with a null id ends in NoSuchMethodException.
   */
  private static Method find(Class<?> type, String name, Object[] args) throws NoSuchMethodException {
    for (var m : type.getMethods()) {
      if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
        continue;
      }
      var params = m.getParameterTypes();
      boolean fits = true;
      for (int i = 0; i < args.length && fits; i++) {
        fits = params[i].isInstance(args[i]);
      }
      if (fits) {
        return m;
      }
    }
    throw new NoSuchMethodException(type.getName() + "." + name);
  }
}
