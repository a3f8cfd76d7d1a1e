/*
 * Builds a small fly mesh (a body with head, proboscis, abdomen, two wings and six legs) and poses
 * it every frame from the entity's flight state. createBodyLayer defines the part tree, and the
 * constructor reads parts back by the same name strings, so the names must match in both places.
 * m_6973_ chooses between two poses. In flight the wings flap and the legs are tucked; otherwise
 * the wings fold, the head and abdomen sway slowly, and the legs run a tripod walking gait when
 * the fly moves.
 */
package de.evnezo.flybrain.client;

import de.evnezo.flybrain.entity.FlyEntity;
import de.evnezo.flybrain.flight.FlightController;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Tiny fly model with self-animated wings + legs.
 */
public class FlyModel extends HierarchicalModel<FlyEntity> {

    /**
     * FlyRenderer bakes its model from this location, and Registration binds createBodyLayer to
     * it, so all three must use this same constant.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("flybrain", "fly"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart abdomen;
    private final ModelPart wingLeft;
    private final ModelPart wingRight;
    /**
     * Even entries are left legs and odd entries are right legs; i / 2 gives the pair, with 0 at
     * the front and 2 at the back.
     */
    private final ModelPart[] legs = new ModelPart[6];

    public FlyModel(ModelPart root) {
        super(RenderType::m_110473_);
        this.root = root;
        this.body = root.m_171324_("body");
        this.head = body.m_171324_("head");
        this.abdomen = body.m_171324_("abdomen");
        this.wingLeft = body.m_171324_("wing_left");
        this.wingRight = body.m_171324_("wing_right");
        // The 6 here must match the legs array size and the leg loop in createBodyLayer, because
        // any name missing from the layer leaves a slot without a part.
        for (int i = 0; i < 6; i++) legs[i] = body.m_171324_("leg" + i);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-3F, -3F, -3F, 6, 5, 6),
                PartPose.m_171419_(0, 18, 0));

        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(0, 11).m_171481_(-2.5F, -2.5F, -4F, 5, 5, 4)
                        // eyes
                        .m_171514_(18, 11).m_171481_(1.5F, -3F, -4.5F, 2, 4, 4)
                        .m_171514_(30, 11).m_171481_(-3.5F, -3F, -4.5F, 2, 4, 4)
                        // antennae
                        .m_171514_(50, 11).m_171481_(0.3F, -2F, -5F, 1, 2, 1)
                        .m_171514_(50, 11).m_171481_(-1.3F, -2F, -5F, 1, 2, 1),
                PartPose.m_171419_(0, -0.5F, -3F));

        head.m_171599_("proboscis", CubeListBuilder.m_171558_()
                        .m_171514_(58, 11).m_171481_(-0.5F, 0F, -1F, 1, 2, 1),
                PartPose.m_171423_(0, 2.5F, -2.5F, 0.4F, 0, 0));

        body.m_171599_("abdomen", CubeListBuilder.m_171558_()
                        .m_171514_(24, 0).m_171481_(-2.5F, -2F, 0F, 5, 4, 7)
                        .m_171514_(42, 11).m_171481_(-1.5F, -1F, 7F, 3, 2, 1),
                PartPose.m_171423_(0, -0.5F, 3F, -0.12F, 0, 0));

        // The two wings mirror each other: the left box starts at 0F with its pivot at 1.5F, and
        // the right box starts at -5F with its pivot at -1.5F.
        body.m_171599_("wing_left", CubeListBuilder.m_171558_()
                        .m_171514_(0, 20).m_171481_(0F, 0F, -1F, 5, 0, 12),
                PartPose.m_171419_(1.5F, -3.1F, -1F));
        body.m_171599_("wing_right", CubeListBuilder.m_171558_()
                        .m_171514_(0, 34).m_171481_(-5F, 0F, -1F, 5, 0, 12),
                PartPose.m_171419_(-1.5F, -3.1F, -1F));

        for (int i = 0; i < 6; i++) {
            boolean left = i % 2 == 0;
            // Integer division pairs the legs: i = 0 and 1 give z = -2, i = 2 and 3 give 0, and i
            // = 4 and 5 give 2.
            float z = (-2 + (i / 2) * 2);
            body.m_171599_("leg" + i, CubeListBuilder.m_171558_()
                            .m_171514_(54, 11).m_171481_(-0.5F, 0F, -0.5F, 1, 6, 1),
                    PartPose.m_171419_(left ? 2F : -2F, 1.5F, z));
        }

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    @Override
    public void m_6973_(FlyEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // This must run before the assignments below, because the abdomen uses += and
        // wingRight.f_104201_ uses -= on whatever value this step leaves.
        root.m_171331_().forEach(ModelPart::m_233569_);

        boolean perched = entity.state() == FlightController.State.PERCHED;
        float wingL = entity.wingL();
        float wingR = entity.wingR();
        // A wing counts as active when its value is not <= 0, so NaN also counts as active. Both
        // wings at zero or below mean resting, and PERCHED forces the resting branch whatever the
        // wing values are.
        boolean flying = !perched && (!(wingL <= 0) || !(wingR <= 0));

        if (flying) {
            // flapping
            float f = Mth.m_14031_(ageInTicks * 9.5F);
            wingLeft.f_104204_ = 1.05F;
            wingRight.f_104204_ = -1.05F;
            // Worked case: with wingL = 1 this gives -(0.2 + 0.45 f), and with wingL = 0 it gives
            // -(0.2 + 0.2 f). Each wing value therefore widens its own swing, and the right wing
            // uses the same formula with the opposite sign.
            wingLeft.f_104205_ = -(0.2F + f * (0.2F + 0.25F * wingL));
            wingRight.f_104205_ = (0.2F + f * (0.2F + 0.25F * wingR));
            // legs tucked
            for (int i = 0; i < 6; i++) {
                boolean left = i % 2 == 0;
                legs[i].f_104205_ = left ? -0.25F : 0.25F;
                legs[i].f_104203_ = 0.9F;
            }
            // This is added on top of the value left by the first step, not assigned, so it tilts
            // the abdomen by a fixed extra 0.08F while flying.
            abdomen.f_104203_ += 0.08F;
        } else {
            // resting — folded still wings, idle head and abdomen motion
            wingLeft.f_104204_ = -0.15F;
            wingRight.f_104204_ = 0.15F;
            wingRight.f_104201_ -= 0.15F;
            wingLeft.f_104205_ = -0.05F;
            wingRight.f_104205_ = 0.05F;
            for (int i = 0; i < 6; i++) {
                boolean left = i % 2 == 0;
                int idx = i / 2;
                legs[i].f_104205_ = left ? -0.75F : 0.75F;
                // This spreads the legs by pair: front -0.55F, middle 0F, back 0.55F.
                legs[i].f_104203_ = (idx - 1) * 0.55F;
                // Below 0.01F the legs hold the static spread with no walking motion.
                if (limbSwingAmount > 0.01F) {
                    // walking animation when moving
                    // tripod gait: alternate
                    boolean a = ((idx + (left ? 0 : 1)) % 2 == 0);
                    // a is true for legs 0, 3 and 4 and false for legs 1, 2 and 5, so the two sets
                    // swing half a cycle (Math.PI) apart. The amplitude reaches its 0.5F cap once
                    // limbSwingAmount hits 0.25F.
                    legs[i].f_104203_ += Mth.m_14089_(limbSwing * 3.5F + (a ? 0 : (float) Math.PI)) * 0.5F * Math.min(1, limbSwingAmount * 4);
                }
            }
            // The multipliers 0.07F and 0.11F make the head and abdomen sway much slower than the
            // 9.5F flap rate, and at different rates, so the two motions drift in and out of step.
            head.f_104204_ = Mth.m_14031_(ageInTicks * 0.07F) * 0.15F;
            abdomen.f_104203_ += Mth.m_14031_(ageInTicks * 0.11F) * 0.03F;
        }
    }
}
