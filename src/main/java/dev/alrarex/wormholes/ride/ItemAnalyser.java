package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.CobblemonSounds;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.block.MonitorBlock;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.CosmicJar;
import dev.alrarex.wormholes.GameplayConfig;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.WormholesAdvancements;
import dev.alrarex.wormholes.mixin.TextDisplayAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * The Item Analyser: two items put into a Cobblemon fossil analyser, with a monitor on top, run a
 * summon recipe.
 *
 * <ul>
 *   <li>Type gem + Blaze Powder &rarr; a Pok&eacute;mon of that gem's type.</li>
 *   <li>Full Cosmic Jar + Golden Apple &rarr; Cosmog, in a white wormhole; the jar is given back.</li>
 * </ul>
 *
 * <ul>
 *   <li>The monitor has to be charged by an electric move before it starts a run; a hit may also
 *       smash it when the server's gamerule allows it.</li>
 *   <li>Every run overheats the machine: it refuses to run again until it has cooled down, and
 *       using the monitor meanwhile shows an error screen with the time left.</li>
 * </ul>
 */
public final class ItemAnalyser {

    private static final ResourceLocation ANALYZER = ResourceLocation.fromNamespaceAndPath("cobblemon", "fossil_analyzer");
    private static final ResourceLocation MONITOR = ResourceLocation.fromNamespaceAndPath("cobblemon", "monitor");
    private static final ResourceLocation DAMAGED_MONITOR =
        ResourceLocation.fromNamespaceAndPath("cobblemon", "damaged_monitor");

    private static final ResourceLocation PC_ON = ResourceLocation.fromNamespaceAndPath("cobblemon", "pc.on");
    private static final ResourceLocation CHARGED_SOUND =
        ResourceLocation.fromNamespaceAndPath("cobblemon", "move.thunderwave.actor");
    private static final ResourceLocation PC_OFF = ResourceLocation.fromNamespaceAndPath("cobblemon", "pc.off");

    private static final TagKey<Item> TYPE_GEMS =
        TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", "type_gems"));

    /** Ready-to-run screen, also used for types without a screen of their own. */
    private static final MonitorBlock.MonitorScreen READY_SCREEN = MonitorBlock.MonitorScreen.BLUE_PROGRESS_9;
    /** Screen put on a monitor that has been struck and not yet used. */
    private static final MonitorBlock.MonitorScreen CHARGED_SCREEN = MonitorBlock.MonitorScreen.TM_ELECTRIC;

    /** Blocks from the monitor the summon lands. */
    private static final int DISTANCE = 5;
    /** Furthest the landing spot's floor may lie above or below the monitor. */
    private static final int MAX_RISE = 4;

    /** Highest chance an electric hit smashes the monitor. */
    private static final double MAX_BREAK_CHANCE = 0.90;
    /** Power at which the break chance would reach certainty. */
    private static final double SURE_BREAK_POWER = 150;
    /** Power assumed when the hit reports none. */
    private static final double VARIABLE_POWER = 60;

    /** How long the machine stays overheated and refuses to run: 5 minutes. */
    private static final long OVERHEAT_TICKS = 5 * 60 * 20L;
    /** How long the error screen stays after using an overheated machine. */
    private static final long ERROR_TICKS = 100;

    /**
     * Marks the item displays lying on the machine. The same string names the saved data in
     * Store.of.
     */
    private static final String DISPLAY_TAG = "hyperspace_wormholes_cloning";
    private static final float DISPLAY_SCALE = 0.875f;
    private static final double DISPLAY_STACK = 0.035;

    /**
     * Marks the error screen and its text on the monitor.
     */
    private static final String COOLDOWN_TAG = "hyperspace_wormholes_cooldown";
    /** Scale of the cooldown text. */
    private static final float TIMER_SCALE = 0.60f;
    /** How far the cooldown text sits out from the monitor's centre. */
    private static final double TIMER_OUT = 0.40;
    private static final double SCREEN_MIDDLE = 0.625;
    private static final double TIMER_MIDDLE = 0.28750000000000003;

    // Shape of the smoke trickling out of an overheated monitor.
    private static final double SMOKE_SPREAD = 0.15;
    private static final double SMOKE_RISE = 0.05;

    private static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("hyperspace_wormholes");
    /** The screen the monitor shows while it cools down. */
    public static final DeferredItem<Item> ERROR_SCREEN =
        ITEMS.registerSimpleItem("error_screen", new Item.Properties());

    /**
     * Must be given the mod event bus so that ERROR_SCREEN gets registered.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    private enum Recipe { BLAZE, COSMOG }

    /**
     * closesIn counts the ticks until the monitor's screen goes off.
     */
    private record Running(ServerLevel level, BlockPos monitor, int closesIn) {}
    /** A smashed monitor's hiss, played once the countdown runs out. */
    private record Hiss(ServerLevel level, BlockPos monitor, int in) {}

