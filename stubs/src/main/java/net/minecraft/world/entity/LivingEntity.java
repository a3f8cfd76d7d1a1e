package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the host type LivingEntity, not the real one: health, body and head rotation, and
 * the tick order base tick, then (on the server) the AI step: server AI, then travel.
 */
public abstract class LivingEntity extends Entity {
    public float f_20883_;
    public float f_20885_;
    public float f_20886_;
    public float yBodyRotO;
    /** Walk animation: how fast and how far the limbs swung. */
    public float walkSpeed;
    public float walkPosition;
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = (float) DefaultAttributes.value(type, Attributes.f_22276_);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            aiStep();
            return;
        }
        // The walk animation only matters to the client's renderer.
        double dx = m_20185_() - f_19854_;
        double dz = m_20189_() - f_19856_;
        walkSpeed += (Math.min(1.0F, (float) Math.sqrt(dx * dx + dz * dz) * 4.0F) - walkSpeed) * 0.4F;
        walkPosition += walkSpeed;
    }

    @Override
    protected void baseTick() {
        yBodyRotO = f_20883_;
        f_20886_ = f_20885_;
        super.baseTick();
    }

    @Override
    protected void copyFrom(Entity s) {
        super.copyFrom(s);
        if (s instanceof LivingEntity l) {
            f_20883_ = l.f_20883_;
            f_20885_ = l.f_20885_;
            health = l.health;
        }
    }

    protected void aiStep() {
        serverAiStep();
        m_7023_(Vec3.f_82478_);
    }

    protected void serverAiStep() {
    }

    /** Falls unless gravity is off, moves, and bleeds motion. */
    public void m_7023_(Vec3 input) {
        Vec3 v = m_20184_();
        if (!isNoGravity()) v = v.m_82520_(0, -0.08, 0);
        m_20256_(v);
        m_6478_(MoverType.SELF, v);
        m_20256_(m_20184_().m_82490_(0.91));
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6084_()) return false;
        health -= amount;
        if (health <= 0) m_146870_();
        return true;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.put("Health", health);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        Float h = tag.get("Health", Float.class);
        if (h != null) health = h;
    }
}
