package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the host type Entity, not the real one: position, rotation, motion with block
 * collision, synched data, save/load and removal. A client-side twin copies its server entity at
 * the start of each of its ticks.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private boolean onGround;
    private boolean noGravity;
    private boolean removed;
    private Component customName;
    /** The server entity this client twin copies, null on the server. */
    private Entity serverTwin;

    /** Position at the start of this tick. */
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    /** Position at the start of this tick, for rendering. */
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    /** Rotation at the start of this tick. */
    public float f_19859_;
    public float f_19860_;
    /** Set by the last move when it was stopped sideways. */
    public boolean f_19862_;
    /** Ticks lived. */
    public int f_19797_;
    protected final RandomSource f_19796_ = RandomSource.create();
    protected final SynchedEntityData f_19804_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        setPos(0, 0, 0);
    }

    protected abstract void m_8097_();
    protected abstract void m_7380_(CompoundTag tag);
    protected abstract void m_7378_(CompoundTag tag);

    public EntityType<?> getType() { return type; }
    public Level m_9236_() { return level; }
    public int m_19879_() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return BlockPos.containing(x, y, z); }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146904_() { return (int) Math.floor(y); }
    public int m_146907_() { return (int) Math.floor(z); }
    public AABB m_20191_() { return bb; }
    public float m_20205_() { return type.width(); }
    public float m_20206_() { return type.height(); }
    public float m_20192_() { return type.height() * 0.85F; }

    public float m_146908_() { return yRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }

    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 v) { deltaMovement = v; }
    public void m_20334_(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public boolean m_20096_() { return onGround; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isNoGravity() { return noGravity; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        double w = type.width() / 2.0;
        this.bb = new AABB(x - w, y, z - w, x + w, y + type.height(), z + w);
    }

    /** Places the entity, with no movement since the last tick. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public double m_20280_(Entity e) { return m_20238_(e.m_20182_()); }
    public double m_20238_(Vec3 p) { return m_20182_().m_82557_(p); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }

    /** Moves the box against solid blocks axis by axis (y, x, z); a blocked axis loses its motion. */
    public void m_6478_(MoverType type, Vec3 d) {
        // The mover type is ignored, and there is no stepping up onto blocks, fall distance or
        // block speed factor; Minecraft also moves along z before x when z's motion is the larger,
        // where this always goes x then z.
        AABB box = bb;
        double dy = level.collide(box, 1, d.f_82480_);
        box = box.move(0, dy, 0);
        double dx = level.collide(box, 0, d.f_82479_);
        box = box.move(dx, 0, 0);
        double dz = level.collide(box, 2, d.f_82481_);
        box = box.move(0, 0, dz);
        boolean hx = dx != d.f_82479_;
        boolean hz = dz != d.f_82481_;
        boolean vy = dy != d.f_82480_;
        f_19862_ = hx || hz;
        onGround = vy && d.f_82480_ < 0;
        setPos((box.f_82288_ + box.f_82291_) / 2, box.f_82289_, (box.f_82290_ + box.f_82293_) / 2);
        if (hx || hz || vy) {
            deltaMovement = new Vec3(hx ? 0 : deltaMovement.f_82479_, vy ? 0 : deltaMovement.f_82480_,
                    hz ? 0 : deltaMovement.f_82481_);
        }
    }

    public void m_8119_() {
        baseTick();
    }

    /** Keeps last tick's position and rotation, then (on a client twin) copies the server entity. */
    protected void baseTick() {
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        if (serverTwin != null) copyFrom(serverTwin);
        f_19797_++;
    }

    /** Makes this client entity a twin of the server entity. */
    public void mirror(Entity server) {
        this.serverTwin = server;
        setId(server.id);
        setUUID(server.uuid);
        copyFrom(server);
        m_7678_(x, y, z, yRot, xRot);
    }

    protected void copyFrom(Entity s) {
        setPos(s.x, s.y, s.z);
        yRot = s.yRot;
        xRot = s.xRot;
        deltaMovement = s.deltaMovement;
        onGround = s.onGround;
        customName = s.customName;
        f_19804_.copyFrom(s.f_19804_);
    }

    public boolean m_6084_() { return !removed; }
    public boolean m_5833_() { return false; }
    public boolean m_213877_() { return removed; }
    /**
     * Says true for every entity, where Minecraft's base Entity says false and only overrides,
     * such as LivingEntity's, allow pushing.
     */
    public boolean m_6094_() { return true; }

    /** Removes the entity from its level. */
    public void m_146870_() {
        removed = true;
        level.removeEntity(this);
    }

    public void m_6074_() {
        m_6469_(DamageSource.GENERIC_KILL, Float.MAX_VALUE);
    }

    public boolean m_6469_(DamageSource source, float amount) {
        // Any damage removes the entity and reports a hit, where Minecraft's base Entity takes no
        // damage and returns false, leaving health and death to LivingEntity.
        m_146870_();
        return true;
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    /** Sounds are accepted; the stand-in has no audio. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    public boolean m_8077_() { return customName != null; }
    public Component m_7770_() { return customName; }
    public void m_6593_(Component name) { this.customName = name; }

    public Component getName() {
        return customName != null ? customName : Component.m_237115_(type.getDescriptionId());
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        tag.put("Pos", new double[] {x, y, z});
        tag.put("Motion", new double[] {deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_});
        tag.put("Rotation", new float[] {yRot, xRot});
        tag.put("UUID", uuid);
        if (customName != null) tag.put("CustomName", customName.getString());
        m_7380_(tag);
        return tag;
    }

    /** Reads what {@link #m_20240_} wrote; absent fields keep their values. */
    public void m_20258_(CompoundTag tag) {
        double[] p = tag.get("Pos", double[].class);
        if (p != null) setPos(p[0], p[1], p[2]);
        double[] m = tag.get("Motion", double[].class);
        if (m != null) deltaMovement = new Vec3(m[0], m[1], m[2]);
        float[] r = tag.get("Rotation", float[].class);
        if (r != null) {
            yRot = r[0];
            xRot = r[1];
        }
        if (tag.getUUID("UUID") != null) uuid = tag.getUUID("UUID");
        String name = tag.getString("CustomName");
        // An absent name clears the current one, where Minecraft keeps it; the name is also saved
        // and read as plain text, not as JSON text as in Minecraft.
        customName = name == null ? null : Component.m_237113_(name);
        m_7378_(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id
                + String.format(java.util.Locale.ROOT, ", x=%.2f, y=%.2f, z=%.2f]", x, y, z);
    }
}
