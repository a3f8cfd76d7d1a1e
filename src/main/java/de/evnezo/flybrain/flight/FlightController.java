package de.evnezo.flybrain.flight;

import de.evnezo.flybrain.motor.MotorCommand;

import java.util.Random;

/**
 * Turns the motor decode into the fly's motion. Deterministic for given inputs
 * so it can be tested without a running world.
 *
 * <p>The contract the brain depends on:
 * <ul>
 *   <li>yaw responds to {@code c.yaw()};</li>
 *   <li>horizontal thrust responds to {@code c.flightDrive()};</li>
 *   <li>vertical response follows {@code c.climb()} net of settling;</li>
 *   <li>a firm {@code c.escape()} interrupts cruise in all three axes at once.</li>
 * </ul>
 *
 * Everything the decode is <em>not</em> allowed to see is a self-contained
 * behaviour instead: the expectant saccading in {@link #steer}, and the
 * take-off → cruise → land → perch machine ({@link State}). When behaviour is
 * off ({@link #behavior()} is {@code false}) all of that is inert and the
 * controller is a deterministic body.
 *
 * Angles: {@code yaw} 0 faces +Z; positive yaw turns toward -X.
 */
public final class FlightController {

    /** Tunable flight parameters, in blocks and ticks. */
    public record Params(
            double cruiseSpeed,       // blocks/tick along heading
            double maxSpeed,          // hard cap
            double maxYawDegPerTick,  // turn rate ceiling
            double maxClimbPerTick,   // vertical rate ceiling at climb = 1
            double accel,             // velocity approach rate toward target
            double drag,              // off-axis velocity bleed per tick
            double sinkPerTick) {     // settling when descent is gated off

        /** Default tuning. */
        public static final Params DEFAULT = new Params(
                0.20, 0.50, 18.0, 0.08, 0.25, 0.08, 0.04);

        public Params scaled(double speedScale) {
            // Floors the scale at 0.05, so a zero or negative scale still gives positive speeds
            // instead of freezing or reversing the fly.
            double s = Math.max(0.05, speedScale);
            return new Params(
                    cruiseSpeed * s,
                    maxSpeed * s,
                    maxYawDegPerTick, // control authority stays put
                    maxClimbPerTick * s,
                    accel,
                    drag,
                    sinkPerTick * s);
        }
    }

    // ----- behaviour constants -----

    /** High-level flight behaviour state. */
    public enum State { FLYING, LANDING, PERCHED }

    static final int ESCAPE_TICKS = 8;
    static final int SACCADE_TICKS = 2;
    /** Per-tick decay of the yaw-stream accumulator. */
    static final double SACCADE_LEAK = 0.85;
    static final double SACCADE_THRESHOLD = 2.0;
    static final int SACCADE_REFRACTORY = 4;
    static final double SACCADE_SMOOTH = 0.80; // fast turn is stepped but not snapped
    /** Yaw-rate smoothing outside saccades. */
    static final double STEER_SMOOTH = 0.5;

    /**
     * Average degrees turned per tick of commanded saccade rate, accounting for
     * the smoothing while saccading and the settle afterwards.
     */
    static final double SACCADE_GAIN = saccadeGain();

    /**
     * With SACCADE_SMOOTH 0.8 and 2 ticks, rate goes 0.8 then 0.96 (sum 1.76); adding the 0.96
     * carried into the settle gives 2.72, so the gain is 1.36.
     */
    private static double saccadeGain() {
        double rate = 0.0;
        double total = 0.0;
        for (int i = 0; i < SACCADE_TICKS; i++) {
            rate += (1.0 - rate) * SACCADE_SMOOTH;
            total += rate;
        }
        // Residual rate carried into the settle after the saccade: each tick STEER_SMOOTH of it
        // decays, so the tail sums to rate * (1 - STEER_SMOOTH) / STEER_SMOOTH.
        total += rate * (1.0 - STEER_SMOOTH) / STEER_SMOOTH;
        return total / SACCADE_TICKS;
    }
    /** Gain on the decoded yaw for gentle tracking between saccades. */
    static final double SMOOTH_YAW = 0.25;
    /** Height band above the ground. Inside it thrust goes to X/Z travel. */
    static final double HEIGHT_MIN = 1.5;
    static final double HEIGHT_MAX = 6.0;

