package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Stand-in for the host type LivingEntityRenderer, not the real one: each frame sets up the pose
 * (rotations, flip, scale) and the model's animation; nothing 3D is drawn.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected final M f_115290_;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
    }

    public M getModel() { return f_115290_; }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose) {
        pose.m_85836_();
        float bodyRot = entity.yBodyRotO + Mth.m_14177_(entity.f_20883_ - entity.yBodyRotO) * partialTick;
        float headRot = entity.f_20886_ + Mth.m_14177_(entity.f_20885_ - entity.f_20886_) * partialTick;
        float age = entity.f_19797_ + partialTick;
        m_7523_(entity, pose, age, bodyRot, partialTick);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, pose, partialTick);
        pose.m_85837_(0.0, -1.501, 0.0);
        float swing = Math.min(1.0F, entity.walkSpeed);
        // Head pitch is passed unblended here, unlike the real renderer, which blends the last and
        // current pitch by partialTick.
        f_115290_.m_6973_(entity, entity.walkPosition, swing, age, Mth.m_14177_(headRot - bodyRot), entity.getXRot());
        pose.m_85849_();
    }

    /** Turns the pose to the body's yaw. */
    protected void m_7523_(T entity, PoseStack pose, float ageInTicks, float rotationYaw, float partialTick) {
        // The real method also tilts dying, sleeping and upside-down entities.
        pose.m_252781_(Axis.YP.m_252977_(180.0F - rotationYaw));
    }

    protected void m_7546_(T entity, PoseStack pose, float partialTick) {
    }
}
