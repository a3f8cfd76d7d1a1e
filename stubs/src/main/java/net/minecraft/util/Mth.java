package net.minecraft.util;

/** Stand-in for the host type Mth, not the real one: the math helpers the mod calls. */
public final class Mth {
    private Mth() {}

    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    public static float m_14031_(float a) { return (float) Math.sin(a); }
    public static float m_14089_(float a) { return (float) Math.cos(a); }
    public static float m_14036_(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
    public static double m_14008_(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }

    /** Wraps degrees into [-180, 180). */
    public static float m_14177_(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
}