    private final Params p;
    private double vx;
    private double vy;
    private double vz;
    private double yawDeg;
    private double yawRate;

    /** Ticks of active escape, and a gate against re-triggering immediately. */
    private int escapeCooldown;
    private int escapeTicks;
    private double escapeDir;      // yaw-rate sign for the steer component
    private double escapeStrength;
    private double escapeVertical = 1.0;
    private double clearanceUp = Double.MAX_VALUE;
    private double clearanceDown = Double.MAX_VALUE;

    /** Leaky yaw-stream accumulator and active saccade state. */
    private double saccadeIntegral;
    private int saccadeTicks;      // ticks remaining on the current saccade
    private int saccadeRefractory; // suppression after a turn
    private double saccadeRate;    // degrees/tick while saccading
    private double lastSaccadeDir = 1;
    private SaccadeSource saccadeSource = SaccadeSource.NONE;
    private int saccades;

    // ----- behaviour state (only driven when behavior is enabled) -------
    private Random rng;
    private boolean behavior;
    private State state = State.FLYING;
    /** Distance to the supporting surface, fed from the world each tick. */
    private double groundDistance = Double.MAX_VALUE;
    private boolean onGround;

    private int spontaneousIn;     // ticks until the next expectant saccade
    private int boutTicks;         // ticks left in the current flight bout
    private int restTicks;         // ticks remaining while perched
    private int stateTicks;        // dwell in current state
    private int offGroundTicks;    // consecutive ticks not on a surface
    private int landingTimeout;

    // ----- visual lure ------------------------------------
    private boolean lure;
    private double lureYawDeg;
    private double lureDy;
    private double lureDistance;

    /** Origin of a saccade. */
    public enum SaccadeSource { NONE, BRAIN, SPONTANEOUS }

    /**
     * A new controller starts FLYING with behaviour off until setBehavior is given a Random.
     */
    public FlightController(Params params, double initialYawDeg) {
        this.p = params;
        this.yawDeg = initialYawDeg;
    }

    /**
     * Enables the autonomous behaviour (expectant saccading + the state
     * machine) when given a random source; {@code null} turns it off.
     */
    public void setBehavior(Random r) {
        this.rng = r;
        // Turning behaviour off forces FLYING but leaves the bout, rest and spontaneous timers as
        // they were.
        this.behavior = r != null;
        if (behavior) {
            // Sampling needs rng, which is why this only runs when a Random was given.
            this.spontaneousIn = sampleInterSaccade();
            this.boutTicks = sampleBout();
        } else {
            this.state = State.FLYING;
        }
    }

    /**
     * Supplies the distance to the nearest supporting surface and whether the
     * body is resting on one.
     */
    public void setGround(double distance, boolean onGround) {
        this.groundDistance = distance;
        this.onGround = onGround;
    }

