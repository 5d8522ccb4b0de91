/** Stand-in for Minecraft's player Inventory: 36 main slots, 4 armour slots and the off hand, holding item stacks. */
package net.minecraft.world.entity.player;

import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int MAIN = 36, OFFHAND_SLOT = 40;
    public final Player player;
    private final ItemStack[] slots = new ItemStack[41];
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        java.util.Arrays.fill(slots, ItemStack.EMPTY);
    }

    public int getContainerSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY; }
    public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }
    public ItemStack getSelected() { return slots[selected]; }
    public boolean hasAnyMatching(Predicate<ItemStack> test) {
        for (ItemStack s : slots) if (!s.isEmpty() && test.test(s)) return true;
        return false;
    }

    /** Puts as much of the stack as fits into the main slots (shrinking it); true if any went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // Slots are topped up in index order only in this stub, unlike the real add, which first
        // tops up the selected slot and then the off hand.
        for (int i = 0; i < MAIN && !stack.isEmpty(); i++) {
            ItemStack s = slots[i];
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(move);
                stack.shrink(move);
            }
        }
        for (int i = 0; i < MAIN && !stack.isEmpty(); i++) {
            if (slots[i].isEmpty()) {
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                slots[i] = stack.copyWithCount(move);
                stack.shrink(move);
            }
        }
        if (player.getAbilities().instabuild && stack.getCount() == before) { stack.setCount(0); return true; }
        return stack.getCount() < before;
    }
}
