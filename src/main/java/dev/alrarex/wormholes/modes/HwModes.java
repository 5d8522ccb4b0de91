package dev.alrarex.wormholes.modes;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.Packets;
import dev.alrarex.wormholes.GameplayConfig;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.network.ModeChoicePayload;
import dev.alrarex.wormholes.network.ModePromptPayload;
import dev.alrarex.wormholes.ride.WormholePokemon;
import dev.alrarex.wormholes.ride.WormholeType;

import java.util.List;

import kotlin.Unit;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Everything that depends on which {@link HwMode} a player is in,
 * in one place.
 */
public final class HwModes {

    public static final boolean PROGRESSION_BUILT = true;

    /** {@code true} once {@link #disableModeScreen()} was called. */
    private static volatile boolean screenDisabled;

    public static final String FROM_WORMHOLE = "hyperspace_wormholes.from_wormhole";

    private HwModes() {}

    /**
     * Lets another mod take over the H&W mode screen: the game stops
     * asking each new player. Nothing is undone that already happened.
     */
    public static void disableModeScreen() {
        // Only the first call logs; later calls change nothing.
        if (!screenDisabled) Wormholes.LOGGER.debug("Another mod turned off the H&W mode screen");
        screenDisabled = true;
    }

    /** {@code true} when the mod should still offer a choice: nobody disabled it and the config enables it. */
    public static boolean modeScreenShown() {
        // Once disabled, the screen stays off for the rest of the run, because nothing here sets
        // the flag back.
        return !screenDisabled && GameplayConfig.local().showModeScreen;
    }

    /**
     * Gives {@code player} the mode, without the checks of the choice screen.
     * For mods that offer the choice: ask the player with your own UI, then call this.
     */
    public static void setMode(ServerPlayer player, HwMode mode) {
        set(player, mode);
        Wormholes.LOGGER.debug("{}'s H&W mode was set to {}", player.getGameProfile().getName(), mode.id());
    }

