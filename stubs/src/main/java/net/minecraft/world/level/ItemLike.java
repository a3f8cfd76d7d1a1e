package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Stand-in for the host type ItemLike, not the real one. */
public interface ItemLike {
    Item m_5456_();
}
