/*
 * Imitates Minecraft's ItemStack: an item, a count and a lazy tag.
 */
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

/** Stand-in for the host type ItemStack, not the real one: an item, a count and an optional tag. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public boolean isEmpty() { return item == null || count <= 0; }
    /**
     * An empty stack gives null here, unlike Minecraft, which gives the air item.
     */
    public Item getItem() { return isEmpty() ? null : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public int getMaxStackSize() { return item == null ? 64 : item.getMaxStackSize(); }

    public boolean m_150930_(Item other) { return !isEmpty() && item == other; }

    public boolean m_204117_(TagKey<Item> tagKey) {
        return !isEmpty() && tagKey.members().contains(item.id());
    }

    public void m_41774_(int n) { count -= n; }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public CompoundTag m_41783_() { return tag; }

    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().m_128469_("display");
        // Stores the name's plain text, unlike Minecraft, which stores it as JSON text.
        display.put("Name", name.getString());
        tag.m_128365_("display", display);
        return this;
    }

    public boolean m_41788_() {
        return tag != null && tag.m_128469_("display").getString("Name") != null;
    }

    public Component m_41786_() {
        return m_41788_() ? Component.m_237113_(tag.m_128469_("display").getString("Name"))
                : Component.m_237115_(item == null ? "block.minecraft.air" : item.getDescriptionId());
    }

    /** Same item and tag, so the two can share a stack. */
    public boolean sameKind(ItemStack o) {
        return item == o.item && java.util.Objects.equals(tag, o.tag);
    }

    public ItemStack copy() {
        ItemStack c = new ItemStack(item, count);
        c.tag = tag == null ? null : tag.copy();
        return c;
    }

    @Override public String toString() { return getCount() + " " + item; }
}
