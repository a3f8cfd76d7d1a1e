package net.minecraft.world.item;

/** Stand-in for the host type TooltipFlag, not the real one: whether advanced tooltips are on. */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