    /**
     * Static and not saved: a restart drops pending runs and hisses. Both are stepped in tick.
     */
    private static final List<Running> RUNNING = new ArrayList<>();
    private static final List<Hiss> HISSES = new ArrayList<>();

    public static InteractionResult onUse(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        ItemStack stack = player.getItemInHand(hand);

        // The monitor on top of the machine starts it: use it with anything but a block item in the
        // main hand, not sneaking. Checked before the analyser itself below.
        BlockPos analyser = pos.below();
        // Block items are excluded so blocks can still be placed against the monitor, and sneaking
        // skips this branch too.
        if (is(level.getBlockState(pos), MONITOR)
            && hand == InteractionHand.MAIN_HAND
            && !(stack.getItem() instanceof BlockItem)
            && !player.isSecondaryUseActive()
            && level instanceof ServerLevel server
            && is(level.getBlockState(analyser), ANALYZER)) {
            Store store = Store.of(server);
            Loaded loaded = store.devices.get(analyser.asLong());
            // With no complete recipe loaded, the use passes on to the monitor's own handling.
            if (loaded == null || loaded.recipe() == null) return InteractionResult.PASS;
            if (ready(server, analyser, store) && store.charged.contains(pos.asLong())) {
                activate(server, analyser, loaded, store, player);
                // Only a run that got as far as RUNNING uses up the charge. When activate returns
                // early (no Pokémon for the type, a parse failure, nowhere to land), the monitor
                // stays charged and the items stay loaded.
                if (isRunning(server, pos)) {
                    store.charged.remove(pos.asLong());
                    store.setDirty();
                }
            } else if (overheated(server, analyser, store)) {
                // Each use during cooldown restarts the 100-tick error time and draws the screen
                // at once, instead of waiting for the next once-a-second update.
                store.errorUntil.put(analyser.asLong(), now(server) + ERROR_TICKS);
                server.levelEvent(1501, pos, 0); // fizz
                showCooldown(server, analyser, store);
            } else {
                refuse(server, pos);
            }
            // Consumed in every branch, refused ones included, so no other use handling runs.
            return InteractionResult.CONSUME;
        }

        if (!is(level.getBlockState(pos), ANALYZER)) return InteractionResult.PASS;

        // Empty main hand: take an item back out.
        if (stack.isEmpty() && hand == InteractionHand.MAIN_HAND) return takeBack(player, level, pos);

        boolean core = isCore(stack);
        if (!core && !isPartner(stack)) return InteractionResult.PASS;

        if (level instanceof ServerLevel server) {
            // Only a full jar can go in. An empty one is refused even though it counts as a core.
            if (stack.is(CosmicJar.ITEM.get()) && !CosmicJar.isFull(stack)) {
                refuse(server, pos);
                return InteractionResult.CONSUME;
            }
            Store store = Store.of(server);
            // An entry created here and then refused stays empty. save skips it, and takeBack
            // treats it as nothing loaded.
            Loaded loaded = store.devices.computeIfAbsent(pos.asLong(), p -> new Loaded());
            // The slot the item goes in, and the one beside it.
            ItemStack held = core ? loaded.core : loaded.partner;
            ItemStack other = core ? loaded.partner : loaded.core;
            // A filled slot refuses, and the item must make a recipe with whatever is in the other slot.
            if (!held.isEmpty() || (!other.isEmpty()
                && recipeFor(core ? stack : other, core ? other : stack) == null)) {
                refuse(server, pos);
                return InteractionResult.CONSUME;
            }
            // Only one item of the held stack goes in.
            if (core) loaded.core = stack.copyWithCount(1); else loaded.partner = stack.copyWithCount(1);
            // takeBack hands back whichever item went in last.
            loaded.partnerLast = !core;
            stack.consume(1, player);
            store.setDirty();
            server.playSound(null, pos, CobblemonSounds.FOSSIL_MACHINE_INSERT_FOSSIL, SoundSource.BLOCKS, 1f, 1f);
            showContents(server, pos, loaded);
            refreshScreen(server, pos);
            return InteractionResult.CONSUME;
        }
        // Client side: report success so the hand swings, while the server does the insertion.
        return InteractionResult.SUCCESS;
    }

    private static long now(ServerLevel level) {
        // Deadlines in every level's store are in overworld game time. cooledDown, errorsShown and
        // smoke read the same clock, so any new deadline must use this too.
        return level.getServer().overworld().getGameTime();
    }

    private static boolean overheated(ServerLevel level, BlockPos pos, Store store) {
        Long cooledAt = store.overheated.get(pos.asLong());
        return cooledAt != null && now(level) < cooledAt;
    }

    private static boolean isRunning(Level level, BlockPos monitor) {
        // Levels are compared by identity.
        return RUNNING.stream().anyMatch(r -> r.level() == level && r.monitor().equals(monitor));
    }

    /** Plays the refusal click. */
    private static void refuse(ServerLevel level, BlockPos pos) {
        level.playSound(null, pos, SoundEvents.DISPENSER_FAIL, SoundSource.BLOCKS, 0.6f, 1.2f);
    }

