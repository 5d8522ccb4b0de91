package dev.alrarex.hyperspace;

import java.lang.reflect.Method;
import java.math.BigInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

/** Gives the player CobbleDollars — and quietly gives nothing if they aren't installed. */
public class Money {
    public static void give(ServerPlayer player, long amount) {
        // Without CobbleDollars this returns before any reflection and shows nothing.
        if (!ModList.get().isLoaded("cobbledollars")) {
            return;
        }

        // CobbleDollars is reached by reflection, so this class works without it installed.
        BigInteger added = BigInteger.valueOf(amount);
        try {
            Class<?> money = Class.forName("fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt");
            Method get = money.getMethod("getCobbleDollars", Player.class);
            Method set = money.getMethod("setCobbleDollars", Player.class, BigInteger.class);
            // The amount is added as is, so a negative amount takes money away.
            set.invoke(null, player, ((BigInteger) get.invoke(null, player)).add(added));
        } catch (ReflectiveOperationException e) {
            Hyperspace.LOGGER.error("Couldn't reach CobbleDollars to give {} {}", player.getName().getString(), amount, e);
            // On failure nothing is shown to the player.
            return;
        }

        // Show the amount on the action bar.
        player.displayClientMessage(Component.literal("+" + formatted(added)).withStyle(ChatFormatting.GOLD), true);
    }

    /** The amount in CobbleDollars' own format, or "$1,234" style if that can't be reached. */
    private static String formatted(BigInteger amount) {
        try {
            Method format = Class.forName("fr.harmex.cobbledollars.common.utils.extensions.BigIntegerExtensionsKt")
                    .getMethod("formatFull", BigInteger.class, boolean.class);
            // Whitespace is stripped, so "1 234" becomes "1234".
            return ((Component) format.invoke(null, amount, true)).getString().replaceAll("\\s", "");
        } catch (ReflectiveOperationException | ClassCastException e) {
            // %,d accepts a BigInteger: 1234 gives "$1,234".
            return String.format("$%,d", amount);
        }
    }
}
