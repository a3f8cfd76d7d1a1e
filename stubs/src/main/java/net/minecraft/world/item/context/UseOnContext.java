/*
 * Imitates UseOnContext but ignores the hand, always giving the main-hand item, unlike Minecraft.
 */
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** Stand-in for the host type UseOnContext, not the real one: a right-click on a block face. */
public class UseOnContext {
    private final Player player;
    private final BlockHitResult hit;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this.player = player;
        this.hit = hit;
    }

    public Level m_43725_() { return player.m_9236_(); }
    public BlockPos m_8083_() { return hit.getBlockPos(); }
    public Direction m_43719_() { return hit.m_82434_(); }
    public ItemStack m_43722_() { return player.getMainHandItem(); }
    public Player m_43723_() { return player; }
}