    /** Advances one tick's response. {@code blocked} clamps forward motion. */
    public void tick(MotorCommand c, boolean blocked) {
        stateTicks++;

        // --- escape reflex: high-priority transient (same in both modes) ---
        if (escapeCooldown > 0) escapeCooldown--;
        // Landing ignores startles. The 14-tick cooldown leaves 6 ticks after an 8-tick escape
        // before another can fire.
        if (c.escape() > 0.2 && escapeCooldown == 0 && state != State.LANDING) {
            // Preserve the decoded escape direction
            double side = c.escapeSide();
            // A side near zero falls back to the current turn direction; a yaw rate of exactly 0
            // counts as +1.
            escapeDir = Math.abs(side) > 0.001 ? Math.signum(side) : (yawRate >= 0 ? 1 : -1);
            escapeTicks = ESCAPE_TICKS;
            // Strength follows the decoded escape value, capped at 1.
            escapeStrength = Math.min(1.0, c.escape());
            escapeCooldown = ESCAPE_TICKS + 6;
            // Escape upward unless the ceiling is closer than the floor.
            escapeVertical = clearanceUp < clearanceDown ? -1 : 1;
            // A startle takes the fly airborne from rest — it flies away.
            if (state != State.FLYING) {
                // Only PERCHED reaches here, since LANDING is excluded above, so a perched fly
                // always escapes upward whatever the clearance.
                escapeVertical = 1.0;
                enter(State.FLYING);
            }
        }

        boolean escaping = escapeTicks > 0;
        if (escaping) {
            escapeTicks--;
        }

        // The state update runs before the PERCHED check, so a take-off or landing decided this
        // tick already shapes this tick's motion.
        if (behavior) {
            updateState(c);
        }

        if (state == State.PERCHED) {
            perchedTick(c, blocked);
            return;
        }

        // --- steering ---
        double steerTarget = steer(c, escaping);
        yawRate += (steerTarget - yawRate)
                * (saccadeTicks > 0 ? SACCADE_SMOOTH : STEER_SMOOTH);
        yawDeg = wrap(yawDeg + yawRate);

        double yawRad = Math.toRadians(yawDeg);
        // Heading unit vector: yaw 0 gives (0, 1), +Z; yaw 90 gives (-1, 0), -X.
        double hx = -Math.sin(yawRad);
        double hz = Math.cos(yawRad);

        // --- forward / vertical velocity targets ---
        // In behaviour mode the fly always cruises; otherwise the decode (or an
        // escape) must drive it.
        double drive = c.flightDrive() > 0.02 || escaping || behavior ? 1.0 : 0.0;
        // With thrust 1 and landing 0 the target is 0.2 * 1.6 = 0.32 blocks/tick; landing 1 cuts
        // that by 70%.
        double targetForward = drive * p.cruiseSpeed * (1.0 + 0.6 * c.thrust())
                * (1.0 - 0.7 * c.landing());
        if (saccadeTicks > 0) {
            targetForward *= 0.6;   // forward speed drops during a saccade
        }
        // The overrides go in order of priority: saccade slowdown, then landing replaces, then
        // escape replaces everything.
        if (state == State.LANDING) {
            // Steady scaled-down thrust = constant-speed final approach.
            targetForward = p.cruiseSpeed * 0.25;
        }
        if (escaping) {
            targetForward = -0.3 * p.cruiseSpeed * escapeStrength; // back off from the threat
        }

        // Velocity is split into the part along the heading and the lateral remainder. Only the
        // forward part chases the target; the lateral part bleeds at 1 - 4 * 0.08 = 0.68 per tick
        // by default.
        double forward = vx * hx + vz * hz;
        double lateralX = vx - forward * hx;
        double lateralZ = vz - forward * hz;
        // An escape uses a fixed 0.6 approach rate so the back-off takes hold faster than normal
        // acceleration.
        forward += (targetForward - forward) * (escaping ? 0.6 : p.accel);
        lateralX *= (1.0 - p.drag * 4.0);
        lateralZ *= (1.0 - p.drag * 4.0);

        double targetClimb = drive > 0
                ? c.climb() * p.maxClimbPerTick - c.landing() * p.sinkPerTick
                : -p.sinkPerTick * 1.5;   // no drive: settle
        if (behavior) {
            // Keep a height band above whatever is below.
            targetClimb += heightBand();
        }
        if (state == State.LANDING) {
            // Controlled descent overrides the decoded climb and band correction.
            targetClimb = -p.maxClimbPerTick * 0.8;
        }
        if (escaping) {
            targetClimb = escapeVertical * p.maxClimbPerTick * escapeStrength;
        }
        vy += (targetClimb - vy) * p.accel;

        vx = forward * hx + lateralX;
        vz = forward * hz + lateralZ;

        // Blocking damps only horizontal motion, after the heading is recombined, so climb is
        // unaffected.
        if (blocked) {
            vx *= 0.2;
            vz *= 0.2;
        }
        // The cap applies to the full 3D speed and scales all components alike, which keeps the
        // direction.
        limitSpeed();
    }

