package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for the host type ItemEntity, not the real one: a dropped stack that falls and lies on the ground. */
public class ItemEntity extends Entity {
    private ItemStack stack = ItemStack.EMPTY;

    public ItemEntity(EntityType<ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        m_7678_(x, y, z, 0, 0);
        this.stack = stack;
    }

    public ItemStack m_32055_() { return stack; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        m_6478_(MoverType.SELF, m_20184_());
        // On the ground every axis is scaled by 0.5, where Minecraft scales horizontal motion by
        // the block's friction times 0.98; items here also never merge or despawn.
        double friction = m_20096_() ? 0.5 : 0.98;
        m_20256_(m_20184_().m_82490_(friction));
    }

    @Override
    protected void copyFrom(Entity s) {
        super.copyFrom(s);
        if (s instanceof ItemEntity i) stack = i.stack;
    }

    @Override protected void m_8097_() { }
    @Override protected void m_7380_(CompoundTag tag) { }
    @Override protected void m_7378_(CompoundTag tag) { }
}
