package de.evnezo.flybrain.sensor;

import de.evnezo.flybrain.brain.BrainInput;

/**
 * Maps a {@link SensorSnapshot} onto the firing rates of the brain's virtual input neurons.
 *
 * <p><b>LC4 — looming.</b> Per hemisphere the strongest looming signal wins: for eye-rays it is
 * {@code sat(closingSpeed / distance)}, for visual objects the saturated expansion rate
 * {@code s·v / (d² + s²/4)} of the object's angular size. Rays and objects within
 * {@link Params#binocularDeg} of the midline drive both hemispheres. Rate is
 * {@code baseHz + loomMaxHz · loom}.
 *
 * <p><b>LPLC2 — looming × size.</b> The same looming signal, weighted by the angular size
 * {@code θ}: {@code loom · θ / (θ + lplc2HalfSizeDeg)}, so only large approaching objects drive it
 * fully.
 *
 * <p><b>LC11 / LC10a — small moving objects.</b> Objects no larger than
 * {@link Params#objectMaxSizeDeg} and with |azimuth| below 160° count; the strongest saturated
 * angular speed per hemisphere (negative azimuth = left) sets the rate.
 *
 * <p><b>HS — horizontal motion.</b> A symmetric base rate plus a signed yaw-rotation term that
 * raises one side and lowers the other, plus a forward-flight term added to both sides; the result
 * is clamped at zero.
 *
 * <p><b>VS, ocellar, Johnston's organ.</b> Driven by vertical speed, sky light and air speed,
 * identically on both sides.
 */
public final class SensorEncoder {
    /**
     * Rates are in Hz. Each *Half* field is the input at which its saturating term reaches half of
     * its maximum.
     */
    public record Params(
        double baseHz, double loomMaxHz, double loomHalfRadPerS,
        double lplc2HalfSizeDeg,
        double objectMaxHz, double objectMaxSizeDeg, double objectHalfDegPerS,
        double hsBaseHz, double hsMaxHz, double hsHalfDegPerS,
        double vsMaxHz, double vsHalfSpeed,
        double ocellarMaxHz, double joBaseHz, double joMaxHz, double joHalfSpeed,
        double binocularDeg) {

        /**
         * Arguments follow the component order, so loomMaxHz is 150, lplc2HalfSizeDeg 20,
         * objectMaxSizeDeg 12 and binocularDeg 15.
         */
        public static final Params DEFAULT =
            new Params(2, 150, 1.0, 20,
                80, 12, 30,
                10, 20, 90, 40, 2,
                30, 10, 60, 4,
                15);
    }

    private final Params params;

    public SensorEncoder(Params params) {
        this.params = params;
    }

    public SensorEncoder() {
        this(Params.DEFAULT);
    }

