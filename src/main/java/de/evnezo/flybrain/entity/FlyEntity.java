/*
 * Runs a brain-driven flying mob on the server. Each step in m_8024_ attaches or swaps the brain
 * slot from the runtime, picks a level of detail from the nearest player's distance, samples
 * sensors and submits windows to the scheduler slot, decodes any new window into a MotorCommand,
 * and feeds that command to a FlightController whose velocity and yaw are copied onto the entity.
 * m_7023_ then moves the entity by that velocity and writes the collision-resolved velocity back
 * into the controller, so the two must run in that order within a tick. Wing and state values go
 * out through synched data, and the client reads them to smooth bank and pitch.
 */
package de.evnezo.flybrain.entity;

import de.evnezo.flybrain.FlyBrainMod;
import de.evnezo.flybrain.brain.BrainBackend;
import de.evnezo.flybrain.brain.BrainInput;
import de.evnezo.flybrain.brain.BrainOutput;
import de.evnezo.flybrain.brain.BrainScheduler;
import de.evnezo.flybrain.config.FlyBrainConfig;
import de.evnezo.flybrain.flight.FlightController;
import de.evnezo.flybrain.motor.MotorCommand;
import de.evnezo.flybrain.motor.MotorDecoder;
import de.evnezo.flybrain.sensor.SensorEncoder;
import de.evnezo.flybrain.sensor.SensorSnapshot;
import de.evnezo.flybrain.server.FlyBrainRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A flying mob whose flight is driven by a brain: sense &rarr; encode &rarr;
 * brain window &rarr; decode &rarr; integrate &rarr; move. In blind mode its
 * sensor rays see nothing and no nearby entities are perceived.
 */
public class FlyEntity extends Mob {
    /**
     * Wing values written on each tick the controller runs, read back through wingL() and wingR().
     */
    private static final EntityDataAccessor<Float> WING_L =
            SynchedEntityData.m_135353_(FlyEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> WING_R =
            SynchedEntityData.m_135353_(FlyEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Holds the ordinal of FlightController.State; state() turns it back into an enum value.
     */
    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.m_135353_(FlyEntity.class, EntityDataSerializers.f_135027_);

    /**
     * One encoder shared by every fly instance.
     */
    private static final SensorEncoder ENCODER = new SensorEncoder();

    private FlightController flight;
    private final MotorDecoder decoder = new MotorDecoder();
    private BrainScheduler.Slot slot;
    /**
     * Version of the last slot result decoded; -1 until a slot exists, then aligned to
     * slot.version() so only later results count as new.
     */
    private long seenVersion = -1;
    /**
     * Held between windows and reused on ticks with no new result.
     */
    private MotorCommand command = MotorCommand.IDLE;

    private SensorSnapshot lastSnapshot;
    private BrainInput lastInput;
    private BrainOutput lastOutput;

    private boolean blind;
    private boolean naturalSpawn;
    /**
     * Null means the seed comes from the UUID bits.
     */
    private Long brainSeed;
    /**
     * Set when the brain loop throws; no brain step runs until attachBrain swaps in a new backend
     * and clears it.
     */
    private boolean brainFailed;
    private boolean lockstep;

    public enum Lod { FULL, SLOW, PAUSED }
    private Lod lod = Lod.FULL;
    /**
     * Ticks left until updateLod looks for the nearest player again.
     */
    private int lodCheck;

    private int flightTicks;
    private boolean decodedThisTick;
    /** True once the flight controller ran this tick; gates the movement in {@link #m_7023_}. */
    private boolean flewThisTick;
    private int decodedWindows;
    private int escapeTriggers;
    private int collisionTicks;
    private boolean wasEscaping;
    private boolean behaviorConfigured;
    /**
     * Null means the config flag decides, together with the lockstep setting.
     */
    private Boolean behaviorOverride;

    /* Client-side smoothed attitude for the renderer. */
    public float bank;
    public float bankO;
    public float pitch;
    public float pitchO;

    public FlyEntity(EntityType<? extends FlyEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true); // no gravity
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 2.0)
                .m_22268_(Attributes.f_22280_, 0.3);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(WING_L, 0f);
        this.f_19804_.m_135372_(WING_R, 0f);
        this.f_19804_.m_135372_(STATE, (byte) 0);
    }

