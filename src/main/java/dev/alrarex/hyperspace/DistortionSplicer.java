package dev.alrarex.hyperspace;

import dev.alrarex.AlraRex;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.modes.HwModes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * Splices the player into the distortion nearest them, starting a Hyperspace
 * trip. Inside Hyperspace it is used for the Hoopa event instead.
 */
public class DistortionSplicer extends Item {

    // Arrival window, in seconds.
    public static final int MIN_SECONDS = 90;
    /**
     * Both bounds are inclusive in seconds().
     */
    public static final int MAX_SECONDS = 300;

    // Collapse severity: share of max health and of armour durability lost.
    public static final float HEALTH_LOST = 0.5f;
    public static final float ARMOUR_LOST = 0.35f;

    // Chance that a splice rolls the Hoopa encounter.
    public static final float HOOPA_CHANCE = 0.05f;

    /**
     * Durability equals successful uses; only success paths below take a point.
     */
    public static final int USES = 4;

    private static final List<EquipmentSlot> ARMOUR = List.of(
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    );

    // Custom-data flag marking a splicer that always rolls Hoopa.
    private static final String FORCED = "hoopa";

    /**
     * A splicer marked so that its splices always roll Hoopa.
     */
    public static ItemStack hoopaTest() {
        ItemStack stack = new ItemStack(ModItems.DISTORTION_SPLICER.get());
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(FORCED, true);
        CompoundTag root = new CompoundTag();
        root.put(AlraRex.MOD_ID, tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return stack;
    }

    private static boolean forced(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A missing component, compound or key all read as false, since CompoundTag returns empty
        // defaults.
        return data != null && data.copyTag()
            .getCompound(AlraRex.MOD_ID).getBoolean(FORCED);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Marked splicers get the enchantment glint.
        return forced(stack) || super.isFoil(stack);
    }

    public DistortionSplicer(Properties properties) {
        super(properties.durability(USES).rarity(Rarity.EPIC));
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (level.dimension().equals(Hyperspace.HYPERSPACE)) {
            // Inside Hyperspace the splicer only works for the Hoopa event.
            if (player instanceof ServerPlayer serverPlayer && HoopaEvent.splice(serverPlayer)) {
                stack.hurtAndBreak(1, serverPlayer,
                    hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
                return InteractionResultHolder.success(stack);
            }
            if (!level.isClientSide()) {
                player.sendSystemMessage(
                    Component.literal("You cant go to Hyperspace Hyperspace, that isn't a thing!")
                        .withStyle(ChatFormatting.RED));
            }
            return InteractionResultHolder.fail(stack);
        }

        // The client reports success straight away; the server decides the real outcome.
        if (level.isClientSide()) return InteractionResultHolder.success(stack);
        if (!(player instanceof ServerPlayer serverPlayer) || !Trips.ready(serverPlayer.server)) {
            return InteractionResultHolder.fail(stack);
        }

        Distortions.Distortion distortion = Distortions.near(serverPlayer);
        if (distortion == null) {
            Distortions.noneNearby(serverPlayer);
            return InteractionResultHolder.fail(stack);
        }
        // Durability is spent only after a splice succeeds; a failed or refused splice costs
        // nothing.
        if (!Distortions.splice(serverPlayer, distortion, forced(stack))) return InteractionResultHolder.fail(stack);

        stack.hurtAndBreak(1, serverPlayer,
            hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        return InteractionResultHolder.success(stack);
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag advanced) {
        tooltip.add(Component.translatable("tooltip.hyperspace_wormholes.splicer").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.hyperspace_wormholes.splicer.unstable").withStyle(ChatFormatting.RED));
        if (forced(stack)) {
            tooltip.add(Component.translatable("tooltip.hyperspace_wormholes.splicer.hoopa")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Arrival seconds for a freshly spliced trip, rolled inside the arrival window. */
    static int seconds(RandomSource random) {
        // nextInt(211) gives 0..210, so the result is 90..300 inclusive.
        return MIN_SECONDS + random.nextInt(MAX_SECONDS - MIN_SECONDS + 1);
    }

    /**
     * Whether this splice triggers the Hoopa encounter: always for a marked
     * splicer, forced by pity after enough splices without Hoopa while Hoopa
     * is unbeaten, otherwise by chance.
     */
    static boolean rollHoopa(ServerPlayer player, boolean forced) {
        if (forced) return true;
        int pity = HwModes.hoopaPity(player);
        // Pity of 0 or less disables escalation, as does having beaten Hoopa. With pity 10, the
        // counter reaches 10 after ten splices without Hoopa, so the eleventh is forced.
        boolean forcedByPity = pity > 0
            && !player.getExistingData(Wormholes.HOOPA_BEATEN).orElse(false)
            && player.getExistingData(Wormholes.SPLICES_WITHOUT_HOOPA).orElse(0) >= pity;
        // nextFloat is in [0, 1), so this is a 5% chance.
        return forcedByPity || player.getRandom().nextFloat() < HOOPA_CHANCE;
    }

    /** Counts this splice toward the pity escalation, or resets it on a Hoopa roll. */
    static void counted(ServerPlayer player, boolean hoopa) {
        // A missing counter counts as 0. A Hoopa roll resets it to 0; any other roll adds one.
        player.setData(Wormholes.SPLICES_WITHOUT_HOOPA,
            hoopa ? 0 : player.getExistingData(Wormholes.SPLICES_WITHOUT_HOOPA).orElse(0) + 1);
    }

    /**
     * Takes half the player's max health (never below 1) and a share of each
     * armour piece's durability.
     */
    static void collapse(ServerPlayer player) {
        // Dead or invulnerable players take no collapse damage.
        if (!player.isAlive()) return;
        if (player.getAbilities().invulnerable) return;
        // Health is set directly and never drops below 1. Max 20 at 12 health leaves 2; at 8
        // health it leaves 1.
        player.setHealth(Math.max(1f, player.getHealth() - player.getMaxHealth() * HEALTH_LOST));
        // Sends hurt feedback to clients, since setHealth alone shows none.
        player.level().broadcastDamageEvent(player, player.damageSources().magic());

        for (EquipmentSlot slot : ARMOUR) {
            ItemStack armour = player.getItemBySlot(slot);
            if (armour.isDamageableItem()) {
                // Rounded up, so a piece with 363 max damage loses ceil(127.05) = 128. Pieces near
                // the end of their durability can break.
                armour.hurtAndBreak(Mth.ceil(armour.getMaxDamage() * ARMOUR_LOST), player, slot);
            }
        }
    }
}