    public BrainInput encode(SensorSnapshot snapshot) {
        double loomL = 0, loomR = 0, lplc2L = 0, lplc2R = 0;
        for (SensorSnapshot.Ray ray : snapshot.rays()) {
            if (!ray.hit() || ray.closingSpeed() <= 0) continue;
            // Distance is floored at 0.1 so a ray at zero range cannot divide by zero. Closing
            // speed 2 at distance 1 gives 2/(2+1.0) ≈ 0.67.
            double loom = sat(ray.closingSpeed() / Math.max(0.1, ray.distance()), params.loomHalfRadPerS);
            // A ray carries no object size, so it is sized as a unit object: at distance 1 that is
            // 2·atan(0.5) ≈ 53°.
            double size = sizeDeg(1.0, ray.distance());
            double lp = loom * size / (size + params.lplc2HalfSizeDeg);
            if (ray.azimuthDeg() <= params.binocularDeg) { // rays in the binocular overlap drive both sides
                loomL = Math.max(loomL, loom);
                lplc2L = Math.max(lplc2L, lp);
            }
            // Negative azimuth is the left side, so only azimuths within ±binocularDeg pass both
            // tests.
            if (ray.azimuthDeg() >= -params.binocularDeg) {
                loomR = Math.max(loomR, loom);
                lplc2R = Math.max(lplc2R, lp);
            }
        }

        // LC11/LC10a: strongest small moving object per hemisphere
        double smallL = 0, smallR = 0;
        for (SensorSnapshot.VisualObject obj : snapshot.objects()) {
            double size = sizeDeg(obj.size(), obj.distance());
            // Only approaching objects loom. Receding or stationary ones can still drive LC11
            // below.
            if (obj.approachSpeed() > 0) {
                double loom = sat(expansionRate(obj.size(), obj.distance(), obj.approachSpeed()), params.loomHalfRadPerS);
                double lp = loom * size / (size + params.lplc2HalfSizeDeg);
                if (obj.azimuthDeg() <= params.binocularDeg) {
                    loomL = Math.max(loomL, loom);
                    lplc2L = Math.max(lplc2L, lp);
                }
                if (obj.azimuthDeg() >= -params.binocularDeg) {
                    loomR = Math.max(loomR, loom);
                    lplc2R = Math.max(lplc2R, lp);
                }
            }
            // This test uses the angular size in degrees, not the world size. Objects at 160° or
            // more to either side are ignored.
            if (size <= params.objectMaxSizeDeg && Math.abs(obj.azimuthDeg()) < 160) {
                double m = sat(Math.abs(obj.angularSpeedDegPerS()), params.objectHalfDegPerS);
                // Azimuth exactly 0 counts as right.
                if (obj.azimuthDeg() < 0) smallL = Math.max(smallL, m);
                else smallR = Math.max(smallR, m);
            }
        }

        // HS: yaw rotation raises one side and lowers the other; forward flight adds to both.
        double rot = snapshot.yawRateDegPerS();
        // satSigned stays inside (-1, 1). With the defaults, yaw 90°/s gives 0.5, so HS_L is 20
        // and HS_R is 0 before the forward term.
        double hsL = params.hsBaseHz + params.hsMaxHz * satSigned(rot, params.hsHalfDegPerS);
        double hsR = params.hsBaseHz - params.hsMaxHz * satSigned(rot, params.hsHalfDegPerS);
        // Half-max speed 4.0 and the 0.3 share are fixed, capping this term at 6 Hz with the
        // defaults. Backward flight adds nothing.
        double trans = params.hsMaxHz * 0.3 * sat(Math.max(0.0, snapshot.forwardSpeed()), 4.0);
        // Clamping after adding the forward term keeps the side lowered by yaw from going
        // negative.
        hsL = Math.max(0.0, hsL + trans); hsR = Math.max(0.0, hsR + trans);

        double vs = params.vsMaxHz * sat(Math.abs(snapshot.verticalSpeed()), params.vsHalfSpeed);
        double oc = params.ocellarMaxHz * clamp01(snapshot.skyLight());
        double jo = params.joBaseHz + params.joMaxHz * sat(Math.abs(snapshot.airSpeed()), params.joHalfSpeed);

        // LC10a gets the same rates as LC11. LPLC2 shares LC4's baseHz and loomMaxHz.
        return BrainInput.builder()
            .set("LC4_L", params.baseHz + params.loomMaxHz * loomL)
            .set("LC4_R", params.baseHz + params.loomMaxHz * loomR)
            .set("LPLC2_L", params.baseHz + params.loomMaxHz * lplc2L)
            .set("LPLC2_R", params.baseHz + params.loomMaxHz * lplc2R)
            .set("LC11_L", params.baseHz + params.objectMaxHz * smallL)
            .set("LC11_R", params.baseHz + params.objectMaxHz * smallR)
            .set("LC10a_L", params.baseHz + params.objectMaxHz * smallL)
            .set("LC10a_R", params.baseHz + params.objectMaxHz * smallR)
            .set("HS_L", hsL)
            .set("HS_R", hsR)
            .set("VS_L", vs)
            .set("VS_R", vs)
            .set("OCELLAR_L", oc)
            .set("OCELLAR_R", oc)
            .set("JO_CE_L", jo)
            .set("JO_CE_R", jo)
            .build();
    }

    /** Rate of expansion θ̇ for an object of world size s at distance d, approaching at v. */
    static double expansionRate(double size, double d, double v) {
        // This is the time derivative of θ = 2·atan(s/2d) with ḋ = -v, in rad/s. For s=1, d=2, v=4
        // it is 4/(4+0.25) ≈ 0.94.
        return size * v / (d * d + size * size / 4.0);
    }

    static double sizeDeg(double size, double d) {
        // This is the full angle in degrees, with distance floored at 0.001. Size 1 at distance 1
        // gives ≈ 53.1°.
        return Math.toDegrees(2.0 * Math.atan2(size / 2.0, Math.max(0.001, d)));
    }

    /** Saturating half-max: 0 at x ≤ 0, x/(x+h). */
    static double sat(double x, double half) {
        // The result lies in [0, 1) and equals 0.5 at x = half.
        return x <= 0 ? 0 : x / (x + half);
    }

    static double satSigned(double x, double half) {
        return Math.signum(x) * sat(Math.abs(x), half);
    }

    static double clamp01(double x) {
        return Math.max(0.0, Math.min(1.0, x));
    }
}