    // ---------------------------------------------------------------------
    // Expectant saccading
    // ---------------------------------------------------------------------

    /**
     * Saccade from the brain's own yaw stream (the decode on its own), else a
     * spontaneous pre-emptive one (behaviour mode only), else gentle tracking.
     */
    private double steer(MotorCommand c, boolean escaping) {
        // The integral is updated even during escapes and saccades. A steady yaw of 1 gives 1,
        // 1.85, 2.57, crossing SACCADE_THRESHOLD on the third tick and levelling near 6.7.
        saccadeIntegral = saccadeIntegral * SACCADE_LEAK + c.yaw();
        // saccadeTicks counts the current tick too, so it goes down as each later tick begins. The
        // refractory period starts only once the saccade's last tick has been served.
        if (saccadeTicks > 0 && --saccadeTicks == 0) {
            saccadeRefractory = SACCADE_REFRACTORY;
        }
        if (saccadeRefractory > 0) {
            saccadeRefractory--;
        }

        // An escape cancels any saccade and turns at 1.5x the normal ceiling, 27 deg/tick by
        // default.
        if (escaping) {
            saccadeTicks = 0;
            saccadeIntegral = 0;
            return escapeDir * p.maxYawDegPerTick * 1.5;
        }

        if (saccadeTicks > 0) {
            return saccadeRate;
        }

        if (state == State.FLYING && saccadeRefractory == 0) {
            if (Math.abs(saccadeIntegral) > SACCADE_THRESHOLD) {
                startSaccade(Math.signum(saccadeIntegral), SaccadeSource.BRAIN);
                return saccadeRate;
            }
            // Spontaneous/expectant bursts belong to behaviour mode.
            if (behavior && --spontaneousIn <= 0) {
                double dir = (Math.abs(saccadeIntegral) > 0.3)
                        ? Math.signum(saccadeIntegral)       // mild bias → follow it
                        : (rng.nextDouble() < 0.7 ? lastSaccadeDir : -lastSaccadeDir);
                startSaccade(dir, SaccadeSource.SPONTANEOUS);
                return saccadeRate;
            }
        }

        // A lure turns the body toward it at a modest gain;
        // while fixated, voluntary yaw is damped so the lure dominates.
        double lureYaw = lureYawRate();
        if (lureYaw != 0.0) {
            return c.yaw() * p.maxYawDegPerTick * SMOOTH_YAW * 0.5 + lureYaw;
        }
        // Otherwise, gentle tracking of the decoded yaw.
        return c.yaw() * p.maxYawDegPerTick * SMOOTH_YAW;
    }

    /** Starts one yaw-rate pulse and samples the next spontaneous delay. */
    private void startSaccade(double dir, SaccadeSource source) {
        // Amplitude in degrees.
        double amplitude = (rng != null)
                ? 93.0 + 27.0 * rng.nextGaussian()
                : 90.0;
        amplitude = Math.max(20.0, Math.min(180.0, amplitude));
        // Half the amplitude per commanded tick, divided by the gain: 90 degrees gives about 33.1
        // deg/tick with the default gain of 1.36.
        saccadeRate = dir * amplitude / 2.0 / SACCADE_GAIN;
        // The count includes the current tick, for which the caller returns this rate.
        saccadeTicks = SACCADE_TICKS; // this tick is the first of the saccade
        saccadeIntegral = 0;
        lastSaccadeDir = dir;
        saccadeSource = source;
        saccades++;
        if (behavior) {
            spontaneousIn = sampleInterSaccade();
        }
    }

