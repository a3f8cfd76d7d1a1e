package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

/** Stand-in for the host type MeshDefinition, not the real one: the root of a part tree. */
public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(PartPose.m_171419_(0, 0, 0));

    public PartDefinition m_171576_() { return root; }
}
