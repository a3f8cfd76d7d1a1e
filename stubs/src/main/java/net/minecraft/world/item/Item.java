package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** Stand-in for the host type Item, not the real one: an item kind with its use hooks. */
public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    public static class Properties {
        private int maxStackSize = 64;

        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }
    }

    /** Use on a block. */
    public InteractionResult m_6225_(UseOnContext ctx) {
        return InteractionResult.PASS;
    }

    /** Tooltip lines below the name. */
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
    }

    /** Use on a living entity, after the interaction event. */
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public Item m_5456_() { return this; }

    public int getMaxStackSize() { return maxStackSize; }

    public ResourceLocation id() { return ForgeRegistries.ITEMS.getKey(this); }

    public String getDescriptionId() {
        ResourceLocation id = id();
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
    }

    /**
     * Gives the full namespaced id, or "null" when the item is unregistered, where Minecraft's
     * Item gives only the id's path.
     */
    @Override public String toString() { return String.valueOf(id()); }
}