    /** Inter-saccade interval: at least 8 ticks, heavy-tailed, capped at 120. */
    private int sampleInterSaccade() {
        // With u in (1e-6, 1], 8/u yields 8 at u = 1 and 80 at u = 0.1, and anything below u ≈
        // 0.067 hits the 120 cap.
        double u = Math.max(1e-6, rng.nextDouble());
        return (int) Math.min(120, 8.0 / u);
    }

    /** Flight bout duration: 200 ticks plus an exponential tail. */
    private int sampleBout() {
        // The mean tail is 300 ticks; the 1e-6 floor bounds a bout at about 4344 ticks.
        return 200 + (int) (-300.0 * Math.log(Math.max(1e-6, rng.nextDouble())));
    }

    /** Sets the current lure: heading to it, height difference and distance. */
    public void setLure(boolean present, double yawErrDeg, double dy, double dist) {
        this.lure = present;
        this.lureYawDeg = yawErrDeg;
        this.lureDy = dy;
        this.lureDistance = dist;
    }

    public boolean lured() {
        return lure;
    }

    /** Turn rate toward the lure; zero without a lure or with behaviour off. */
    private double lureYawRate() {
        if (!lure || !behavior) {
            return 0.0;
        }
        double err = wrap(lureYawDeg - yawDeg);
        // Far away, a 40-degree error asks for 20 deg/tick, which the clamp cuts to 18.
        double gain = lureDistance < 1.5 ? 0.15 : 0.5;   // softer turn when close
        return Math.max(-p.maxYawDegPerTick,
                Math.min(p.maxYawDegPerTick, err * gain));
    }

    // ---------------------------------------------------------------------
    // High-level behaviour (flight / landing / perched)
    // ---------------------------------------------------------------------

    /** Proportional correction keeping the fly within its height band. */
    private double heightBand() {
        // A lure within 8 blocks replaces the band with height matching. A height gap of 2 asks
        // for 1.0, which is clamped to 0.6 of the climb ceiling.
        if (lure && lureDistance < 8.0) {
            return Math.max(-0.6, Math.min(0.6, lureDy * 0.5)) * p.maxClimbPerTick;
        }
        // Double.MAX_VALUE is the "nothing below" value, both as the default and as set from the
        // world.
        if (groundDistance == Double.MAX_VALUE) {
            return -0.5 * p.maxClimbPerTick;   // nothing below: settle gently
        }
        if (groundDistance < HEIGHT_MIN) {
            // Under-band: climb toward the band.
            return p.maxClimbPerTick * 0.8
                    * (HEIGHT_MIN - groundDistance) / HEIGHT_MIN;
        } else if (groundDistance > HEIGHT_MAX) {
            // Over-band: settle back toward the band (softer).
            return -p.maxClimbPerTick * 0.5
                    * Math.min(1.0, (groundDistance - HEIGHT_MAX) / 4.0);
        }
        return 0.0; // inside the band: free to translate
    }

    private void updateState(MotorCommand c) {
        switch (state) {
            case FLYING -> {
                // The bout countdown pauses for the whole escape.
                if (escaping()) return;    // escape interrupts cruise
                boutTicks--;
                if (c.landing() > 0.3 || boutTicks <= 0) {
                    // Landing starts only with a surface within 16 blocks; otherwise the check
                    // repeats in 40 ticks.
                    if (groundDistance < 16.0) {
                        enter(State.LANDING);
                    } else {
                        // Nothing landable nearby: extend the bout and keep flying.
                        boutTicks = 40;
                    }
                }
            }
            case LANDING -> {
                if (onGround) {
                    enter(State.PERCHED);
                } else if (stateTicks > landingTimeout) {
                    // Overshot / gave up: take off again.
                    enter(State.FLYING);
                }
            }
            case PERCHED -> {
                offGroundTicks = onGround ? 0 : offGroundTicks + 1;
                restTicks--;
                // Take off when the rest timer expires, or once
                // decisively off the surface (a seam dip doesn't count).
                if (restTicks <= 0 || offGroundTicks > 3) {
                    enter(State.FLYING);
                }
            }
            default -> { }
        }
    }

