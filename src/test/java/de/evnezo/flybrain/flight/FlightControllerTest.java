package de.evnezo.flybrain.flight;

import de.evnezo.flybrain.motor.MotorCommand;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlightControllerTest {

    private static final FlightController.Params P = FlightController.Params.DEFAULT;

    private static MotorCommand cmd(double thrust, double yaw, double climb, double escape,
                                    double escapeSide, double landing, double drive) {
        return new MotorCommand(thrust, yaw, climb, 0.5, 0.5, escape, escapeSide, landing, drive,
                MotorCommand.Mode.DESCENDING_NEURONS);
    }

    @Test
    void firmEscapeBacksOffAndClimbs() {
        FlightController fc = new FlightController(P, 0);
        fc.setVelocity(0, 0, P.cruiseSpeed());
        // A weak giant-fiber signal does not trigger the reflex.
        fc.tick(cmd(0, 0, 0, 0.1, 1, 0, 0.5), false);
        assertFalse(fc.escaping());
        for (int i = 0; i < 3; i++) fc.tick(cmd(0, 0, 0, 0.8, 1, 0, 0.5), false);
        assertTrue(fc.escaping());
        assertTrue(fc.forwardSpeed() < 0, "forward " + fc.forwardSpeed());
        assertTrue(fc.verticalSpeed() > 0, "vertical " + fc.verticalSpeed());
        // A positive escape side turns with a positive yaw rate.
        assertTrue(fc.yawRateDegPerTick() > 0);
    }

    @Test
    void steadyYawStreamStartsABrainSaccade() {
        // A yaw of 0.2 leaks to a level of 0.2 / 0.15 ≈ 1.3, below the threshold of 2: no saccade.
        FlightController gentle = new FlightController(P, 0);
        for (int i = 0; i < 50; i++) gentle.tick(cmd(0, 0.2, 0, 0, 0, 0, 0.5), false);
        assertEquals(0, gentle.saccades());

        // A full yaw accumulates 1, 1.85, 2.57: the threshold is crossed on the third tick.
        FlightController fc = new FlightController(P, 0);
        MotorCommand right = cmd(0, 1, 0, 0, 0, 0, 0.5);
        fc.tick(right, false);
        fc.tick(right, false);
        assertFalse(fc.saccading());
        double before = fc.yawDeg();
        fc.tick(right, false);
        assertTrue(fc.saccading());
        assertEquals(1, fc.saccades());
        assertEquals(FlightController.SaccadeSource.BRAIN, fc.saccadeSource());
        // The saccade turns faster than the normal turn ceiling.
        assertTrue(fc.yawRateDegPerTick() > P.maxYawDegPerTick());
        // Both of its ticks count as saccading, so the commanded 90 degrees (no Random) are turned,
        // plus under a degree carried over from the tracking turn before it.
        MotorCommand none = cmd(0, 0, 0, 0, 0, 0, 0.5);
        fc.tick(none, false);
        assertTrue(fc.saccading());
        for (int i = 0; i < 30; i++) fc.tick(none, false);
        assertEquals(91.0, fc.yawDeg() - before, 1.0);
    }

    @Test
    void landPerchAndTakeOff() {
        FlightController fc = new FlightController(P, 0);
        fc.setBehavior(new Random(42));
        MotorCommand land = cmd(0, 0, 0, 0, 0, 0.5, 0.5);
        MotorCommand cruise = cmd(0, 0, 0, 0, 0, 0, 0.5);
        // Without a surface in reach the landing command is ignored.
        fc.setGround(Double.MAX_VALUE, false);
        fc.tick(land, false);
        assertEquals(FlightController.State.FLYING, fc.state());
        fc.setGround(3.0, false);
        fc.tick(land, false);
        assertEquals(FlightController.State.LANDING, fc.state());
        fc.setGround(0.0, true);
        fc.tick(cruise, false);
        assertEquals(FlightController.State.PERCHED, fc.state());

        // Staying on the surface, the fly lifts off by itself once its rest runs out.
        for (int i = 0; i < 5000 && fc.state() == FlightController.State.PERCHED; i++) {
            fc.tick(cruise, false);
        }
        assertEquals(FlightController.State.FLYING, fc.state());

        // takeOff() ends a perch at once, with an upward pop.
        fc.setGround(3.0, false);
        fc.tick(land, false);
        fc.setGround(0.0, true);
        fc.tick(cruise, false);
        assertEquals(FlightController.State.PERCHED, fc.state());
        fc.takeOff();
        assertEquals(FlightController.State.FLYING, fc.state());
        assertTrue(fc.verticalSpeed() >= P.maxClimbPerTick() * 1.5);
    }

    @Test
    void speedNeverExceedsTheCap() {
        // A cap below cruise speed holds on every tick of random full-range commands, escapes
        // included, even when starting far above it.
        FlightController.Params low = new FlightController.Params(0.2, 0.1, 18, 0.08, 0.25, 0.08, 0.04);
        FlightController fc = new FlightController(low, 0);
        fc.setVelocity(1, 1, 1);
        Random r = new Random(3);
        for (int i = 0; i < 500; i++) {
            fc.tick(cmd(r.nextDouble() * 2 - 1, r.nextDouble() * 2 - 1, r.nextDouble() * 2 - 1,
                    r.nextDouble(), r.nextDouble() * 2 - 1, 0, 1), false);
            assertTrue(fc.speed() <= low.maxSpeed() + 1e-12, "tick " + i + " speed " + fc.speed());
        }
    }
}
