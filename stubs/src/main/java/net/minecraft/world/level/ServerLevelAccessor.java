package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Stand-in for the host type ServerLevelAccessor, not the real one. */
public interface ServerLevelAccessor {
    ServerLevel m_6018_();

    int m_45517_(LightLayer layer, BlockPos pos);
}
