package de.evnezo.flybrain.motor;

/**
 * The fly's action in the world, decoded from the motor populations' rates over the last
 * simulation window. All values are clamped to their range; NaN becomes 0.
 *
 * @param thrust       forward drive [-1,1]
 * @param yaw          turning [-1,1]
 * @param climb        vertical trim [-1,1]
 * @param wingL        left wing stroke level [0,1]
 * @param wingR        right wing stroke level [0,1]
 * @param escape       giant-fiber escape strength [0,1]
 * @param escapeSide   giant-fiber left/right asymmetry [-1,1]
 * @param landing      landing signal from DNp07/DNp10 [0,1]
 * @param flightDrive  overall flight drive [0,1]
 * @param mode         which neuron population set produced this command
 */
public record MotorCommand(double thrust, double yaw, double climb, double wingL, double wingR,
                           double escape, double escapeSide, double landing, double flightDrive, Mode mode) {

    public enum Mode {
        /** decoded from motor-neuron rates */
        MOTOR_NEURONS,
        /** decoded from descending-neuron rates only */
        DESCENDING_NEURONS,
        /** no brain output */
        NONE
    }

    /**
     * All-zero command in NONE mode, returned when there is no brain output. Wing levels of 0 mean
     * stilled wings.
     */
    public static final MotorCommand IDLE = new MotorCommand(0, 0, 0, 0, 0, 0, 0, 0, 0, Mode.NONE);

    /**
     * Every instance, IDLE included, passes through these clamps, so consumers can rely on the
     * documented ranges.
     */
    public MotorCommand {
        thrust = clamp(thrust, -1, 1);
        yaw = clamp(yaw, -1, 1);
        climb = clamp(climb, -1, 1);
        wingL = clamp(wingL, 0, 1);
        wingR = clamp(wingR, 0, 1);
        escape = clamp(escape, 0, 1);
        escapeSide = clamp(escapeSide, -1, 1);
        landing = clamp(landing, 0, 1);
        flightDrive = clamp(flightDrive, 0, 1);
    }

    /**
     * NaN maps to 0, not to lo, and infinities clamp to the bounds. For example, clamp(NaN, 0.5,
     * 1) is 0 and clamp(3, 0, 1) is 1.
     */
    static double clamp(double v, double lo, double hi) {
        return Double.isNaN(v) ? 0 : Math.max(lo, Math.min(hi, v));
    }
}