    public static boolean isMonitor(BlockState state) {
        return is(state, MONITOR);
    }

    /**
     * Something hit a monitor. When the {@code MOVE_BREAKS_MONITOR} gamerule is on, a non-electric
     * hit always smashes it and an electric one does by a chance growing with its power. An electric
     * hit that leaves it whole charges it for one run.
     *
     * @param power the hit's power; {@code 0} or less when unknown, in which case a weak one is assumed
     */
    public static void struck(ServerLevel level, BlockPos pos, boolean electric, double power) {
        BlockState monitor = level.getBlockState(pos);
        // A monitor showing a run is neither charged nor smashed by hits.
        if (!is(monitor, MONITOR) || isRunning(level, pos)) return;
        boolean breaks = level.getServer().getGameRules().getBoolean(Wormholes.MOVE_BREAKS_MONITOR);
        // With the gamerule off, electric hits always charge and other hits do nothing.
        if (breaks && (!electric || level.getRandom().nextDouble() < breakChance(power))) {
            smash(level, pos, monitor);
        } else if (electric) {
            Store store = Store.of(level);
            store.charged.add(pos.asLong());
            store.setDirty();
            Vec3 c = Vec3.atCenterOf(pos);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 20, 0.3, 0.3, 0.3, 0.1);
            level.playSound(null, pos, SoundEvent.createVariableRangeEvent(CHARGED_SOUND),
                SoundSource.BLOCKS, 1f, 1f);
            // refreshScreen takes the analyser's position, one below the monitor.
            refreshScreen(level, pos.below());
        }
    }

    /** Chance an electric hit of the given power smashes the monitor. */
    private static double breakChance(double power) {
        // Example: power 60 gives 60 / 150 = 0.4, and an unknown power (0 or less) counts as 60,
        // also 0.4. Power 135 or more is capped at 0.9, so the certainty of SURE_BREAK_POWER is
        // never reached.
        return Math.min(MAX_BREAK_CHANCE, (power > 0 ? power : VARIABLE_POWER) / SURE_BREAK_POWER);
    }

    /** A machine or its monitor can't be broken while a run is showing on the monitor. */
    public static boolean canBreak(Level level, BlockPos pos) {
        // pos may be either block: the monitor itself, or the analyser whose monitor is
        // pos.above().
        return !isRunning(level, pos) && !isRunning(level, pos.above());
    }

    private static boolean ready(ServerLevel level, BlockPos pos, Store store) {
        if (overheated(level, pos, store)) return false;
        Loaded loaded = store.devices.get(pos.asLong());
        return loaded != null && loaded.recipe() != null;
    }

    /** Shows the charged screen on the monitor above if it is charged, otherwise turns a ready or TM screen off. */
    private static void refreshScreen(ServerLevel level, BlockPos pos) {
        BlockPos monitorPos = pos.above();
        BlockState monitor = level.getBlockState(monitorPos);
        if (!is(monitor, MONITOR) || !monitor.hasProperty(MonitorBlock.Companion.getSCREEN())) return;
        if (isRunning(level, monitorPos)) return; // the run owns the screen while it lasts

        MonitorBlock.MonitorScreen current = monitor.getValue(MonitorBlock.Companion.getSCREEN());
        Store store = Store.of(level);
        MonitorBlock.MonitorScreen wanted =
            store.charged.contains(monitorPos.asLong()) ? chargedScreen(store, pos) : null;

        if (wanted != null) {
            if (current != wanted) level.setBlockAndUpdate(monitorPos, withScreen(monitor, wanted));
        } else if (current == READY_SCREEN || current.name().startsWith("TM_")) {
            level.setBlockAndUpdate(monitorPos, withScreen(monitor, MonitorBlock.MonitorScreen.OFF));
        }
    }

    /**
     * The screen of a charged monitor: the TM screen of the loaded core's type (psychic for Cosmog),
     * or {@link #CHARGED_SCREEN} when there is no core or no such screen.
     */
    private static MonitorBlock.MonitorScreen chargedScreen(Store store, BlockPos pos) {
        Loaded loaded = store.devices.get(pos.asLong());
        if (loaded == null || loaded.core.isEmpty()) return CHARGED_SCREEN;
        MonitorBlock.MonitorScreen screen = screenFor(loaded.recipe() == Recipe.COSMOG
            ? "psychic" : typeOf(loaded.core.getItem()));
        // screenFor signals a type with no TM screen by returning READY_SCREEN, which a charged
        // monitor replaces with CHARGED_SCREEN.
        return screen == READY_SCREEN ? CHARGED_SCREEN : screen;
    }

    /**
     * Empty hand on the block: hand back the item put in last (or the only one left), so a mistake
     * can be undone in reverse order.
     */
    private static InteractionResult takeBack(Player player, Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)) return InteractionResult.PASS;
        Store store = Store.of(server);
        Loaded loaded = store.devices.get(pos.asLong());
        if (loaded == null || (loaded.core.isEmpty() && loaded.partner.isEmpty())) return InteractionResult.PASS;

        // The partner comes back if it went in last or is the only item, otherwise the core.
        // Example: a gem and then powder returns the powder first, then the gem.
        boolean partner = !loaded.partner.isEmpty() && (loaded.partnerLast || loaded.core.isEmpty());
        // The hand is empty here, so the stored stack is handed over as it is and its slot
        // cleared.
        player.setItemInHand(InteractionHand.MAIN_HAND, partner ? loaded.partner : loaded.core);
        if (partner) loaded.partner = ItemStack.EMPTY; else loaded.core = ItemStack.EMPTY;
        // An entry with both slots empty is dropped; save skips such entries anyway.
        if (loaded.core.isEmpty() && loaded.partner.isEmpty()) store.devices.remove(pos.asLong());
        store.setDirty();
        server.playSound(null, pos, CobblemonSounds.FOSSIL_MACHINE_RETRIEVE_FOSSIL, SoundSource.BLOCKS, 1f, 1f);
        showContents(server, pos, loaded); // re-renders whatever is left in either slot (or nothing)
        refreshScreen(server, pos);
        return InteractionResult.SUCCESS;
    }

    private static boolean isCore(ItemStack stack) {
        return stack.is(TYPE_GEMS) || stack.is(CosmicJar.ITEM.get());
    }

    private static boolean isPartner(ItemStack stack) {
        return stack.is(Items.BLAZE_POWDER) || stack.is(Items.GOLDEN_APPLE);
    }

    @Nullable
    private static Recipe recipeFor(ItemStack core, ItemStack partner) {
        if (core.is(TYPE_GEMS) && partner.is(Items.BLAZE_POWDER)) return Recipe.BLAZE;
        if (core.is(CosmicJar.ITEM.get()) && partner.is(Items.GOLDEN_APPLE)
            && GameplayConfig.get().cosmogSummon) return Recipe.COSMOG;
        return null;
    }

    /** Shows the loaded items as item displays lying on the machine. */
    private static void showContents(ServerLevel level, BlockPos pos, @Nullable Loaded loaded) {
        // Old displays go first, so re-rendering after every change never leaves duplicates.
        // AABB(pos) covers only this block.
        level.getEntitiesOfClass(Display.ItemDisplay.class, new AABB(pos),
                e -> e.getTags().contains(DISPLAY_TAG)).forEach(Entity::discard);
        if (loaded == null) return;

        BlockState state = level.getBlockState(pos);
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return;
        float yaw = state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite().toYRot();
        Vec3 at = Vec3.atBottomCenterOf(pos).add(0, 0.395, 0);
        for (ItemStack item : List.of(loaded.core, loaded.partner)) {
            if (item.isEmpty()) continue;
            // Rotated to lie flat.
            CompoundTag tag = displayTag(at, yaw, floats(-0.70710677f, 0, 0, 0.70710677f), DISPLAY_SCALE);
            tag.put("item", item.save(level.registryAccess()));
            spawn(level, EntityType.ITEM_DISPLAY, tag, DISPLAY_TAG);
            // Each further item lies DISTANCE_STACK higher, so the partner rests on the core
            // instead of in the same plane.
            at = at.add(0, DISPLAY_STACK, 0);
        }
    }

    private static void activate(ServerLevel level, BlockPos pos, Loaded loaded, Store store, @Nullable Player player) {
        BlockPos monitorPos = pos.above();
        BlockState monitor = level.getBlockState(monitorPos);
        if (!is(monitor, MONITOR)) {
            refuse(level, pos);
            return;
        }
        if (isRunning(level, monitorPos)) return; // already running

        if (player instanceof ServerPlayer builder) WormholesAdvancements.machine(builder);

        Direction screen = monitor.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
        Recipe recipe = loaded.recipe();
        String type = recipe == Recipe.COSMOG ? "psychic" : typeOf(loaded.core.getItem());
        // Cosmog always comes at level 5. Other types draw a random Pokémon of the type, null when
        // there is none.
        String properties = recipe == Recipe.COSMOG ? "cosmog level=5" : WormholePokemon.regularOfType(type, level.getRandom());
        if (properties == null) { // no Pokémon to summon for this type
            return;
        }

        PokemonEntity entity;
        try {
            entity = PokemonProperties.Companion.parse(properties).createEntity(level);
        } catch (RuntimeException e) {
            // Log and leave the items in the machine.
            Wormholes.LOGGER.error(
                "Couldn't make the Item Analyser's Pokémon '{}'", properties, e);
            return;
        }
        WormholePokemon.atLeastAverageSize(entity.getPokemon());
        // The machine rolls its own shiny chance.
        entity.getPokemon().setShiny(WormholePokemon.analyserShiny(entity.getPokemon(),
            player instanceof ServerPlayer sp ? sp : null, level.getRandom()));
        // Must follow the size change, so the bounding box tested in landing matches the Pokémon's
        // final size.
        entity.refreshDimensions();

        Direction behind = screen.getOpposite();
        float yaw = screen.toYRot();
        // The landing row lies DISTANCE blocks from the monitor, in the direction opposite screen.
        Vec3 landing = landing(level, monitorPos.relative(behind, DISTANCE), behind, entity, yaw);
        if (landing == null) {
            refuse(level, pos); // nowhere to land: nothing is taken
            return;
        }

        // Not touched before here so that a failed attempt costs nothing.
        store.devices.remove(pos.asLong());
        // From now on the machine refuses to run until 6000 ticks of overworld time have passed.
        store.overheated.put(pos.asLong(), now(level) + OVERHEAT_TICKS);
        showContents(level, pos, null);
        store.setDirty();

        if (recipe == Recipe.COSMOG) {
            // The jar is given back.
            Block.popResource(level, pos.above(2), new ItemStack(CosmicJar.ITEM.get()));
        }

        PokemonArrivals.start(level, entity, landing, yaw,
            recipe == Recipe.COSMOG ? WormholeType.WHITE : WormholeType.GREEN, false);
        if (player instanceof ServerPlayer serverPlayer) CosmicJar.maybeCharge(serverPlayer);
        if (player instanceof ServerPlayer summoner) {
            if (recipe == Recipe.COSMOG) WormholesAdvancements.cosmog(summoner);
            else WormholesAdvancements.summoned(summoner);
        }

        level.setBlockAndUpdate(monitorPos, withScreen(monitor, screenFor(type)));
        level.playSound(null, monitorPos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5f, 1.4f);
        level.playSound(null, monitorPos, SoundEvent.createVariableRangeEvent(PC_ON), SoundSource.BLOCKS, 1.5f, 0.5f);
        // While a run is listed here, struck, canBreak, refreshScreen and showCooldown all leave
        // its monitor alone.
        RUNNING.add(new Running(level, monitorPos, 135));
    }

    /** Replaces the monitor with a damaged one, facing the same way, clears its charge and burns it out. */
    private static void smash(ServerLevel level, BlockPos pos, BlockState monitor) {
        // The damaged monitor copies the old facing only when it has that property.
        BlockState broken = BuiltInRegistries.BLOCK.get(DAMAGED_MONITOR).defaultBlockState();
        if (broken.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            broken = broken.setValue(BlockStateProperties.HORIZONTAL_FACING,
                monitor.getValue(BlockStateProperties.HORIZONTAL_FACING));
        }
        level.setBlockAndUpdate(pos, broken);

        Store store = Store.of(level);
        // setDirty only when a charge was actually removed.
        if (store.charged.remove(pos.asLong())) store.setDirty();

        burnOut(level, pos);
    }

    /** Explosion, smoke and a delayed hiss out of a smashed monitor. */
    private static void burnOut(ServerLevel level, BlockPos monitor) {
        Vec3 c = Vec3.atCenterOf(monitor);
        level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 0.3, c.z, 8, 0.25, 0.2, 0.25, 0.02);
        level.playSound(null, monitor, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 0.6f, 1.3f);
        // The hiss follows 12 ticks after the blast.
        HISSES.add(new Hiss(level, monitor, 12));
    }

    /**
     * Runs once a second: ends the overheating of loaded machines whose time is up, refreshing their
     * monitor, and updates their cooldown display. Machines in unloaded chunks are skipped.
     */
    private static void cooledDown(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        for (ServerLevel level : server.getAllLevels()) {
            Store store = Store.of(level);
            Iterator<Map.Entry<Long, Long>> it = store.overheated.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Long> hot = it.next();
                BlockPos pos = BlockPos.of(hot.getKey());
                // The entry stays and no display is touched until the chunk is loaded again.
                if (!level.isLoaded(pos)) continue; // checked again once its chunk is loaded
                if (now >= hot.getValue()) {
                    it.remove();
                    store.setDirty();
                    refreshScreen(level, pos);
                }
                // Still-hot machines get their text redrawn here once a second. A machine that
                // just cooled has left at 0 or below, so showCooldown takes its displays down.
                showCooldown(level, pos, store);
            }
        }
    }

    /** Clears the error screen of loaded machines whose error time ran out. */
    private static void errorsShown(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        for (ServerLevel level : server.getAllLevels()) {
            Store store = Store.of(level);
            Iterator<Map.Entry<Long, Long>> it = store.errorUntil.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Long> shown = it.next();
                BlockPos pos = BlockPos.of(shown.getKey());
                // Entries of machines in unloaded chunks wait until the chunk is loaded.
                if (now >= shown.getValue() && level.isLoaded(pos)) {
                    it.remove();
                    showCooldown(level, pos, store);
                }
            }
        }
    }

    /**
     * Shows, while the machine is overheated and its error time lasts, an error screen on the monitor
     * with "Error" and the cooldown left as m:ss; otherwise removes it.
     */
    private static void showCooldown(ServerLevel level, BlockPos pos, Store store) {
        BlockPos monitorPos = pos.above();
        List<Display> shown = level.getEntitiesOfClass(Display.class, new AABB(monitorPos),
            e -> e.getTags().contains(COOLDOWN_TAG));
        long now = now(level);
        Long cooledAt = store.overheated.get(pos.asLong());
        // No deadline means nothing left. Past the deadline, left is 0 or negative, which hides
        // the displays.
        long left = cooledAt == null ? 0 : cooledAt - now;
        BlockState monitor = level.getBlockState(monitorPos);
        Long until = store.errorUntil.get(pos.asLong());
        boolean show = left > 0 && until != null && now < until
            && is(monitor, MONITOR) && is(level.getBlockState(pos), ANALYZER)
            && monitor.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && !isRunning(level, monitorPos);
        if (!show) {
            shown.forEach(Entity::discard);
            return;
        }

        // m:ss, rounded up to whole seconds.
        long seconds = (left + 19) / 20;
        // %02d pads the seconds to two digits, so 65 seconds show 1:05.
        Component text = Component.literal("Error\n" + seconds / 60 + ":" + String.format("%02d", seconds % 60));

        // Screen and text already shown: only update the text.
        if (shown.size() == 2 && shown.stream().anyMatch(e -> e instanceof Display.TextDisplay)) {
            shown.stream().filter(e -> e instanceof Display.TextDisplay)
                .forEach(e -> ((TextDisplayAccessor) e).hyperspace_wormholes$setText(text));
            return;
        }
        shown.forEach(Entity::discard);

        Direction screen = monitor.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
        Vec3 centre = Vec3.atCenterOf(monitorPos);
        CompoundTag brightness = new CompoundTag();
        brightness.putInt("sky", 15);
        brightness.putInt("block", 15); // full brightness
        // Identity rotation: the screen stands upright, turned by the yaw alone.
        CompoundTag red = displayTag(centre, screen.toYRot(), floats(0, 0, 0, 1), 1f);
        red.put("brightness", brightness);
        red.put("item", new ItemStack(ERROR_SCREEN.get()).save(level.registryAccess()));
        spawn(level, EntityType.ITEM_DISPLAY, red, COOLDOWN_TAG);

        // The text sits in front of the screen, slightly below its centre.
        Vec3 at = centre
            .add(Vec3.atLowerCornerOf(screen.getNormal()).scale(TIMER_OUT))
            .add(0, -0.04750000685453418, 0);
        CompoundTag timer = displayTag(at, screen.toYRot(), floats(0, 0, 0, 1), TIMER_SCALE);
        timer.put("brightness", brightness);
        timer.putString("text", Component.Serializer.toJson(text, level.registryAccess()));
        timer.putInt("background", 0); // no background
        spawn(level, EntityType.TEXT_DISPLAY, timer, COOLDOWN_TAG);
    }

    /** A display's entity tag: position, facing yaw and transformation. */
    private static CompoundTag displayTag(Vec3 at, float yaw, ListTag leftRotation, float scale) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(at.x));
        pos.add(DoubleTag.valueOf(at.y));
        pos.add(DoubleTag.valueOf(at.z));

        CompoundTag transformation = new CompoundTag();
        transformation.put("left_rotation", leftRotation);
        transformation.put("right_rotation", floats(0, 0, 0, 1));
        transformation.put("translation", floats(0, 0, 0));
        transformation.put("scale", floats(scale, scale, scale));

        CompoundTag tag = new CompoundTag();
        tag.put("Pos", pos);
        tag.put("Rotation", floats(yaw, 0));
        tag.put("transformation", transformation);
        return tag;
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.valueOf(v));
        return list;
    }

    private static void spawn(ServerLevel level, EntityType<? extends Display> type, CompoundTag tag, String marker) {
        Display display = type.create(level);
        CompoundTag full = new CompoundTag();
        display.saveWithoutId(full); // the fresh entity's own defaults are the base of the merge
        // Keys in tag override the fresh entity's defaults, and anything tag leaves out keeps its
        // default.
        display.load(full.merge(tag));
        // The marker is how showContents and showCooldown find these displays again to update or
        // discard them.
        display.addTag(marker);
        level.addFreshEntity(display);
    }

    /** Sends a trickle of smoke out of every loaded, overheated monitor. */
    private static void smoke(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        for (ServerLevel level : server.getAllLevels()) {
            for (Map.Entry<Long, Long> hot : Store.of(level).overheated.entrySet()) {
                BlockPos monitor = BlockPos.of(hot.getKey()).above();
                // A passed deadline stays in the map until the next once-a-second cooledDown, so
                // it is skipped here rather than smoking for up to 20 more ticks.
                if (now >= hot.getValue() || !level.isLoaded(monitor)) continue;
                BlockState state = level.getBlockState(monitor);
                // A smashed monitor keeps smoking while the machine under it is overheated.
                if (!is(state, MONITOR) && !is(state, DAMAGED_MONITOR)) continue;
                double x = monitor.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * SMOKE_SPREAD;
                double z = monitor.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * SMOKE_SPREAD;
                // Count 0: the offsets give the direction (straight up) and the last value its speed.
                level.sendParticles(ParticleTypes.SMOKE, x, monitor.getY() + 1.02, z, 0, 0, 1, 0, SMOKE_RISE);
            }
        }
    }

    public static void tick(MinecraftServer server) {
        // Hisses count down one step per tick, and one added with 12 plays on the twelfth tick
        // after. Records are immutable, so each step replaces the entry through the iterator.
        ListIterator<Hiss> it = HISSES.listIterator();
        while (it.hasNext()) {
            Hiss h = it.next();
            if (h.in() > 1) {
                it.set(new Hiss(h.level(), h.monitor(), h.in() - 1));
            } else {
                it.remove();
                h.level().playSound(null, h.monitor(), SoundEvents.LAVA_EXTINGUISH,
                    SoundSource.BLOCKS, 1f, 1f);
            }
        }
        if (server.getTickCount() % 20 == 0) cooledDown(server);
        // Smoke every third tick.
        if (server.getTickCount() % 3 == 0) smoke(server);
        errorsShown(server);
        ListIterator<Running> runIt = RUNNING.listIterator();
        while (runIt.hasNext()) {
            Running r = runIt.next();
            // Same countdown: a run added with 135 turns its screen off 135 ticks later, 6.75
            // seconds.
            if (r.closesIn() > 1) {
                runIt.set(new Running(r.level(), r.monitor(), r.closesIn() - 1));
                continue;
            }
            runIt.remove();
            ServerLevel level = r.level();
            BlockState monitor = level.getBlockState(r.monitor());
            if (!is(monitor, MONITOR)) continue;
            level.setBlockAndUpdate(r.monitor(), withScreen(monitor, MonitorBlock.MonitorScreen.OFF));
            level.playSound(null, r.monitor(), SoundEvent.createVariableRangeEvent(PC_OFF),
                SoundSource.BLOCKS, 1.5f, 0.5f);
        }
    }

    private static MonitorBlock.MonitorScreen screenFor(String type) {
        try {
            // Locale.ROOT keeps the uppercasing independent of the server's locale, so "fire"
            // becomes TM_FIRE.
            return MonitorBlock.MonitorScreen.valueOf("TM_" + type.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return READY_SCREEN; // no TM screen for this type
        }
    }

    private static BlockState withScreen(BlockState monitor, MonitorBlock.MonitorScreen screen) {
        return monitor.hasProperty(MonitorBlock.Companion.getSCREEN())
            ? monitor.setValue(MonitorBlock.Companion.getSCREEN(), screen)
            : monitor;
    }

    /**
     * Finds a free spot for the Pokémon to land around {@code spot}, trying spots further along
     * {@code behind} and to either side. A spot counts if its floor is at most {@link #MAX_RISE}
     * blocks above or below {@code spot}, the body fits without blocks or liquid, and the portal
     * above it is clear; {@code null} if none does.
     */
    @Nullable
    private static Vec3 landing(ServerLevel level, BlockPos spot, Direction behind, PokemonEntity entity, float yaw) {
        Direction side = behind.getClockWise();
        // Up to 25 spots, nearest first: the row DISTANCE blocks out, then one block nearer or
        // further, then two and three further. Sideways goes in steps of two, up to four blocks
        // each way.
        for (int back : new int[]{0, 1, -1, 2, 3}) {
            for (int across : new int[]{0, 2, -2, 4, -4}) {
                BlockPos at = spot.relative(behind, back).relative(side, across);
                // The search starts MAX_RISE above the spot, and the next line rejects a spot with
                // no floor (groundBelow hands back its start) or one more than MAX_RISE below it.
                Vec3 start = Vec3.atBottomCenterOf(at.above(MAX_RISE));
                Vec3 feet = WormholeDestinations.groundBelow(level, start);
                if (feet == start || Math.abs(feet.y - spot.getY()) > MAX_RISE) continue; // floor missing or too far away
                // The entity is moved only to measure its body at this spot, and it keeps the last
                // position tried.
                entity.moveTo(feet.x, feet.y, feet.z, yaw, 0);
                AABB body = entity.getBoundingBox();
                if (level.getBlockCollisions(entity, body).iterator().hasNext()
                    || level.containsAnyLiquid(body)) continue;
                // room for the portal above the Pokémon's head
                if (!PokemonArrivals.portalClear(level, feet.add(0, entity.getBbHeight() + 0.4, 0))) continue;
                return feet;
            }
        }
        return null;
    }

    /** Forgets a broken monitor's charge, and drops the items of a broken machine and clears their displays. */
    public static void onBroken(Level level, BlockPos pos, BlockState state) {
        if (!(level instanceof ServerLevel server)) return;
        Store store = Store.of(server);
        // A broken monitor forgets its charge, so a monitor placed there later starts uncharged.
        if (is(state, MONITOR) && store.charged.remove(pos.asLong())) store.setDirty();
        if (!is(state, ANALYZER)) return;
        Loaded loaded = store.devices.remove(pos.asLong());
        if (loaded == null) return;
        store.setDirty();
        // Copies are dropped once the entry has left the store.
        if (!loaded.core.isEmpty()) Block.popResource(level, pos, loaded.core.copy());
        if (!loaded.partner.isEmpty()) Block.popResource(level, pos, loaded.partner.copy());
        showContents(server, pos, null); // the machine is gone: take the item displays off it too
    }

    private static boolean is(BlockState state, ResourceLocation block) {
        // Blocks are matched by registry id.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(block);
    }

    /** Item id path without its {@code _gem} suffix: {@code fire_gem} -> {@code fire}. */
    private static String typeOf(Item gem) {
        String path = BuiltInRegistries.ITEM.getKey(gem).getPath();
        // Strips the four characters of "_gem". A path without that suffix is returned whole.
        return path.endsWith("_gem") ? path.substring(0, path.length() - 4) : path;
    }

    private static final class Loaded {
        /**
         * What sits in the machine's two slots: a type gem or Cosmic Jar as {@code core}, Blaze Powder
         * or a Golden Apple as {@code partner}.
         */
        ItemStack core = ItemStack.EMPTY;
        ItemStack partner = ItemStack.EMPTY;
        /** Whether the partner went in last, so take-back returns the right one of the pair. */
        boolean partnerLast;

        @Nullable
        Recipe recipe() {
            // Both slots must be filled for a recipe.
            return core.isEmpty() || partner.isEmpty() ? null : recipeFor(core, partner);
        }
    }

    /**
     * Per-level machine state: what is loaded, which machines are overheated until when, which are
     * showing an error, and which monitors are charged. Overheating is kept across a restart.
     */
    private static final class Store extends SavedData {
        /**
         * No data fixer type, so saved data is read as it is.
         */
        private static final Factory<Store> FACTORY = new Factory<>(Store::new, Store::load, null);

        final Map<Long, Loaded> devices = new HashMap<>();
        final Map<Long, Long> overheated = new HashMap<>();
        /** Machines showing the error screen, until the given game time. */
        final Map<Long, Long> errorUntil = new HashMap<>();
        final Set<Long> charged = new HashSet<>();

        static Store of(ServerLevel level) {
            // This name is the saved data's name. Changing it loses every saved machine.
            return level.getDataStorage().computeIfAbsent(FACTORY, "hyperspace_wormholes_cloning");
        }

        static Store load(CompoundTag tag, HolderLookup.Provider registries) {
            Store store = new Store();
            for (Tag t : tag.getList("Devices", Tag.TAG_COMPOUND)) {
                CompoundTag device = (CompoundTag) t;
                Loaded loaded = new Loaded();
                // parseOptional yields an empty stack for unreadable items instead of failing the
                // load.
                if (device.contains("Core")) loaded.core = ItemStack.parseOptional(registries, device.getCompound("Core"));
                if (device.contains("Partner")) loaded.partner = ItemStack.parseOptional(registries, device.getCompound("Partner"));
                // A core stored as a gem id.
                if (device.contains("Gem")) {
                    ResourceLocation gem = ResourceLocation.tryParse(device.getString("Gem"));
                    if (gem != null) loaded.core = new ItemStack(BuiltInRegistries.ITEM.get(gem));
                }
                loaded.partnerLast = device.getBoolean("PartnerLast");
                // Pos holds BlockPos.asLong, the same key used throughout.
                store.devices.put(device.getLong("Pos"), loaded);
            }
            for (Tag t : tag.getList("Overheated", Tag.TAG_COMPOUND)) {
                CompoundTag hot = (CompoundTag) t;
                store.overheated.put(hot.getLong("Pos"), hot.getLong("Until"));
            }
            // Errors last seconds and are not saved.
            for (long pos : tag.getLongArray("Charged")) store.charged.add(pos);
            return store;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            devices.forEach((pos, loaded) -> {
                // Empty entries are not written, so they are gone after the next load.
                if (loaded.core.isEmpty() && loaded.partner.isEmpty()) return;
                CompoundTag device = new CompoundTag();
                device.putLong("Pos", pos);
                if (!loaded.core.isEmpty()) device.put("Core", loaded.core.save(registries));
                if (!loaded.partner.isEmpty()) device.put("Partner", loaded.partner.save(registries));
                device.putBoolean("PartnerLast", loaded.partnerLast);
                list.add(device);
            });
            tag.put("Devices", list);

            ListTag hot = new ListTag();
            overheated.forEach((pos, until) -> {
                CompoundTag device = new CompoundTag();
                device.putLong("Pos", pos);
                device.putLong("Until", until);
                hot.add(device);
            });
            tag.put("Overheated", hot);

            // Charged monitors persist. errorUntil and the run and hiss lists are not saved.
            tag.putLongArray("Charged", new ArrayList<>(charged));
            return tag;
        }
    }

    private ItemAnalyser() {}
}
