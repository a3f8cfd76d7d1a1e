package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

/** Stand-in for the host type ModelPart, not the real one: a baked part with its pose and children (nothing is drawn). */
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    private final Map<String, ModelPart> children;
    private final PartPose initial;

    public ModelPart(Map<String, ModelPart> children, PartPose initial) {
        this.children = children;
        this.initial = initial;
        m_233569_();
    }

    public ModelPart m_171324_(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new NoSuchElementException("Can't find part " + name);
        return p;
    }

    /** This part and all below it. */
    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** Back to the pose it was baked with. */
    public void m_233569_() {
        f_104200_ = initial.x();
        f_104201_ = initial.y();
        f_104202_ = initial.z();
        f_104203_ = initial.xRot();
        f_104204_ = initial.yRot();
        f_104205_ = initial.zRot();
    }
}