    @Override
    protected void m_8024_() {
        // Created once, on the first step, with the current yaw as heading and the config speed
        // scale at that moment; later config changes do not rescale it.
        if (flight == null) {
            flight = new FlightController(
                    FlightController.Params.DEFAULT.scaled(FlyBrainConfig.speedScale()),
                    this.m_146908_());
        }
        // Runs only once, so setSeed, setLockstep or setBehaviorOverride calls after the first
        // step leave the behavior layer unchanged. Example: brain seed 5 gives new Random(5 * 31 +
        // 7) = Random(162).
        if (!behaviorConfigured) {
            behaviorConfigured = true;
            long seed = brainSeed != null ? brainSeed : this.m_20148_().getMostSignificantBits();
            boolean on = behaviorOverride != null ? behaviorOverride
                    : (FlyBrainConfig.behaviorLayer() && !lockstep);
            flight.setBehavior(on ? new Random(seed * 31L + 7) : null);
        }
        FlyBrainRuntime rt = FlyBrainRuntime.get();
        if (rt != null) {
            attachBrain(rt);
        }
        // Cleared before any early return, so m_7023_ does not move the fly on paused or hovering
        // ticks.
        decodedThisTick = false;
        flewThisTick = false;

        updateLod();
        // Returns before the brain step and the controller tick, so nothing is submitted and
        // flewThisTick stays false.
        if (lod == Lod.PAUSED) {
            // Sleeping: the brain slot stays idle.
            this.m_20256_(Vec3.f_82478_);
            return;
        }

        // Budget-driven slowdown: under load the runtime's throttle makes this fly
        // submit less often. Lockstep runs always use a throttle of 1.
        int throttle = !lockstep && rt != null ? rt.brainThrottle() : 1;
        // Example: SLOW with lodInterval 4 and a throttle of 2 gives an interval of 8.
        int interval = (lod == Lod.FULL ? 1 : Math.max(1, FlyBrainConfig.lodInterval())) * throttle;
        // Deterministic stagger so interval/throttle flies do not all submit on the same tick.
        boolean submit = interval <= 1 || (this.f_19797_ + this.m_19879_()) % interval == 0;

        // Without a slot, or after a failure, the controller still runs on the held command, which
        // becomes IDLE after a failure.
        if (slot != null && !brainFailed) {
            try {
                brainStep(submit);
            } catch (RuntimeException e) {
                brainFailed = true;
                command = MotorCommand.IDLE;
                FlyBrainMod.LOG.error("FlyBrain: brain loop of fly {} failed, brain disabled for this fly",
                        this.m_19879_(), e);
            }
        }

        // Dilated time without a fresh window (SLOW lod between intervals, lockstep wait,
        // or a throttled fly): hover in place instead of coasting.
        boolean dilated = lockstep || lod == Lod.SLOW || throttle > 1;
        // Neither the controller nor flightTicks advances on these hover ticks. A fly with no slot
        // or a failed brain never takes this branch.
        if (dilated && slot != null && !brainFailed && !decodedThisTick) {
            this.m_20256_(Vec3.f_82478_);
            return;
        }

        flightTicks++;
        flewThisTick = true;
        if (flight.behavior()) updateLure();
        // Counts ticks on which the entity's collision flag is set; the same flag also goes to the
        // controller.
        if (this.f_19862_) {
            collisionTicks++;
        }
        if (flight.behavior()) {
            flight.setGround(groundDistance(), this.m_20096_());
        }
        flight.tick(command, this.f_19862_);
        // Rising edge only: the counter and the sound fire once when escaping turns on, not on
        // every escaping tick.
        if (flight.escaping() && !wasEscaping) {
            escapeTriggers++;
            this.m_5496_(ModEntities.ESCAPE.get(), 0.6f, 0.95f + this.f_19796_.m_188501_() * 0.1f);
        }
        wasEscaping = flight.escaping();

        double[] vel = flight.velocity();
        this.m_20334_(vel[0], vel[1], vel[2]);
        this.m_146922_((float) flight.yawDeg());
        this.f_20883_ = this.f_20885_ = this.m_146908_();

        boolean perched = flight.state() == FlightController.State.PERCHED;
        boolean active = flight.behavior();
        // Perched forces zero. With the behavior layer on, wings have a floor of 0.4, so command
        // 0.2 shows 0.4 and 0.7 shows 0.7.
        double wl = perched ? 0.0 : Math.max(active ? 0.4 : 0.0, command.wingL());
        double wr = perched ? 0.0 : Math.max(active ? 0.4 : 0.0, command.wingR());
        this.f_19804_.m_135381_(WING_L, (float) wl);
        this.f_19804_.m_135381_(WING_R, (float) wr);
        this.f_19804_.m_135381_(STATE, (byte) flight.state().ordinal());
    }

    /* ---------------------------------------------------------- foraging */