    private void enter(State next) {
        State prev = state;
        state = next;
        stateTicks = 0;
        switch (next) {
            case FLYING -> {
                if (behavior) {
                    boutTicks = sampleBout();
                }
                if (prev == State.PERCHED) {
                    // Lift-off: pop clear, then hand back to the height band.
                    vy = Math.max(vy, p.maxClimbPerTick * 1.5);
                }
            }
            case LANDING -> {
                saccadeTicks = 0;
                // Time to descend to the surface plus headroom.
                landingTimeout = 60 + (int) (Math.min(16.0, groundDistance)
                        / (p.maxClimbPerTick * 0.8));
            }
            case PERCHED -> {
                vx = vy = vz = 0;
                yawRate = 0;
                offGroundTicks = 0;
                // Rest: 60 ticks plus an exponential tail.
                restTicks = 60 + (int) (-160.0 * Math.log(Math.max(1e-6, rng.nextDouble())));
            }
            default -> { }
        }
    }

    /** Grounded walking: ground-clamped translation at a thrust-scaled speed. */
    private void perchedTick(MotorCommand c, boolean blocked) {
        // Turn in place at a fixed gain on the decoded yaw.
        yawRate = c.yaw() * 3.0;
        yawDeg = wrap(yawDeg + yawRate);
        // Walk only on firm thrust; speed scales with it.
        double forward = c.thrust() > 0.25 && !blocked
                ? p.cruiseSpeed * 0.12 * c.thrust() : 0.0;
        double yawRad = Math.toRadians(yawDeg);
        vx = -Math.sin(yawRad) * forward;
        vz = Math.cos(yawRad) * forward;
        // The perched path skips limitSpeed and the velocity smoothing; these values are set
        // outright.
        vy = -0.05; // keep weight on the surface
    }

    /** Forces a launch when not flying. */
    public void takeOff() {
        if (state != State.FLYING) {
            enter(State.FLYING);
        }
    }

    /** Free space above and below the body; escapes head away from the nearer one. */
    public void setClearance(double up, double down) {
        this.clearanceUp = up;
        this.clearanceDown = down;
    }

    public boolean escaping() {
        return escapeTicks > 0;
    }

    public boolean saccading() {
        return saccadeTicks > 0;
    }

    /** Which mechanism initiated the most recent saccade. */
    public SaccadeSource saccadeSource() {
        return saccadeSource;
    }

    public int saccades() {
        return saccades;
    }

    public State state() {
        return state;
    }

    public boolean behavior() {
        return behavior;
    }

    private void limitSpeed() {
        double s = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (s > p.maxSpeed) {
            double k = p.maxSpeed / s;
            vx *= k;
            vy *= k;
            vz *= k;
        }
    }

    static double wrap(double deg) {
        // Java's % keeps the sign, so the result lies in [-180, 180): -190 becomes 170 and 540
        // becomes -180.
        deg %= 360.0;
        if (deg >= 180.0) deg -= 360.0;
        if (deg < -180.0) deg += 360.0;
        return deg;
    }

    // --- inspection hooks ---

    public void setVelocity(double x, double y, double z) {
        this.vx = x;
        this.vy = y;
        this.vz = z;
    }

    public void setYawDeg(double d) {
        this.yawDeg = wrap(d);
    }

    public double yawDeg() {
        return yawDeg;
    }

    public double yawRateDegPerTick() {
        return yawRate;
    }

    public double[] velocity() {
        // Each call returns a fresh array, so writing to it does not change the controller.
        return new double[] {vx, vy, vz};
    }

    public double speed() {
        return Math.sqrt(vx * vx + vy * vy + vz * vz);
    }

    public double forwardSpeed() {
        double yawRad = Math.toRadians(yawDeg);
        // Same heading vector as tick(), so this is the velocity component along the current yaw.
        return vx * (-Math.sin(yawRad)) + vz * Math.cos(yawRad);
    }

    public double verticalSpeed() {
        return vy;
    }
}
