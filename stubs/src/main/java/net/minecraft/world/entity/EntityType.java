package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** Stand-in for the host type EntityType, not the real one: a factory with a category and a box size. */
public class EntityType<T extends Entity> {
    /** The vanilla types the stand-in itself uses. */
    public static final EntityType<ItemEntity> ITEM =
            Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("item");
    public static final EntityType<Player> PLAYER =
            Builder.<Player>m_20704_((t, l) -> null, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20712_("player");

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    private EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** A new entity of this type in the level, not yet added to it. */
    public T m_20615_(Level level) {
        return factory.create(this, level);
    }

    public float width() { return width; }
    public float height() { return height; }

    public ResourceLocation id() {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return id != null ? id : new ResourceLocation(this == ITEM ? "item" : "player");
    }

    public String getDescriptionId() {
        return "entity." + id().getNamespace() + "." + id().getPath();
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /** The category only sets spawn caps, which the stand-in leaves to the mod's own spawn rule. */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** Client tracking range in chunks; the local client sees every entity. */
        public Builder<T> m_20702_(int range) { return this; }

        /** Update interval in ticks; the local client copies every tick. */
        public Builder<T> m_20717_(int interval) { return this; }

        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, width, height);
        }
    }
}