    /** Attractor items the fly detours toward (set "flybrain:fly_lures" in datapacks). */
    public static final TagKey<Item> FLY_LURES =
            ItemTags.create(new ResourceLocation("flybrain", "fly_lures"));
    /**
     * The first countdown starts at the id's low four bits, which staggers the first lure scan
     * across flies; later scans come every 20 ticks.
     */
    private int lureCheck = this.m_19879_() & 15;
    private ItemEntity lureTarget;

    private void updateLure() {
        double range = FlyBrainConfig.lureRange();
        if (range <= 0) {
            lureTarget = null;
            flight.setLure(false, 0, 0, 0);
            return;
        }
        // Scan picks the nearest live item in the lure tag by squared distance, inside the
        // bounding box grown by range.
        if (--lureCheck <= 0) {
            lureCheck = 20;
            lureTarget = null;
            double best = Double.MAX_VALUE;
            for (ItemEntity it : this.m_9236_().m_6443_(ItemEntity.class,
                    this.m_20191_().m_82400_(range),
                    e -> e.m_6084_() && e.m_32055_().m_204117_(FLY_LURES))) {
                double d = this.m_20280_(it);
                if (d < best) { best = d; lureTarget = it; }
            }
        }
        // Between scans the target is dropped if it dies or leaves range + 2. Example: range 6
        // compares squared distance with 64.
        if (lureTarget == null || !lureTarget.m_6084_() || this.m_20280_(lureTarget) > (range + 2) * (range + 2)) {
            lureTarget = null;
            flight.setLure(false, 0, 0, 0);
            return;
        }
        double dx = lureTarget.m_20185_() - this.m_20185_();
        double dz = lureTarget.m_20189_() - this.m_20189_();
        double ty = lureTarget.m_20186_() + 0.3 - this.m_20186_(); // flies hover just above
        // Heading uses atan2(-dx, dz) in degrees, the same convention as FlySensors.yawOf; height
        // is measured to 0.3 above the item, and the last value is the horizontal distance.
        flight.setLure(true, Math.toDegrees(Math.atan2(-dx, dz)), ty, Math.sqrt(dx * dx + dz * dz));
    }

