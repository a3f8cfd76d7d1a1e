package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

/** Stand-in for the host type Inventory, not the real one: 36 slots, the selected hotbar slot is the main hand. */
public class Inventory {
    public final ItemStack[] items = new ItemStack[36];
    public int selected;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getSelected() {
        if (items[selected].isEmpty()) items[selected] = ItemStack.EMPTY;
        return items[selected];
    }

    /** Merges into stacks of the same kind, then fills empty slots; true when all of it fit (the stack is then empty). */
    public boolean m_36054_(ItemStack stack) {
        for (ItemStack s : items) {
            if (stack.isEmpty()) break;
            if (!s.isEmpty() && s.sameKind(stack) && s.getCount() < s.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.setCount(s.getCount() + moved);
                stack.m_41774_(moved);
            }
        }
        for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items[i] = stack.copy();
                items[i].setCount(moved);
                stack.m_41774_(moved);
            }
        }
        return stack.isEmpty();
    }

    public ItemStack removeSelected() {
        ItemStack s = getSelected();
        items[selected] = ItemStack.EMPTY;
        return s;
    }
}
