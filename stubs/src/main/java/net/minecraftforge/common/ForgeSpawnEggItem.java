package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** Stand-in for the host type ForgeSpawnEggItem, not the real one: spawns its mob on the face it is used on. */
public class ForgeSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> type;

    /**
     * Colors are ignored here, unlike Forge, which tints the egg with them.
     */
    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int background, int highlight,
                             Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        if (!(ctx.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        BlockPos at = ctx.m_8083_().m_121945_(ctx.m_43719_());
        Mob mob = type.get().m_20615_(level);
        if (mob == null) return InteractionResult.FAIL;
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360F, 0);
        mob.m_6518_(level, level.m_6436_(at), MobSpawnType.SPAWN_EGG, null, null);
        level.m_7967_(mob);
        if (ctx.m_43723_() == null || !ctx.m_43723_().m_150110_().f_35937_) ctx.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