    /**
     * Casts 16 blocks straight down, stopping at fluids too; a miss returns Double.MAX_VALUE.
     */
    private double groundDistance() {
        Vec3 from = this.m_20182_();
        BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(from, from.m_82520_(0, -16, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
        return hit.m_6662_() == HitResult.Type.MISS ? Double.MAX_VALUE : from.f_82480_ - hit.m_82450_().f_82480_;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Any damage forces a take-off before normal damage handling.
        if (flight != null) flight.takeOff();
        return super.m_6469_(source, amount);
    }

    public FlightController.State state() {
        byte b = this.f_19804_.m_135370_(STATE);
        FlightController.State[] v = FlightController.State.values();
        // Clamped so an out-of-range byte still maps to a valid state.
        return v[Math.max(0, Math.min(v.length - 1, b))];
    }

    /** Client-only: derive bank/pitch attitude from yaw rate and climb. */
    private void clientAttitude() {
        bankO = bank;
        pitchO = pitch;
        // Turn since the previous tick drives the bank target, clamped to +/-50. Example: 10
        // degrees per tick gives a 12 degree bank.
        float yawRate = Mth.m_14177_(this.m_146908_() - this.f_19859_);
        double h = Math.sqrt((this.m_20185_() - this.f_19854_) * (this.m_20185_() - this.f_19854_)
                + (this.m_20189_() - this.f_19856_) * (this.m_20189_() - this.f_19856_));
        double dy = this.m_20186_() - this.f_19855_;
        boolean perched = state() == FlightController.State.PERCHED;
        float bankTarget = perched ? 0f : Mth.m_14036_(yawRate * 1.2f, -50f, 50f);
        // Example: horizontal step 0.2 and no climb gives 14 degrees of pitch; climbing lowers the
        // target. Clamped to +/-25.
        float pitchTarget = perched ? 0f : (float) Mth.m_14008_(
                h * 70.0 - dy * 90.0, -25.0, 25.0);
        // Bank moves 45% toward its target each tick and pitch 25%, with the previous values kept
        // for interpolation.
        bank += (bankTarget - bank) * 0.45f;
        pitch += (pitchTarget - pitch) * 0.25f;
    }

    /**
     * Called on every step. Without a backend it does nothing. The first call creates the slot;
     * after that, a backend change swaps the brain and clears decoder state, command, the failure
     * flag and the lockstep wait. The seed XORs both UUID halves, unlike the behavior seed.
     */
    private void attachBrain(FlyBrainRuntime rt) {
        BrainBackend active = rt.backendOrNull();
        if (active == null) return;
        long seed = brainSeed != null ? brainSeed
                : this.m_20148_().getLeastSignificantBits() ^ this.m_20148_().getMostSignificantBits();
        if (slot == null) {
            slot = rt.scheduler().slot(rt.newBrain(active, seed));
            // Taking the current version means a result already in the slot is not decoded as new.
            seenVersion = slot.version();
        } else if (slot.brain().backend() != active) {
            slot.replace(rt.newBrain(active, seed));
            seenVersion = slot.version();
            decoder.reset();
            command = MotorCommand.IDLE;
            lastOutput = null;
            brainFailed = false;
            awaitingWindow = false;
        }
    }

    /**
     * Distance-based level of detail: flies near a player (or with no player
     * at all) run at full rate, mid-range flies submit windows every
     * {@code lodInterval} ticks and hover between, and flies beyond
     * {@code maxActiveDistance} blocks pause entirely. The check runs roughly
     * once a second per fly, staggered by entity id.
     */
    private void updateLod() {
        if (lockstep) {
            lod = Lod.FULL;
            return;
        }
        // After each check the next one waits 20 to 27 ticks, chosen by the id's low three bits.
        if (lodCheck-- > 0) return;
        lodCheck = 20 + (this.m_19879_() & 7);

        Player p = this.m_9236_().m_45930_(this, -1.0); // -1 = no range cap
        if (p == null) {
            lod = Lod.FULL;
            return;
        }
        double d = Math.sqrt(this.m_20280_(p));
        int max = FlyBrainConfig.maxActiveDistance();
        int slow = FlyBrainConfig.lodDistance();
        // Example: max 64, lodDistance 32, lodInterval 4: d 40 gives SLOW, d 70 gives PAUSED. With
        // lodInterval 1 or lodDistance 0, anything up to max stays FULL.
        lod = d > max ? Lod.PAUSED
                : (slow > 0 && d > slow && FlyBrainConfig.lodInterval() > 1) ? Lod.SLOW : Lod.FULL;
    }

    private void brainStep(boolean submit) {
        if (lockstep) {
            lockstepBrainStep();
            return;
        }
        // Submitting and reading are separate steps: a result can arrive on a later tick whether
        // or not this tick submitted.
        if (submit) {
            sample();
            slot.submit(lastInput);
        }
        long v = slot.version();
        // Each new version is decoded once; the new command is then held until the next version.
        if (v != seenVersion) {
            seenVersion = v;
            lastOutput = slot.latest();
            command = decoder.decode(lastOutput);
            decodedWindows++;
            decodedThisTick = true;
        }
        // Else: hold the previous command.
    }

    private void sample() {
        // Blind mode passes through to sampling, where rays and objects are emptied.
        lastSnapshot = FlySensors.sample(this, flight, blind);
        lastInput = ENCODER.encode(lastSnapshot);
        // Clearance for the flight controller: mean ray distance above and below.
        double up = 0, down = 0;
        int nUp = 0, nDown = 0;
        for (var r : lastSnapshot.rays()) {
            // Rays at elevation 0 count in neither sum. Example: upward distances 2, 8, 8, 8 give
            // an up clearance of 6.5.
            if (r.elevationDeg() > 0) { up += r.distance(); nUp++; }
            else if (r.elevationDeg() < 0) { down += r.distance(); nDown++; }
        }
        // A side with no rays reports Double.MAX_VALUE.
        flight.setClearance(nUp == 0 ? Double.MAX_VALUE : up / nUp, nDown == 0 ? Double.MAX_VALUE : down / nDown);
    }

    /** Lockstep: submit one window, then wait (hovering) until its result
     *  arrives before sampling again, so the command stream does not depend
     *  on backend speed. */
    private void lockstepBrainStep() {
        // The version check, not slot.busy(), ends the wait.
        if (awaitingWindow) {
            long v = slot.version();
            if (v == seenVersion) return;              // still running
            seenVersion = v;
            awaitingWindow = false;
            lastOutput = slot.latest();
            command = decoder.decode(lastOutput);
            decodedWindows++;
            decodedThisTick = true;
        } else if (!slot.busy()) {
            sample();
            awaitingWindow = slot.submit(lastInput);
        }
    }

    /**
     * True between an accepted lockstep submit and the decoding of its result; attachBrain clears
     * it on a backend swap.
     */
    private boolean awaitingWindow;

    /**
     * One static sum over every fly instance, never reset here.
     */
    private static long serverTickNanos;

    /** Summed nanos spent inside {@link #m_8119_} on the server side, over all flies. */
    public static long serverTickNanos() { return serverTickNanos; }

    @Override
    public void m_8119_() {
        // Client ticks only update attitude and are not timed.
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            clientAttitude();
            return;
        }
        long t0 = System.nanoTime();
        super.m_8119_();
        serverTickNanos += System.nanoTime() - t0;
    }

    @Override
    public void m_7023_(Vec3 ignored) {
        // Flight is fully computed in m_8024_(); this just applies it as
        // movement so vanilla handles collision resolution and sync.
        if (this.m_9236_().f_46443_ || flight == null || !flewThisTick) {
            return;
        }
        this.m_6478_(MoverType.SELF, this.m_20184_());
        Vec3 d = this.m_20184_();
        // Copying back keeps the controller's velocity consistent with where the entity actually
        // ended up after collisions.
        flight.setVelocity(d.f_82479_, d.f_82480_, d.f_82481_); // resolved collision velocity
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false; // flies do not take fall damage
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Only naturally spawned flies despawn when far away.
        return naturalSpawn;
    }

    public boolean naturalSpawn() {
        return naturalSpawn;
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        // Only NATURAL and CHUNK_GENERATION count as natural, and only those flies despawn by
        // distance.
        naturalSpawn = reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION;
        return super.m_6518_(level, difficulty, reason, data, tag);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saved so the despawn rule survives a reload.
        tag.m_128379_("NaturalSpawn", naturalSpawn);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        naturalSpawn = tag.m_128471_("NaturalSpawn");
    }

    /**
     * Spawn predicate. Natural spawns additionally need natural spawning
     * enabled, daytime, a sky light of at least 12 and fewer than
     * {@code naturalSpawnMax} live flies; then the vanilla mob rules
     * ({@link Mob#m_217057_}) apply.
     */
    public static boolean checkFlySpawnRules(EntityType<FlyEntity> type, ServerLevelAccessor level,
                                             MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Other spawn reasons skip the extra rules and go straight to the vanilla check.
        if (reason == MobSpawnType.NATURAL) {
            if (!FlyBrainConfig.naturalSpawning()) return false;
            ServerLevel server = level.m_6018_();
            if (!server.m_46461_() || level.m_45517_(LightLayer.SKY, pos) < 12) {
                return false;
            }
            // Population cap over the whole level.
            if (flyCount(server, FlyBrainConfig.naturalSpawnMax()) >= FlyBrainConfig.naturalSpawnMax()) {
                return false;
            }
        }
        return Mob.m_217057_(type, level, reason, pos, random);
    }

    /** Bounded head count; search stops at the cap. */
    public static int flyCount(ServerLevel level, int limit) {
        if (limit <= 0) return 0;
        List<FlyEntity> found = new ArrayList<>();
        // Collects live flies in the level until limit is reached; the size of the list is the
        // count.
        level.m_261178_(ModEntities.FLY.get(), Entity::m_6084_, found, limit);
        return found.size();
    }

    @Override
    public boolean m_6094_() {
        return false; // not pushed by other entities
    }

    /* ------------------------------------------------------------ wiring */

    public void setBlind(boolean blind) {
        this.blind = blind;
    }

    public void setBrainSeed(long seed) {
        this.brainSeed = seed;
    }

    public void setBehaviorOverride(Boolean on) {
        this.behaviorOverride = on;
    }

    public void setLockstep(boolean lockstep) {
        this.lockstep = lockstep;
    }

    public Lod lod() {
        return lod;
    }

    /* ----------------------------------------------------------- telemetry */

    public int flightTicks() {
        return flightTicks;
    }

    public int decodedWindows() {
        return decodedWindows;
    }

    public int escapeTriggers() {
        return escapeTriggers;
    }

    public int collisionTicks() {
        return collisionTicks;
    }

    public float wingL() {
        return this.f_19804_.m_135370_(WING_L);
    }

    public float wingR() {
        return this.f_19804_.m_135370_(WING_R);
    }

    public MotorCommand command() {
        return command;
    }

    /**
     * Null before the first server step.
     */
    public FlightController flight() {
        return flight;
    }

    /**
     * Null until the runtime has a backend.
     */
    public BrainScheduler.Slot slot() {
        return slot;
    }

    public SensorSnapshot lastSnapshot() {
        return lastSnapshot;
    }

    public BrainInput lastInput() {
        return lastInput;
    }

    /**
     * Null until the first window is decoded, and again after a backend swap.
     */
    public BrainOutput lastOutput() {
        return lastOutput;
    }
}
