package net.minecraft.core;

/** Stand-in for the host type BlockPos, not the real one: the integer position of a block cell. */
public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The cell holding the given point. */
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public BlockPos m_7495_() { return m_121945_(Direction.DOWN); }

    public BlockPos m_121945_(Direction d) {
        Vec3i n = d.m_122436_();
        return new BlockPos(m_123341_() + n.m_123341_(), m_123342_() + n.m_123342_(), m_123343_() + n.m_123343_());
    }
}
