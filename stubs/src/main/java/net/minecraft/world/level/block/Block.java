package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the host type Block, not the real one: a named block; every block but air is a solid full cube. */
public class Block {
    private final BlockState state = new BlockState(this);

    Block() {
    }

    public BlockState defaultBlockState() { return state; }
    public boolean solid() { return this != Blocks.AIR; }
}