    public static void register() {
        Packets.toClient(ModePromptPayload.TYPE, ModePromptPayload.CODEC);
        // Only the mode id comes from the client; choose() decides whether it is accepted.
        Packets.toServer(ModeChoicePayload.TYPE, ModeChoicePayload.CODEC, (payload, player) -> choose(player, payload.mode()));

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // This runs on every login; prompt() returns early for players who already chose.
            if (event.getEntity() instanceof ServerPlayer player) prompt(player);
        });

        // A progression player can't catch what progression hasn't reached yet.
        CobblemonEvents.THROWN_POKEBALL_HIT.subscribe(Priority.NORMAL, event -> {
            // Only throws by a server player are checked, and an event another listener already
            // canceled is left as it is.
            if (event.getPokeBall().getOwner() instanceof ServerPlayer player
                && !event.isCanceled() && !mayCatch(player, event.getPokemon())) {
                event.cancel();
            }
            // The subscriber is a Kotlin function and must return Unit.
            return Unit.INSTANCE;
        });

        Progression.register();
    }

    // Storage

    /** The mode {@code player} chose, or {@code null} when they haven't. */
    @Nullable
    public static HwMode chosen(ServerPlayer player) {
        // An id this install doesn't know reads as null, so that player is asked again at login.
        return HwMode.byId(player.getExistingDataOrNull(Wormholes.HW_MODE));
    }

    /** Like {@link #chosen}, except that players who haven't chosen yet play {@link HwMode#STANDARD}. */
    public static HwMode of(@Nullable ServerPlayer player) {
        HwMode mode = player == null ? null : chosen(player);
        // Null players and players without a choice both resolve to STANDARD.
        return mode == null ? HwMode.STANDARD : mode;
    }

    public static boolean playsProgression(@Nullable ServerPlayer player) {
        return of(player) == HwMode.PROGRESSION;
    }

    /** Sets the mode directly, bypassing the one-time choice. */
    public static void set(ServerPlayer player, HwMode mode) {
        // Overwrites any earlier choice and sends no prompt or message.
        player.setData(Wormholes.HW_MODE, mode.id());
    }

    /** Puts {@code player} back to asking, as a first login does. */
    public static void reset(ServerPlayer player) {
        // Remove the data before prompting, or prompt would still see the old choice and return.
        player.removeData(Wormholes.HW_MODE);
        prompt(player);
    }

    /** Shows the choice screen to {@code player} if they haven't chosen and the screen is on. */
    private static void prompt(ServerPlayer player) {
        if (!modeScreenShown() || chosen(player) != null) return;
        // Only clients that know the channel get the prompt.
        if (!player.connection.hasChannel(ModePromptPayload.TYPE)) return;
        PacketDistributor.sendToPlayer(player, ModePromptPayload.INSTANCE);
    }

    // The choice
    private static void choose(ServerPlayer player, String id) {
        HwMode mode = HwMode.byId(id);
        // The server checks everything again. An unknown id, a second choice, or a choice arriving
        // after the screen was turned off is dropped, so the packet can't switch an existing mode.
        if (mode == null || chosen(player) != null || !modeScreenShown()) return;
        set(player, mode);
        Wormholes.LOGGER.debug("{} picked the {} H&W mode", player.getGameProfile().getName(), mode.id());
        player.sendSystemMessage(chosenMessage(mode).withStyle(ChatFormatting.GRAY));
    }

    /** What a player who picked {@code mode} is told. */
    public static MutableComponent chosenMessage(HwMode mode) {
        return Component.translatable("mode.hyperspace_wormholes.chosen", Component.translatable(mode.translationKey()));
    }

    // Riding

    /** The mode whose rules govern a ride. */
    public static HwMode rideMode(@Nullable ServerPlayer rider) {
        // A ride without a rider follows STANDARD rules.
        return of(rider);
    }

    /**
     * Whether {@code passenger} gets their own copy of a Pokémon from the ride.
     *
     * <p>A progression passenger only gets their own legendary or Ultra Beast
     * on a progression rider's ride.
     */
    public static boolean getsOwnCopy(@Nullable ServerPlayer rider, ServerPlayer passenger, boolean legendOrUltraBeast) {
        // The check is on identity. Non-special Pokémon, and the rider's own catch, are always
        // copied.
        if (!legendOrUltraBeast || passenger == rider) return true;
        if (of(passenger) != HwMode.PROGRESSION) return true;
        // Reached only for a progression passenger. A null rider counts as STANDARD, so that gives
        // false.
        return rideMode(rider) == HwMode.PROGRESSION;
    }

    /** Whether a catch on {@code rider}'s ride advances {@code player}'s progression: only when
     *  there's no other rider or the rider plays the same mode. */
    public static boolean countsTowardsProgression(ServerPlayer player, @Nullable ServerPlayer rider) {
        // For example, a progression player on a standard rider's ride gives false, and so does a
        // standard player on a progression ride.
        return rider == null || rider == player || rideMode(rider) == of(player);
    }

    /** Whether {@code passenger} gets their own copy of {@code properties} from the ride. */
    public static boolean getsOwnCopy(@Nullable ServerPlayer rider, ServerPlayer passenger, String properties) {
        boolean special = WormholePokemon.isLegendOrUltraBeast(properties);
        if (!getsOwnCopy(rider, passenger, special)) return false;
        // The earlier check only passes this far when the rider also plays progression. Before
        // Necrozma falls, such a passenger still gets story Ultra Beasts only, never legendaries.
        if (special && passenger != rider && playsProgression(passenger)
            && !Progression.necrozmaBeaten(passenger)) {
            return WormholePokemon.isUltraBeast(properties) && Progression.storyBeast(properties);
        }
        return true;
    }

    // Wormhole spawns

    /** Whether {@code species} can spawn in {@code rider}'s wormholes. */
    public static boolean legendaryAvailable(@Nullable ServerPlayer rider, String species) {
        // Legendaries stay out of a progression player's wormholes
        // until Necrozma has been beaten.
        return !playsProgression(rider) || Progression.necrozmaBeaten(rider);
    }

    /** Which kind of wormhole {@code rider} gets out of {@code type}; a red
     *  one stands in for a gold one while the rider can't get legendaries. */
    public static WormholeType wormholeType(@Nullable ServerPlayer rider, WormholeType type) {
        // Only GOLD is ever replaced; every other type passes through unchanged.
        return type == WormholeType.GOLD && !legendaryAvailable(rider, "") ? WormholeType.RED : type;
    }

    /** Where a white wormhole leads; progression may change it. */
    @Nullable
    public static String whiteDestination(@Nullable ServerPlayer rider, @Nullable String pokemon, int rings, RandomSource random) {
        // Non-progression riders keep the given Pokémon, which may be null.
        return playsProgression(rider) ? Progression.whiteDestination(rider, pokemon, rings, random) : pokemon;
    }

    /** Whether {@code player} may catch {@code pokemon}. */
    public static boolean mayCatch(ServerPlayer player, PokemonEntity pokemon) {
        // Players outside progression may always catch.
        return !playsProgression(player) || Progression.mayCatch(player, pokemon);
    }

    /** Whether {@code properties} may be shiny for {@code player}: Ultra Beasts aren't for a
     *  progression player until Necrozma is beaten. */
    public static boolean shinyAllowed(@Nullable ServerPlayer player, String properties) {
        // A shiny Ultra Beast is refused only for a progression player who hasn't beaten Necrozma;
        // other species always pass.
        return !playsProgression(player) || Progression.necrozmaBeaten(player)
            || !WormholePokemon.isUltraBeast(properties);
    }

    /** Passes the arrival of {@code rider} and {@code passengers} on to progression. */
    public static void arrived(@Nullable ServerPlayer rider, java.util.List<ServerPlayer> passengers) {
        Progression.arrived(rider, passengers);
    }

    // Distortion Star rolls & Hoopa chances

    /** The Distortion Star roll weights for {@code player}, by mode. */
    public static int[] distortionStarWeights(@Nullable ServerPlayer player) {
        // Progression reads distortionStarWeights; every other mode reads
        // standardDistortionStarWeights.
        return playsProgression(player)
                ? GameplayConfig.get().distortionStarWeights
                : GameplayConfig.get().standardDistortionStarWeights;
    }

    /** The Hoopa pity a new ride starts from: none for a progression player. */
    public static int hoopaPity(@Nullable ServerPlayer player) {
        // Progression always starts at 0, whatever the config sets.
        return playsProgression(player) ? 0 : GameplayConfig.get().hoopaPity;
    }

    /** Whether {@code player} may open a hyperspace wormhole on a legendary. */
    public static boolean hyperspaceLegendaryAvailable(@Nullable ServerPlayer player) {
        // Unlike its neighbours, this has no mode check here; Progression decides for every
        // player.
        return Progression.hyperspaceLegendaryAllowed(player);
    }

    // Progression events

    /** Records that {@code player} beat Hoopa. */
    public static void beatHoopa(ServerPlayer player) {
        Progression.hoopaDefeated(player);
    }

    /** Tells progression that {@code player} holds a hyperspace legendary. */
    public static void hyperspaceLegendaryHeld(ServerPlayer player) {
        Progression.hyperspaceLegendaryHeld(player);
    }
}
