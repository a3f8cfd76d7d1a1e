package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

/** Stand-in for the host type SpawnPlacements, not the real one: the registered spawn rule per entity type. */
public final class SpawnPlacements {
    /** Every column here has the same height on each heightmap, so only the predicate is kept. */
    public static final Map<EntityType<?>, SpawnPredicate<?>> PREDICATES = new HashMap<>();

    private SpawnPlacements() {}

    public enum Type { ON_GROUND }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random);
    }

    /** The registered rule, or true for a type without one. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level,
                                                             MobSpawnType reason, BlockPos pos, RandomSource random) {
        SpawnPredicate<T> p = (SpawnPredicate<T>) PREDICATES.get(type);
        return p == null || p.test(type, level, reason, pos, random);
    }
}
