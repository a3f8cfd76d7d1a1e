package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the host type Block, not the real one: a named block; every block but air is a solid full cube. */
public class Block {
    private final String name;
    private final BlockState state = new BlockState(this);

    Block(String name) {
        this.name = name;
    }

    public BlockState defaultBlockState() { return state; }
    public boolean solid() { return this != Blocks.AIR; }

    @Override public String toString() { return name; }
}
