package net.minecraftforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host type SpawnPlacementRegisterEvent, not the real one: collects spawn rules. */
public class SpawnPlacementRegisterEvent extends Event {
    public enum Operation { REPLACE }

    private final Map<EntityType<?>, SpawnPlacements.SpawnPredicate<?>> map;

    public SpawnPlacementRegisterEvent(Map<EntityType<?>, SpawnPlacements.SpawnPredicate<?>> map) {
        this.map = map;
    }

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacements.Type placement, Heightmap.Types heightmap,
                                            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // Placement, heightmap and operation are ignored; Forge keeps them and merges predicates
        // by operation.
        map.put(type, predicate);
    }
}
