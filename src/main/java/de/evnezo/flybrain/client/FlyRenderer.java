/*
 * Draws FlyEntity with FlyModel and a single fixed texture, scales the pose down, and tilts it by
 * the entity's pitch and bank. It also registers the renderer and the model layer on the client
 * mod bus. The constructor bakes the model from FlyModel.LAYER, so the layer definition registered
 * below must be available.
 */
package de.evnezo.flybrain.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.evnezo.flybrain.entity.FlyEntity;
import de.evnezo.flybrain.entity.ModEntities;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class FlyRenderer extends MobRenderer<FlyEntity, FlyModel> {

    private static final ResourceLocation TEXTURE = new ResourceLocation("flybrain", "textures/entity/fly.png");

    public FlyRenderer(EntityRendererProvider.Context ctx) {
        // MobRenderer takes 0.10F as the shadow radius.
        super(ctx, new FlyModel(ctx.m_174023_(FlyModel.LAYER)), 0.10F);
    }

    @Override
    protected void m_7546_(FlyEntity entity, PoseStack pose, float partialTick) {
        // Applying the same 0.5F on all three axes keeps the model's proportions.
        pose.m_85841_(0.5F, 0.5F, 0.5F);
    }

    @Override
    protected void m_7523_(FlyEntity entity, PoseStack pose, float ageInTicks, float rotationYaw, float partialTick) {
        // The base rotations run first, so pitch and bank are added on top of them.
        super.m_7523_(entity, pose, ageInTicks, rotationYaw, partialTick);
        // apply interpolated banking / pitch rotation
        float bank = Mth.m_14179_(partialTick, entity.bankO, entity.bank);
        float pitch = Mth.m_14179_(partialTick, entity.pitchO, entity.pitch);
        // The 0.2D shift and its undo at the end bracket both rotations, so they turn about a
        // point offset 0.2D on the second axis instead of the pose origin.
        pose.m_85837_(0, 0.2D, 0);
        // Pitch is applied before bank, and both angles are negated.
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        pose.m_252781_(Axis.f_252403_.m_252977_(-bank));
        pose.m_85837_(0, -0.2D, 0);
    }

    @Override
    public ResourceLocation m_5478_(FlyEntity entity) {
        return TEXTURE;
    }

    /** Client-only registration. */
    @Mod.EventBusSubscriber(modid = "flybrain", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            e.registerEntityRenderer(ModEntities.FLY.get(), FlyRenderer::new);
        }
        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
            // Supplies the LayerDefinition that FlyRenderer's constructor reads through
            // FlyModel.LAYER.
            e.registerLayerDefinition(FlyModel.LAYER, FlyModel::createBodyLayer);
        }
    }
}
